/*
 * Game tests that check the decoration catalogue in DecorContent through its BLOCKS, ITEMS and
 * ENTRIES lookups. One test walks each entry for a matching item, a pickaxe tag, a recipe and a
 * single self-drop. The others check that double slabs drop two and slabs hold water, that posts,
 * railings, mesh and console have shaped collision, and that the white light glows without a block
 * entity. Each test runs in the empty template, asserts, then calls succeed.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class DecorTests {
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void catalogueRecipesAndSelfDrops(GameTestHelper helper) {
        // Both lookups must hold exactly 104 names, so adding or removing a decoration means
        // changing this number, or the test fails before any per-entry check.
        helper.assertTrue(DecorContent.BLOCKS.size() == 104 && DecorContent.ITEMS.size() == 104, "Incomplete decoration catalogue");
        for (DecorContent.Entry entry : DecorContent.ENTRIES) {
            Block block = DecorContent.BLOCKS.get(entry.name()).get();
            Item item = DecorContent.ITEMS.get(entry.name()).get();
            BlockState state = block.defaultBlockState();
            // Comparing asItem with the registered item catches a block whose item was registered
            // under another name.
            helper.assertTrue(block.asItem() == item && state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                    "Missing item or mining tag: " + entry.name());
            RecipeManager manager = helper.getLevel().getRecipeManager();
            // Either recipe id is enough: for an entry named steel_post,
            // lectoriatechnology:deco_steel_post or
            // lectoriatechnology:deco_steel_post_stonecutting passes.
            helper.assertTrue(manager.byKey(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", "deco_" + entry.name())).isPresent()
                            || manager.byKey(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", "deco_" + entry.name() + "_stonecutting")).isPresent(),
                    "No survival recipe: " + entry.name());
            // No block entity is passed, so the drops come from the block's loot table alone, and
            // the assertion wants exactly one stack of one item.
            List<ItemStack> drops = Block.getDrops(state, helper.getLevel(), helper.absolutePos(new BlockPos(2, 2, 2)), null);
            helper.assertTrue(drops.size() == 1 && drops.get(0).is(item) && drops.get(0).getCount() == 1,
                    "Decoration does not drop itself: " + entry.name());
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void doubleSlabsReturnBothAndHoldWater(GameTestHelper helper) {
        BlockPos local = new BlockPos(2, 2, 2);
        for (DecorContent.Entry entry : DecorContent.ENTRIES) {
            // Only SLAB entries are checked; other kinds have no TYPE or WATERLOGGED property to
            // set.
            if (entry.kind() != DecorContent.Kind.SLAB) continue;
            Block block = DecorContent.BLOCKS.get(entry.name()).get();
            BlockState state = block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE);
            List<ItemStack> drops = Block.getDrops(state, helper.getLevel(), helper.absolutePos(local), null);
            // A double slab must give one stack of two of its own item, so breaking it returns
            // both halves.
            helper.assertTrue(drops.size() == 1 && drops.get(0).getCount() == 2 && drops.get(0).is(block.asItem()),
                    "Double slab lost material: " + entry.name());
            // WATERLOGGED is set on the default state, and the fluid state must then report water.
            BlockState wet = block.defaultBlockState().setValue(SlabBlock.WATERLOGGED, true);
            helper.assertTrue(wet.getFluidState().getType() == Fluids.WATER, "Slab cannot hold water: " + entry.name());
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void postsRailingsAndMeshAreRealShapes(GameTestHelper helper) {
        Block post = DecorContent.BLOCKS.get("steel_post").get();
        // With AXIS set to X, the bounds must be a full block long on X and a quarter block on Y
        // and Z, i.e. a bar and not a cube.
        AABB bounds = post.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)
                .getShape(helper.getLevel(), helper.absolutePos(new BlockPos(2, 2, 2))).bounds();
        helper.assertTrue(bounds.getXsize() == 1 && bounds.getYsize() == .25 && bounds.getZsize() == .25,
                "Post has cube collision");

        BlockPos center = new BlockPos(2, 2, 2);
        Block rail = DecorContent.BLOCKS.get("steel_railing").get();
        helper.setBlock(center, rail);
        // The neighbour is a different railing, so the connection must work across railing
        // variants; the centre block's EAST property is read after the neighbour is placed.
        helper.setBlock(center.east(), DecorContent.BLOCKS.get("blue_railing").get());
        helper.assertTrue(helper.getBlockState(center).getValue(BlockStateProperties.EAST), "Railings do not connect");

        VoxelShape mesh = DecorContent.BLOCKS.get("steel_mesh").get().defaultBlockState()
                .getShape(helper.getLevel(), helper.absolutePos(center));
        // Block.box takes sixteenths of a block: the probe at x 2.5 to 3.5 must miss the mesh (a
        // hole), while the same probe moved to x 4 to 5 must hit it (a bar).
        helper.assertTrue(!Shapes.joinIsNotEmpty(mesh, Block.box(2.5, 2.5, 7, 3.5, 3.5, 9), BooleanOp.AND),
                "Mesh hole is solid");
        helper.assertTrue(Shapes.joinIsNotEmpty(mesh, Block.box(4, 2.5, 7, 5, 3.5, 9), BooleanOp.AND),
                "Mesh bar has no collision");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void consoleRotationAndDecorativeLight(GameTestHelper helper) {
        BlockPos local = new BlockPos(2, 2, 2);
        Block console = DecorContent.BLOCKS.get("service_console").get();
        BlockState state = console.defaultBlockState();
        // The default state's shape is taken as the north case; setting FACING to EAST must swap
        // the 1 and 0.875 (fourteen sixteenths) extents between X and Z.
        AABB north = state.getShape(helper.getLevel(), helper.absolutePos(local)).bounds();
        AABB east = state.setValue(HorizontalDirectionalBlock.FACING, Direction.EAST)
                .getShape(helper.getLevel(), helper.absolutePos(local)).bounds();
        helper.assertTrue(north.getXsize() == 1 && north.getZsize() == .875
                        && east.getXsize() == .875 && east.getZsize() == 1,
                "Console collision does not rotate");

        helper.setBlock(local, DecorContent.BLOCKS.get("white_light").get());
        // Emission must be exactly 12 and no block entity may exist at the spot, so the light
        // works as a plain block.
        helper.assertTrue(helper.getBlockState(local).getLightEmission(helper.getLevel(), helper.absolutePos(local)) == 12
                        && helper.getLevel().getBlockEntity(helper.absolutePos(local)) == null,
                "Decorative light requires machine simulation");
        helper.succeed();
    }
}

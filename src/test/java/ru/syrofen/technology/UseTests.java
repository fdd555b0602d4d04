/*
 * Each test boots the game with Launcher.boot(false), lays a stone floor around
 * GameTestRunner.ORIGIN and places a mock server player on it. The tests then work the mod through
 * the server game mode. use() right-clicks an item on a block's top face. mine() breaks a block
 * and gathers the item entities that fall. craft() asks the recipe manager for the crafting result
 * of a grid that grid() builds. The checks cover lift assembly, drill linking, crafting chains
 * including tool wear and recipe uniqueness, and what broken blocks drop and keep.
 */
package ru.syrofen.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.GameTestRunner;
import standin.Launcher;

/** Items a player uses on the mod's blocks, and blocks a survival player breaks, through the game's own paths. */
class UseTests {
    /**
     * Wraps the overworld of the server made fresh in join(); every BlockPos handed to the helpers
     * here is relative to the test origin and is turned into a world position with absolutePos.
     */
    private GameTestHelper world;
    private ServerPlayer player;

    @BeforeEach
    void join() throws Exception {
        Launcher.boot(false);
        world = new GameTestHelper(new MinecraftServer().overworld(), GameTestRunner.ORIGIN);
        // A 17 by 17 stone floor at y 0, with x and z from -8 to 8, gives the player and every
        // block placed at y 1 solid ground; all test positions lie inside this square.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) world.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        player = world.makeMockServerPlayerInLevel();
        // The player stands at (1, 1, 1), beside the cell (0, 1, 0) where most tests place their
        // block.
        player.setPos(Vec3.atBottomCenterOf(world.absolutePos(new BlockPos(1, 1, 1))));
    }

    /**
     * Right-clicks the top face of pos with item through the server game mode. The same stack
     * object is returned, so a caller can see what the use consumed: a placed block item or a
     * spent platform leaves it empty, while a refused use leaves its count unchanged.
     */
    private ItemStack use(BlockPos pos, ItemStack item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        BlockPos at = world.absolutePos(pos);
        // The hit is on Direction.UP, so a block item lands above pos: use(BlockPos.ZERO, cistern
        // item) puts the cistern at (0, 1, 0), which is why the tests read the block entity there
        // after such a call.
        player.gameMode.useItemOn(player, world.getLevel(), item, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        return item;
    }

    @Test
    void liftPlatformUsedOnTheDriveAssemblesTheLift() {
        // The drive sits at y 8 over a seven-block column: stops at y 1 and y 5, rails at y 2 to 4
        // and y 6 to 7.
        BlockPos drive = new BlockPos(0, 8, 0);
        for (int y = 1; y < 8; y++) world.setBlock(drive.atY(y), (y == 1 || y == 5 ? SyrofenTechnology.LIFT_STOP : SyrofenTechnology.LIFT_RAIL).get());
        world.setBlock(drive, SyrofenTechnology.LIFT_DRIVE.get().defaultBlockState().setValue(LiftDriveBlock.FACING, Direction.NORTH));
        LiftDriveEntity entity = world.getBlockEntity(drive);
        ItemStack platform = use(drive, new ItemStack(SyrofenTechnology.LIFT_PLATFORM_ITEM.get()));
        assertNotNull(entity.platform(), "The platform item did not assemble the lift");
        assertTrue(platform.isEmpty(), "The platform item was not used up");
        // A second platform used on the assembled lift must leave its stack at one item, so an
        // already assembled lift takes nothing more.
        assertEquals(1, use(drive, new ItemStack(SyrofenTechnology.LIFT_PLATFORM_ITEM.get())).getCount(), "A second platform was taken");
    }

    @Test
    void drillUsedOnABackpackLinksThem() {
        BlockPos pack = new BlockPos(0, 1, 0);
        world.setBlock(pack, SyrofenTechnology.BACKPACK.get());
        ItemStack drill = new ItemStack(SyrofenTechnology.DRILL.get());
        // A fresh drill reports status 0; after the use on the pack it must report 3, the value
        // the message ties to a link with a pack that has no spool yet.
        assertEquals(0, DrillItem.status(drill, player));
        use(pack, drill);
        assertEquals(3, DrillItem.status(drill, player), "The drill is not linked to the pack (which has no spool yet)");
    }

    /**
     * Builds a 3 by 3 crafting input from slots in row order. A slot may be an ItemStack, passed
     * as is so the caller can inspect it afterwards, a String read as an item path in the mod's
     * namespace, null for an empty cell, or an Item; any other object fails the Item cast with a
     * ClassCastException.
     */
    private CraftingInput grid(Object... slots) {
        return CraftingInput.of(3, 3, Stream.of(slots).map(slot -> slot instanceof ItemStack stack ? stack
            : slot instanceof String name ? new ItemStack(item(name)) : slot == null ? ItemStack.EMPTY : new ItemStack((Item) slot)).toList());
    }

    /**
     * Assembles the result of the first crafting recipe that matches the grid, or returns
     * ItemStack.EMPTY when none does, so a missing recipe fails the next is() check with its
     * message instead of throwing.
     */
    private ItemStack craft(CraftingInput grid) {
        var level = world.getLevel();
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level)
            .map(recipe -> recipe.value().assemble(grid, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    @Test
    void survivalCraftingFromIngotsWithToolsThatStayInTheGrid() {
        var level = world.getLevel();
        var hammer = new ItemStack(item("hammer"));
        // Hammer in the centre, iron ingot to its right.
        var plateGrid = grid(null, null, null, null, hammer, Items.IRON_INGOT, null, null, null);
        assertTrue(craft(plateGrid).is(item("iron_plate")), "Hammer and iron ingot made no plate");
        // Remaining items come back for the grid trimmed to its filled cells, here one row of two,
        // so index 0 is the hammer's cell and index 1 the ingot's.
        var left = level.getRecipeManager().getRemainingItemsFor(RecipeType.CRAFTING, plateGrid, level);
        assertTrue(left.get(0).is(hammer.getItem()) && left.get(0).getDamageValue() == 1 && left.get(1).isEmpty(), "The hammer did not stay worn by one: " + left);
        // With damage one short of its maximum, this craft wears the hammer out, so nothing
        // remains in its cell.
        hammer.setDamageValue(hammer.getMaxDamage() - 1);
        assertTrue(level.getRecipeManager().getRemainingItemsFor(RecipeType.CRAFTING, plateGrid, level).get(0).isEmpty(), "A worn-out hammer stayed in the grid");
        var wire = craft(grid("wire_cutters", Items.COPPER_INGOT));
        // One copper ingot must give two wire.
        assertTrue(wire.is(item("copper_wire")) && wire.getCount() == 2, "Wire cutters and copper made " + wire);

        // A casing is eight plates around an empty centre; the coil below is eight wire around an
        // iron ingot.
        var casing = craft(grid("iron_plate", "iron_plate", "iron_plate", "iron_plate", null, "iron_plate", "iron_plate", "iron_plate", "iron_plate"));
        var coil = craft(grid("copper_wire", "copper_wire", "copper_wire", "copper_wire", Items.IRON_INGOT, "copper_wire", "copper_wire", "copper_wire", "copper_wire"));
        var pcb = craft(grid(Items.PAPER, "copper_plate"));
        var circuit = craft(grid("copper_wire", "copper_wire", "copper_wire", Items.REDSTONE, pcb, Items.REDSTONE, "copper_wire", "copper_wire", "copper_wire"));
        // Built from the stacks crafted above; if any earlier craft matched nothing, its EMPTY
        // result becomes an empty cell here, so a break anywhere in the chain shows up as the
        // failed furnace check.
        var furnace = craft(grid("iron_plate", circuit, "iron_plate", "copper_wire", casing, "copper_wire", "iron_plate", coil, "iron_plate"));
        assertTrue(furnace.is(item("electric_furnace")), "The parts made no electric furnace");

        // Generator, cable and electric furnace stand in a row along x, so power has to pass from
        // the generator through the cable to the furnace.
        world.setBlock(new BlockPos(0, 1, 0), SyrofenTechnology.GENERATOR.get());
        world.setBlock(new BlockPos(1, 1, 0), SyrofenTechnology.CABLE.get());
        world.setBlock(new BlockPos(2, 1, 0), SyrofenTechnology.FURNACE.get());
        MachineEntity generator = world.getBlockEntity(new BlockPos(0, 1, 0)), smelter = world.getBlockEntity(new BlockPos(2, 1, 0));
        generator.setItem(0, new ItemStack(Items.COAL));
        smelter.setItem(0, new ItemStack(item("washed_tin")));
        // Runs up to 200 server ticks, stopping as soon as the furnace's slot 1 holds something;
        // slot 0 is where both machines here take their input.
        for (int tick = 0; tick < 200 && smelter.getItem(1).isEmpty(); tick++) level.getServer().tickServer(() -> true);
        assertTrue(smelter.getItem(1).is(item("tin_ingot")), "Washed tin did not smelt in the electric furnace");

        // Counts crafting recipes per mod result item. For every shaped recipe, mod or not, it
        // also rebuilds the pattern at the recipe's own width and height from the first item each
        // ingredient accepts. craft() must then return the same result item, so no other recipe
        // can take over that pattern.
        var made = new HashMap<Item, Integer>();
        for (var holder : level.getRecipeManager().getRecipes()) {
            var result = holder.value().getResultItem(level.registryAccess()).getItem();
            if (ForgeRegistries.ITEMS.getKey(result).getNamespace().equals(SyrofenTechnology.ID) && holder.value().getType() == RecipeType.CRAFTING)
                made.merge(result, 1, Integer::sum);
            if (holder.value() instanceof ShapedRecipe shaped) {
                var pattern = CraftingInput.of(shaped.getWidth(), shaped.getHeight(), shaped.getIngredients().stream()
                    .map(ingredient -> ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copy()).toList());
                assertTrue(craft(pattern).is(result), holder.id() + " is hidden by another recipe");
            }
        }
        // Each mod item made by crafting must have exactly one crafting recipe.
        made.forEach((result, recipes) -> assertEquals(1, recipes, result + " has more than one recipe"));
        // These items must have a crafting recipe at all; with the check above, exactly one.
        for (var name : new String[]{"hammer", "wire_cutters", "iron_plate", "copper_wire", "machine_casing", "electric_furnace", "blank_pcb", "silicon_ingot",
                "steel_blend", "cable_spool_32", "remote_rig", "teleporter", "assembly_plan_pump", "chip_cassette", "energy_cell", "lift_platform"})
            assertTrue(made.containsKey(item(name)), name + " has no recipe");
    }

    private static Item item(String name) {
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath(SyrofenTechnology.ID, name));
    }

    // Breaks the block with the tool in hand and picks up what fell
    private List<ItemStack> mine(BlockPos pos, ItemStack tool) {
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // Breaking goes through the player's game mode, so survival harvest rules and creative
        // mode apply as they would in play.
        player.gameMode.destroyBlock(world.absolutePos(pos));
        var drops = new ArrayList<ItemStack>();
        // Item entities within 8 blocks of the broken block are gathered and discarded, so a later
        // mine() in the same test counts only its own drops.
        for (var entity : world.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(world.absolutePos(pos)).inflate(8))) {
            drops.add(entity.getItem());
            entity.discard();
        }
        return drops;
    }

    /**
     * The tool every survival break that should drop something uses here.
     */
    private List<ItemStack> pickaxe(BlockPos pos) { return mine(pos, new ItemStack(Items.DIAMOND_PICKAXE)); }

    /**
     * Reads the int Amount from the block entity data stored on a dropped item; a stack without
     * that component falls back to CustomData.EMPTY, whose tag gives 0 for the missing key.
     */
    private static int amount(ItemStack stack) {
        return stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag().getInt("Amount");
    }

    @Test
    void minedBlocksComeBackWithTheContentsTheyKeep() {
        var at = new BlockPos(0, 1, 0);
        // Each of these, broken with a pickaxe, must drop exactly one item: itself or, for an ore,
        // its raw metal.
        for (String name : new String[]{"solid_fuel_generator", "crusher", "battery_block", "energy_storage", "factory_panel",
                "lift_drive", "rig_dock", "copper_cable", "steel_pipe", "item_pipe", "tin_ore", "deepslate_silver_ore"}) {
            world.setBlock(at, ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath(SyrofenTechnology.ID, name)));
            var drops = pickaxe(at);
            // Ores map to raw_ plus the metal: tin_ore gives raw_tin, and deepslate_silver_ore
            // gives raw_silver because the optional group takes the deepslate_ prefix.
            var expected = item(name.endsWith("_ore") ? "raw_" + name.replaceAll("(deepslate_)?(\\w+)_ore", "$2") : name);
            assertTrue(drops.size() == 1 && drops.getFirst().is(expected) && drops.getFirst().getCount() == 1, name + " dropped " + drops);
        }

        world.setBlock(at, SyrofenTechnology.FLUID_TANK.get());
        FluidTankEntity tank = world.getBlockEntity(at);
        // Five lava buckets; the dropped tank must carry Amount 5000, 1000 per bucket, in its
        // block entity data.
        for (int i = 0; i < 5; i++) tank.fillBucket(FluidKind.LAVA);
        var drops = pickaxe(at);
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("fluid_tank")) && amount(drops.getFirst()) == 5000, "The tank lost its lava: " + drops);

        // The tank was just mined from (0, 1, 0), so that cell is free again, and the cistern item
        // used on the floor at the origin is placed there.
        use(BlockPos.ZERO, new ItemStack(item("horizontal_cistern")));
        CisternEntity cistern = world.getBlockEntity(at);
        for (int i = 0; i < 12; i++) cistern.fillBucket(FluidKind.WATER);
        // Broken at (0, 2, 0), one above where it was placed, and still expected to drop the
        // single cistern item holding all 12 buckets as 12000.
        drops = pickaxe(at.above());
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("horizontal_cistern")) && amount(drops.getFirst()) == 12000, "The cistern lost its water: " + drops);

        use(BlockPos.ZERO, new ItemStack(item("cnc_machine")));
        ProductionEntity cnc = world.getBlockEntity(at);
        // Slots 4 and 5 hold the plan and the cutter; they must drop beside the machine, compared
        // as sorted item paths so drop order does not matter.
        cnc.setItem(4, new ItemStack(item("blueprint_gear")));
        cnc.setItem(5, new ItemStack(item("titanium_cutter")));
        drops = pickaxe(at.above());
        assertEquals(List.of("blueprint_gear", "cnc_machine", "titanium_cutter"),
            drops.stream().map(stack -> ForgeRegistries.ITEMS.getKey(stack.getItem()).getPath()).sorted().toList(), "The CNC machine or its plan and tool were lost");

        use(BlockPos.ZERO, new ItemStack(item("teleporter")));
        drops = pickaxe(at);
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("teleporter")), "The teleporter dropped " + drops);

        // A bare hand breaks the crusher but gets nothing from it.
        world.setBlock(at, SyrofenTechnology.CRUSHER.get());
        assertTrue(mine(at, ItemStack.EMPTY).isEmpty(), "A bare hand got a block that needs a pickaxe");
        assertTrue(world.getBlockState(at).isAir(), "The block was not broken");

        use(BlockPos.ZERO, new ItemStack(item("cnc_machine")));
        cnc = world.getBlockEntity(at);
        cnc.setItem(4, new ItemStack(item("blueprint_gear")));
        // Without a pickaxe the CNC machine itself is not dropped, but the plan in slot 4 must
        // still come out.
        drops = mine(at.above(), ItemStack.EMPTY);
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("blueprint_gear")), "A bare hand lost the CNC machine's plan: " + drops);

        use(BlockPos.ZERO, new ItemStack(item("teleporter")));
        TeleporterEntity station = world.getBlockEntity(at);
        station.setItem(0, new ItemStack(item("dimension_module")));
        // In creative mode the teleporter itself drops nothing; only the module in its slot 0 must
        // come out.
        player.setGameMode(GameType.CREATIVE);
        drops = mine(at, ItemStack.EMPTY);
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("dimension_module")), "A creative break lost the teleporter's module: " + drops);
    }
}

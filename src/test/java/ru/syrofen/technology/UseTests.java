package ru.syrofen.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.GameTestRunner;
import standin.Launcher;

/** Items a player uses on the mod's blocks, and blocks a survival player breaks, through the game's own paths. */
class UseTests {
    private GameTestHelper world;
    private ServerPlayer player;

    @BeforeEach
    void join() throws Exception {
        Launcher.boot(false);
        world = new GameTestHelper(new MinecraftServer().overworld(), GameTestRunner.ORIGIN);
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) world.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        player = world.makeMockServerPlayerInLevel();
        player.setPos(Vec3.atBottomCenterOf(world.absolutePos(new BlockPos(1, 1, 1))));
    }

    private ItemStack use(BlockPos pos, ItemStack item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        BlockPos at = world.absolutePos(pos);
        player.gameMode.useItemOn(player, world.getLevel(), item, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        return item;
    }

    @Test
    void liftPlatformUsedOnTheDriveAssemblesTheLift() {
        BlockPos drive = new BlockPos(0, 8, 0);
        for (int y = 1; y < 8; y++) world.setBlock(drive.atY(y), (y == 1 || y == 5 ? SyrofenTechnology.LIFT_STOP : SyrofenTechnology.LIFT_RAIL).get());
        world.setBlock(drive, SyrofenTechnology.LIFT_DRIVE.get().defaultBlockState().setValue(LiftDriveBlock.FACING, Direction.NORTH));
        LiftDriveEntity entity = world.getBlockEntity(drive);
        ItemStack platform = use(drive, new ItemStack(SyrofenTechnology.LIFT_PLATFORM_ITEM.get()));
        assertNotNull(entity.platform(), "The platform item did not assemble the lift");
        assertTrue(platform.isEmpty(), "The platform item was not used up");
        assertEquals(1, use(drive, new ItemStack(SyrofenTechnology.LIFT_PLATFORM_ITEM.get())).getCount(), "A second platform was taken");
    }

    @Test
    void drillUsedOnABackpackLinksThem() {
        BlockPos pack = new BlockPos(0, 1, 0);
        world.setBlock(pack, SyrofenTechnology.BACKPACK.get());
        ItemStack drill = new ItemStack(SyrofenTechnology.DRILL.get());
        assertEquals(0, DrillItem.status(drill, player));
        use(pack, drill);
        assertEquals(3, DrillItem.status(drill, player), "The drill is not linked to the pack (which has no spool yet)");
    }

    @Test
    void craftingToolsStayInTheGridAndWearOut() {
        ItemStack hammer = new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath(SyrofenTechnology.ID, "hammer")));
        ItemStack left = hammer.getItem().getCraftingRemainingItem(hammer);
        assertTrue(left.is(hammer.getItem()) && left.getDamageValue() == 1, "The hammer did not stay in the grid with one point of wear");
        left.setDamageValue(left.getMaxDamage() - 1);
        assertTrue(left.getItem().getCraftingRemainingItem(left).isEmpty(), "A worn-out hammer stayed in the grid");
    }

    private static Item item(String name) {
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath(SyrofenTechnology.ID, name));
    }

    // Breaks the block with the tool in hand and picks up what fell
    private List<ItemStack> mine(BlockPos pos, ItemStack tool) {
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        player.gameMode.destroyBlock(world.absolutePos(pos));
        var drops = new ArrayList<ItemStack>();
        for (var entity : world.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(world.absolutePos(pos)).inflate(8))) {
            drops.add(entity.getItem());
            entity.discard();
        }
        return drops;
    }

    private List<ItemStack> pickaxe(BlockPos pos) { return mine(pos, new ItemStack(Items.DIAMOND_PICKAXE)); }

    private static int amount(ItemStack stack) {
        return stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag().getInt("Amount");
    }

    @Test
    void minedBlocksComeBackWithTheContentsTheyKeep() {
        var at = new BlockPos(0, 1, 0);
        for (String name : new String[]{"solid_fuel_generator", "crusher", "battery_block", "energy_storage", "factory_panel",
                "lift_drive", "rig_dock", "copper_cable", "steel_pipe", "item_pipe", "tin_ore", "deepslate_silver_ore"}) {
            world.setBlock(at, ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath(SyrofenTechnology.ID, name)));
            var drops = pickaxe(at);
            var expected = item(name.endsWith("_ore") ? "raw_" + name.replaceAll("(deepslate_)?(\\w+)_ore", "$2") : name);
            assertTrue(drops.size() == 1 && drops.getFirst().is(expected) && drops.getFirst().getCount() == 1, name + " dropped " + drops);
        }

        world.setBlock(at, SyrofenTechnology.FLUID_TANK.get());
        FluidTankEntity tank = world.getBlockEntity(at);
        for (int i = 0; i < 5; i++) tank.fillBucket(FluidKind.LAVA);
        var drops = pickaxe(at);
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("fluid_tank")) && amount(drops.getFirst()) == 5000, "The tank lost its lava: " + drops);

        use(BlockPos.ZERO, new ItemStack(item("horizontal_cistern")));
        CisternEntity cistern = world.getBlockEntity(at);
        for (int i = 0; i < 12; i++) cistern.fillBucket(FluidKind.WATER);
        drops = pickaxe(at.above());
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("horizontal_cistern")) && amount(drops.getFirst()) == 12000, "The cistern lost its water: " + drops);

        use(BlockPos.ZERO, new ItemStack(item("cnc_machine")));
        ProductionEntity cnc = world.getBlockEntity(at);
        cnc.setItem(4, new ItemStack(item("blueprint_gear")));
        cnc.setItem(5, new ItemStack(item("titanium_cutter")));
        drops = pickaxe(at.above());
        assertEquals(List.of("blueprint_gear", "cnc_machine", "titanium_cutter"),
            drops.stream().map(stack -> ForgeRegistries.ITEMS.getKey(stack.getItem()).getPath()).sorted().toList(), "The CNC machine or its plan and tool were lost");

        use(BlockPos.ZERO, new ItemStack(item("teleporter")));
        drops = pickaxe(at);
        assertTrue(drops.size() == 1 && drops.getFirst().is(item("teleporter")), "The teleporter dropped " + drops);

        world.setBlock(at, SyrofenTechnology.CRUSHER.get());
        assertTrue(mine(at, ItemStack.EMPTY).isEmpty(), "A bare hand got a block that needs a pickaxe");
        assertTrue(world.getBlockState(at).isAir(), "The block was not broken");
    }
}

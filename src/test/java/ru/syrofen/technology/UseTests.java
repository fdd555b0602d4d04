package ru.syrofen.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import standin.GameTestRunner;
import standin.Launcher;

/** Items a player uses on the mod's blocks, through the game's own use path. */
class UseTests {
    private GameTestHelper world;
    private ServerPlayer player;

    @BeforeEach
    void join() throws Exception {
        Launcher.boot(false);
        world = new GameTestHelper(new MinecraftServer().overworld(), GameTestRunner.ORIGIN);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) world.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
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
}

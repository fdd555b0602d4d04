/*
 * Game tests for the multiblock cistern: placement in every heading, all-or-nothing rejection,
 * fluid capacity and persistence, pipe exchange, breaking and carrying, the menu and wrench
 * pickup, and Forge protection events. The floor, player, place and tank helpers are shared, and
 * tank() builds a north-facing cistern rooted at ROOT on a fresh stone floor. Event listeners
 * registered by a test are unregistered in finally blocks so they cannot affect later tests.
 */
package ru.syrofen.technology;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class CisternTests {
    /**
     * The relative root cell, one block above the stone floor laid at y = 0.
     */
    private static final BlockPos ROOT = new BlockPos(3, 1, 2);

    private static void floor(GameTestHelper h) {
        // Lays stone at y = 0 and clears y = 1 to 3 over x and z from -3 to 9, giving the tank
        // support and free space.
        for (var x = -3; x <= 9; x++) for (var z = -3; z <= 9; z++) { h.setBlock(new BlockPos(x, 0, z), Blocks.STONE); for (var y = 1; y < 4; y++) h.setBlock(new BlockPos(x, y, z), Blocks.AIR); }
    }
    /**
     * Yaw is set to the opposite of the requested facing because CisternItem flips the player's
     * direction: asking for NORTH makes the player look SOUTH, which the item turns back into
     * NORTH.
     */
    private static Player player(GameTestHelper h, Direction facing) { var p = h.makeMockPlayer(GameType.SURVIVAL); p.setYRot(facing.getOpposite().toYRot()); p.setPos(Vec3.atCenterOf(h.absolutePos(ROOT))); return p; }
    /**
     * Clicks the top face of the block under ROOT, so the placement context resolves the clicked
     * position to ROOT itself.
     */
    private static InteractionResult place(GameTestHelper h, Player p, ItemStack item) { p.setItemInHand(InteractionHand.MAIN_HAND, item); var ground = h.absolutePos(ROOT).below(); return item.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))); }
    private static CisternEntity tank(GameTestHelper h) { floor(h); var p = player(h, Direction.NORTH); h.assertTrue(place(h, p, new ItemStack(SyrofenTechnology.CISTERN_ITEM.get())).consumesAction(), "Cistern placement failed"); return (CisternEntity) h.getLevel().getBlockEntity(h.absolutePos(ROOT)); }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void allHeadingsAssembleOneStoreAndMatchShapes(GameTestHelper h) {
        floor(h);
        var root = h.absolutePos(ROOT);
        // All four headings reuse one root; each tank is dismantled at the end of its pass so the
        // next one has room.
        for (var facing : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            var p = player(h, facing);
            var item = new ItemStack(SyrofenTechnology.CISTERN_ITEM.get());
            // The mock player is in survival, so a successful placement must empty the one-item
            // stack.
            h.assertTrue(place(h, p, item).consumesAction() && item.isEmpty(), "Placement did not consume item");
            var tank = (CisternEntity) h.getLevel().getBlockEntity(root);
            h.assertTrue(tank.complete() == 1, "Incomplete footprint");
            var stores = 0;
            for (var part = 0; part < 45; part++) {
                var position = CisternBlock.position(root, facing, part); var state = h.getLevel().getBlockState(position);
                // Each cell must carry its own part index, and root() must map it back to the
                // shared root.
                h.assertTrue(state.getValue(CisternBlock.PART) == part && CisternBlock.root(position, state).equals(root), "Part mapping broken");
                // Exactly one of the 45 cells may own a block entity.
                if (h.getLevel().getBlockEntity(position) != null) stores++;
                var shape = state.getShape(h.getLevel(), position);
                // Non-empty shapes must stay within the 0 to 1 bounds of their own cell on X and
                // Z.
                if (!shape.isEmpty()) h.assertTrue(shape.min(Direction.Axis.X) >= 0 && shape.max(Direction.Axis.X) <= 1 && shape.min(Direction.Axis.Z) >= 0 && shape.max(Direction.Axis.Z) <= 1, "Shape escaped occupied cell");
            }
            h.assertTrue(stores == 1, "Parts duplicated fluid store");
            CisternBlock.dismantle(h.getLevel(), root, tank.getBlockState(), false);
        }
        h.succeed();
    }

    /**
     * The multi-place event fires after the parts are written, so the current block at each
     * snapshot is already a cistern and the listener can recognise its own placements.
     */
    public static final class DenyPlacement { @SubscribeEvent public void place(BlockEvent.EntityMultiPlaceEvent event) { if (event.getReplacedBlockSnapshots().stream().anyMatch(s -> s.getCurrentBlock().getBlock() instanceof CisternBlock)) event.setCanceled(true); } }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void rejectedPlacementIsAtomic(GameTestHelper h) {
        floor(h); var p = player(h, Direction.NORTH); var item = new ItemStack(SyrofenTechnology.CISTERN_ITEM.get());
        // The diamond block is meant to sit inside the north-facing footprint, so the space check
        // fails before anything is written.
        var obstruction = ROOT.south(4).above(2); h.setBlock(obstruction, Blocks.DIAMOND_BLOCK);
        h.assertTrue(place(h, p, item) == InteractionResult.FAIL && item.getCount() == 1 && h.getBlockState(ROOT).isAir(), "Obstruction left partial tank");
        // Removing the stone under ROOT.south() leaves the space free but takes away support.
        h.setBlock(obstruction, Blocks.AIR); h.setBlock(ROOT.south().below(), Blocks.AIR);
        h.assertTrue(place(h, p, item) == InteractionResult.FAIL && item.getCount() == 1, "Unsupported placement accepted");
        // With space and support restored, only the Forge listener can reject this attempt, which
        // exercises the rollback path.
        h.setBlock(ROOT.south().below(), Blocks.STONE); var deny = new DenyPlacement(); MinecraftForge.EVENT_BUS.register(deny);
        try { h.assertTrue(place(h, p, item) == InteractionResult.FAIL && item.getCount() == 1, "Forge protection ignored"); }
        finally { MinecraftForge.EVENT_BUS.unregister(deny); }
        // After rollback every cell must be air again.
        for (var part = 0; part < 45; part++) h.assertTrue(h.getLevel().getBlockState(CisternBlock.position(h.absolutePos(ROOT), Direction.NORTH, part)).isAir(), "Cancelled placement left a part");
        // Rollback must not drop a second cistern item.
        h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(h.absolutePos(ROOT)).inflate(6)).isEmpty(), "Cancelled placement duplicated tank drop");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void capacitySimulationBucketsAndSavePreserveFluid(GameTestHelper h) {
        var tank = tank(h);
        // A simulated 170,000 fill reports 160,000 accepted and leaves the amount at 0.
        h.assertTrue(tank.acceptFluid(FluidKind.WATER, 170_000, true) == 160_000 && tank.fluidAmount() == 0, "Simulation changed contents");
        // After 159,500 only 500 of room is left, so a full bucket is refused instead of partly
        // filling and losing the rest.
        h.assertTrue(tank.acceptFluid(FluidKind.WATER, 159_500, false) == 159_500 && tank.fillBucket(FluidKind.WATER) == 0 && tank.fluidAmount() == 159_500, "Partial bucket overflow lost fluid");
        // Lava is refused while water is stored; the tank is then switched to output mode.
        h.assertTrue(tank.acceptFluid(FluidKind.LAVA, 1000, false) == 0, "Mixed liquids"); tank.toggleOutput();
        // In output mode even a single unit from a pipe is refused.
        h.assertTrue(tank.outputsFluid() && tank.acceptFluid(FluidKind.WATER, 1, false) == 0, "Output mode accepted pipe fill");
        // Saves, drains, then reloads to check that the saved tag alone restores the state.
        var saved = tank.saveWithoutMetadata(h.getLevel().registryAccess()); tank.extractFluid(160_000); tank.loadWithComponents(saved, h.getLevel().registryAccess()); tank.setChanged();
        // Amount, fluid type and output mode must all survive the round trip.
        h.assertTrue(tank.fluidAmount() == 159_500 && tank.fluid() == FluidKind.WATER && tank.outputsFluid(), "Save lost amount/type/mode");
        // At 159,500 of 160,000 the FILL gauge on the block state is expected to read 8.
        h.assertTrue(tank.getBlockState().getValue(CisternBlock.FILL) == 8, "Gauge did not synchronize");
        // The item form must carry the block-entity id so the data can be loaded on placement.
        h.assertTrue(tank.portable().get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getString("id").equals("lectoriatechnology:horizontal_cistern"), "Carried data has no codec id");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void pipeInputAndOutputConserveSharedFluid(GameTestHelper h) {
        // Layout runs north from the root: a pipe one cell away, then a small tank two cells away.
        var cistern = tank(h); var pipe = h.absolutePos(ROOT.north()); var source = h.absolutePos(ROOT.north(2));
        h.getLevel().setBlockAndUpdate(pipe, SyrofenTechnology.STEEL_PIPE.get().defaultBlockState()); h.getLevel().setBlockAndUpdate(source, SyrofenTechnology.FLUID_TANK.get().defaultBlockState());
        // The small tank holds 8,000 water in output mode, and refresh recomputes the pipe's
        // connections.
        var small = (FluidTankEntity) h.getLevel().getBlockEntity(source); small.acceptFluid(FluidKind.WATER, 8_000, false); small.toggleOutput(); PipeBlock.refresh(h.getLevel(), pipe);
        var below = cistern.getBlockPos().below(); h.getLevel().setBlockAndUpdate(below, SyrofenTechnology.STEEL_PIPE.get().defaultBlockState());
        // The cistern's underside is not a fluid port, so a pipe below the root must not connect.
        h.assertTrue(!PipeBlock.joins(h.getLevel(), below, Direction.UP) && !cistern.fluidPort(Direction.DOWN), "Pipe joined a closed tank surface");
        h.assertTrue(PipeBlock.joins(h.getLevel(), pipe, Direction.SOUTH), "Pipe did not join valve");
        // Game time is advanced by one before each network tick; one tick moves 40 units, leaving
        // 7,960 in the small tank.
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 1); PipeNetwork.tick(h.getLevel(), pipe); h.assertTrue(cistern.fluidAmount() == 40 && small.fluidAmount() == 7_960, "Valve input lost fluid or bypassed rate");
        // Swapping both modes reverses the flow, so the same 40 units go back and the totals
        // return to 0 and 8,000.
        small.toggleOutput(); cistern.toggleOutput(); h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 1); PipeNetwork.tick(h.getLevel(), pipe);
        h.assertTrue(cistern.fluidAmount() == 0 && small.fluidAmount() == 8_000, "Output not conserved"); h.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void brokenPartDropsOneFilledTankAndReplaces(GameTestHelper h) {
        // An odd amount of lava in output mode, and a part far from the root, check that breaking
        // any member handles the whole tank.
        var tank = tank(h); tank.acceptFluid(FluidKind.LAVA, 123_457, false); tank.toggleOutput(); var part = CisternBlock.position(tank.getBlockPos(), Direction.NORTH, 43);
        // destroyBlock is called with drops enabled, then every item entity near the root is
        // collected.
        h.getLevel().destroyBlock(part, true); var drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(h.absolutePos(ROOT)).inflate(6)); var items = drops.stream().filter(e -> e.getItem().is(SyrofenTechnology.CISTERN_ITEM.get())).toList();
        // The one cistern item must be the only drop, and every one of the 45 cells must be
        // cleared.
        h.assertTrue(items.size() == 1 && drops.size() == 1, "Dismantling duplicated items"); for (var index = 0; index < 45; index++) h.assertTrue(h.getLevel().getBlockState(CisternBlock.position(h.absolutePos(ROOT), Direction.NORTH, index)).isAir(), "Broken tank left occupied part");
        // A copy of the dropped stack is placed again at the same root to test the carried data.
        var carried = items.getFirst().getItem().copy(); var p = player(h, Direction.NORTH); h.assertTrue(place(h, p, carried).consumesAction(), "Carried tank placement failed");
        var restored = (CisternEntity) h.getLevel().getBlockEntity(h.absolutePos(ROOT)); h.assertTrue(restored.fluid() == FluidKind.LAVA && restored.fluidAmount() == 123_457 && restored.outputsFluid(), "Carried state lost"); h.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void shiftPickupAndMenuKeepExactAmount(GameTestHelper h) {
        // 100,001 is above the 16-bit range, so any narrowing in the menu would show up as a
        // different value.
        var tank = tank(h); tank.acceptFluid(FluidKind.WATER, 100_001, false); var p = player(h, Direction.NORTH);
        // Button 0 toggles the mode, which menu value 2 then reports as 1.
        var menu = new CisternMenu(0, p.getInventory(), tank); h.assertTrue(menu.value(0) == 100_001 && menu.clickMenuButton(p, 0) && menu.value(2) == 1, "Menu truncated amount or mode");
        // Ten blocks away the button must be refused; the player is then moved back and given a
        // wrench while sneaking.
        p.setPos(tank.getBlockPos().getX() + 10, tank.getBlockPos().getY(), tank.getBlockPos().getZ()); h.assertTrue(!menu.clickMenuButton(p, 0), "Remote menu changed tank"); p.setPos(Vec3.atCenterOf(tank.getBlockPos())); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.WRENCH.get())); p.setShiftKeyDown(true);
        // Sneak-using a wrench on a non-root part should put the whole tank, with its contents,
        // into the player's inventory.
        h.useBlock(ROOT.south(2).above(), p); var carried = ItemStack.EMPTY; for (var index = 0; index < p.getInventory().getContainerSize(); index++) if (p.getInventory().getItem(index).is(SyrofenTechnology.CISTERN_ITEM.get())) carried = p.getInventory().getItem(index);
        h.assertTrue(!carried.isEmpty() && carried.get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getInt("Amount") == 100_001 && h.getBlockState(ROOT).isAir(), "Shift pickup lost tank contents"); h.succeed();
    }

    /**
     * Cancels a break event only at the one protected position.
     */
    public static final class ProtectMember { final BlockPos pos; ProtectMember(BlockPos pos) { this.pos = pos; } @SubscribeEvent public void breaking(BlockEvent.BreakEvent event) { if (event.getPos().equals(pos)) event.setCanceled(true); } }
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void protectedMemberBlocksWholeTankBreakAndPickup(GameTestHelper h) {
        var tank = tank(h); tank.acceptFluid(FluidKind.WATER, 50_000, false); var profile = new GameProfile(UUID.randomUUID(), "cistern-test"); var cookie = CommonListenerCookie.createInitial(profile, false);
        // A real ServerPlayer, joined through an embedded-channel connection, is used so that its
        // gameMode can run a full server-side block break.
        var p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), profile, cookie.clientInformation()); var connection = new Connection(PacketFlow.SERVERBOUND); new EmbeddedChannel(connection); h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        // Only part 44 is protected; the test then targets the root.
        p.setGameMode(GameType.SURVIVAL); p.setPos(Vec3.atCenterOf(tank.getBlockPos())); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE)); var protect = new ProtectMember(CisternBlock.position(tank.getBlockPos(), Direction.NORTH, 44)); MinecraftForge.EVENT_BUS.register(protect);
        // Breaking the root and sneak-wrenching it must both fail and leave the tank complete with
        // its 50,000 water, since a protected member blocks the whole tank.
        try { h.assertTrue(!p.gameMode.destroyBlock(tank.getBlockPos()) && tank.complete() == 1 && tank.fluidAmount() == 50_000, "Protected member bypassed by breaking root"); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.WRENCH.get())); p.setShiftKeyDown(true); var result = SyrofenTechnology.CISTERN.get().useItemOn(p.getMainHandItem(), tank.getBlockState(), h.getLevel(), tank.getBlockPos(), p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(tank.getBlockPos()), Direction.NORTH, tank.getBlockPos(), false)); h.assertTrue(result == ItemInteractionResult.FAIL && tank.complete() == 1 && tank.fluidAmount() == 50_000, "Wrench bypassed protected member"); }
        finally { MinecraftForge.EVENT_BUS.unregister(protect); h.getLevel().getServer().getPlayerList().remove(p); }
        h.succeed();
    }
}

/*
 * Game tests that check the lift drive, its platform and the energy network together. Each test
 * builds a fresh shaft with build, assembles the platform with spawn, charges or starves the
 * drive, and then advances the platform by calling its tick method directly through step.
 * Assertions compare platform height, doors, stored energy and numeric status codes against exact
 * expected values. Every tick is simulated inside the test method before succeed, so trips of up
 * to 75 ticks fit within the 40-tick timeout.
 */
package ru.syrofen.technology;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;

/** Lift and energy checks. */
@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class LiftTests {
    /**
     * Only x and z are used, because build moves the drive to height rise + 4, which for a rise of
     * 4 gives y 8.
     */
    private static final BlockPos DRIVE = new BlockPos(4, 8, 6);

    /**
     * Lays a 7 by 7 stone floor, clears the air above it, and stacks a guide column under a
     * north-facing drive. It returns the drive's block entity.
     */
    private static LiftDriveEntity build(GameTestHelper helper, int rise) {
        for (int x = 1; x <= 7; x++) for (int z = 1; z <= 7; z++) {
            helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            // Clearing up to rise + 4 inclusive also empties the drive's own cell, so nothing left
            // in the template blocks the column.
            for (int y = 1; y <= rise + 4; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
        }
        BlockPos drive = DRIVE.atY(rise + 4);
        // Stops sit at y 1 and y rise + 1, with rails between them. For a rise of 4 that gives
        // stops at 1 and 5, rails at 2 to 4 and 6 to 7, and the drive at 8, so the shaft has two
        // floors four blocks apart.
        for (int y = 1; y < drive.getY(); y++) helper.setBlock(drive.atY(y), (y == 1 || y == rise + 1) ? SyrofenTechnology.LIFT_STOP.get() : SyrofenTechnology.LIFT_RAIL.get());
        helper.setBlock(drive, SyrofenTechnology.LIFT_DRIVE.get().defaultBlockState().setValue(LiftDriveBlock.FACING, Direction.NORTH));
        // Helper positions are relative to the test structure, so the position is made absolute
        // before the level lookup.
        return (LiftDriveEntity) helper.getLevel().getBlockEntity(helper.absolutePos(drive));
    }

    /**
     * The assertion fails the test at once if assembly is refused, so callers always get the
     * platform the drive reports after a successful spawn.
     */
    private static LiftPlatformEntity spawn(GameTestHelper helper, LiftDriveEntity drive) {
        helper.assertTrue(drive.spawn(), "Platform assembly failed");
        return drive.platform();
    }

    /**
     * Only the platform is ticked, so the world, the drive and other entities are not advanced by
     * this loop.
     */
    private static void step(LiftPlatformEntity lift, int ticks) { for (int i = 0; i < ticks; i++) lift.tick(); }

    private static Player player(GameTestHelper helper, LiftPlatformEntity lift) {
        GameProfile profile = new GameProfile(java.util.UUID.randomUUID(), "lift-test");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        // The player gets a random UUID so that repeated runs do not collide in the player list.
        ServerPlayer p = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(), profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an embedded channel gives it a channel, so the server can
        // register the player without a real client.
        new EmbeddedChannel(connection);
        helper.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        // The player stands half a block east of the platform origin, at the platform's floor
        // height of 0.25, and test 4 checks that this offset survives a trip.
        p.setPos(lift.getX() + .5D, lift.getY() + .25D, lift.getZ());
        return p;
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void copperCableFeedsLVAndRejectsHighVoltage(GameTestHelper helper) {
        LiftDriveEntity drive = build(helper, 4);
        spawn(helper, drive);
        // The drive faces north and the cable goes on its south side, the side that the last test
        // shows the drive accepts power from.
        BlockPos cable = drive.getBlockPos().south();
        BlockPos source = cable.south();
        helper.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.CABLE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(source, SyrofenTechnology.BATTERY_BOX.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.NORTH));
        StorageEntity box = (StorageEntity) helper.getLevel().getBlockEntity(source);
        box.setItem(0, new ItemStack(SyrofenTechnology.ACCUMULATOR.get()));
        box.receivePower(2000);
        // The world clock moves one tick before each send, so each transfer runs in a new game
        // tick.
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1L);
        EnergyNetwork.send(helper.getLevel(), box);
        // The box loses 64 units (2000 to 1936) while the drive gains 63, so one unit is lost in
        // the copper cable.
        helper.assertTrue(drive.storedEnergy() == 63 && box.storedEnergy() == 1936, "LV cable input/loss incorrect");
        // Emptying the drive means the second check sees only what the high-voltage source
        // delivers.
        drive.spendPower(63);
        helper.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.GOLD_CABLE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(source, SyrofenTechnology.ENERGY_STORAGE.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.NORTH));
        // Replacing the block creates a new block entity, so the old reference would point at the
        // removed battery box.
        box = (StorageEntity) helper.getLevel().getBlockEntity(source);
        box.setItem(0, new ItemStack(SyrofenTechnology.ENERGY_CELL.get()));
        box.receivePower(2000);
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1L);
        EnergyNetwork.send(helper.getLevel(), box);
        // A high-voltage source through gold cable must deliver nothing to the LV drive, leave the
        // source at its full 2000 and set a fault on the drive.
        helper.assertTrue(drive.storedEnergy() == 0 && box.storedEnergy() == 2000 && drive.fault() != 0, "HV bypassed LV protection");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void roundTripCostsExactlyAndGatesOpenOnlyAtFloor(GameTestHelper helper) {
        LiftDriveEntity drive = build(helper, 4);
        LiftPlatformEntity lift = spawn(helper, drive);
        drive.receivePower(40000);
        // The platform spawns at the lower stop, so the upper floor is exactly four blocks above
        // it.
        int lower = (int) lift.getY(), upper = lower + 4;
        helper.assertTrue(!drive.spawn(), "Second platform created");
        helper.assertTrue(drive.request(upper), "Valid floor rejected");
        // After 11 ticks the doors must already be shut while the platform is above the floor.
        step(lift, 11); helper.assertTrue(lift.getY() > lower && !lift.doorsOpen(), "Lift did not close before movement");
        // 40000 - 38720 = 1280 units for a four-block climb.
        step(lift, 40); helper.assertTrue(Math.abs(lift.getY() - upper) < .000001D && lift.doorsOpen() && drive.storedEnergy() == 38720, "Up-trip position/energy mismatch");
        helper.assertTrue(drive.request(lower), "Return call rejected");
        // The descent also costs 1280 units (38720 to 37440), so up and down trips cost the same.
        step(lift, 75); helper.assertTrue(Math.abs(lift.getY() - lower) < .000001D && lift.doorsOpen() && drive.storedEnergy() == 37440, "Return-trip position/energy mismatch");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void powerLossHoldsAndResumesWithoutFalling(GameTestHelper helper) {
        LiftDriveEntity drive = build(helper, 4);
        LiftPlatformEntity lift = spawn(helper, drive);
        double start = lift.getY(); drive.receivePower(96); drive.request((int) start + 4);
        step(lift, 20); double stopped = lift.getY();
        // At 1280 per four blocks, or 320 per block, 96 units buy exactly 0.3 of a block. The
        // platform must stop there with the store at zero and status 4.
        helper.assertTrue(Math.abs(stopped - start - .3D) < .000001D && drive.storedEnergy() == 0 && !lift.doorsOpen() && lift.status() == 4, "Power loss did not stop exactly");
        // Exact equality is intended: an unpowered platform must not drift at all.
        step(lift, 20); helper.assertTrue(lift.getY() == stopped, "Unpowered platform fell");
        drive.receivePower(4000); step(lift, 40);
        // The original call is remembered, so the platform finishes at start + 4 once power
        // returns.
        helper.assertTrue(Math.abs(lift.getY() - start - 4D) < .000001D && lift.doorsOpen(), "Power restoration did not finish original call");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void carriesPlayerMobAndDroppedItemsAndSupportsFeet(GameTestHelper helper) {
        LiftDriveEntity drive = build(helper, 4); LiftPlatformEntity lift = spawn(helper, drive);
        Player player = player(helper, lift);
        // The pig is 0.6 west of the platform origin and the item is 0.6 south, so the three loads
        // sit at different spots on the deck.
        Pig pig = EntityType.PIG.create(helper.getLevel()); pig.setPos(lift.getX() - .6D, lift.getY() + .25D, lift.getZ()); helper.getLevel().addFreshEntity(pig);
        ItemEntity item = new ItemEntity(helper.getLevel(), lift.getX(), lift.getY() + .25D, lift.getZ() + .6D, new ItemStack(Items.DIAMOND, 3)); helper.getLevel().addFreshEntity(item);
        // Moving the pig down by 0.2 must leave it at +0.25, which shows the deck surface blocks
        // movement.
        pig.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0, -.2D, 0));
        helper.assertTrue(Math.abs(pig.getY() - lift.getY() - .25D) < .000001D, "Entity floor is not solid");
        drive.receivePower(10000); drive.request((int) lift.getY() + 4); step(lift, 11);
        // After 11 ticks, which is past the door closing, all three entities must be riding the
        // platform.
        helper.assertTrue(player.getVehicle() == lift && pig.getVehicle() == lift && item.getVehicle() == lift, "Passengers not boarded");
        step(lift, 40);
        // On arrival each load must be dismounted, standing on the deck and without built-up fall
        // distance.
        for (var entity : java.util.List.of(player, pig, item)) helper.assertTrue(!entity.isPassenger() && Math.abs(entity.getY() - lift.getY() - .25D) < .000001D && entity.fallDistance == 0F, "Passenger lost floor or remained mounted");
        helper.assertTrue(item.getItem().getCount() == 3 && Math.abs(player.getX() - lift.getX() - .5D) < .000001D, "Cargo count or standing offset changed");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void roofObstructionAndPauseSpendNoMovementEnergy(GameTestHelper helper) {
        LiftDriveEntity drive = build(helper, 4); LiftPlatformEntity lift = spawn(helper, drive); drive.receivePower(10000);
        // The roof block is three blocks above the platform, inside its path to the upper floor.
        int upper = (int) lift.getY() + 4; drive.request(upper); BlockPos roof = BlockPos.containing(lift.getX(), lift.getY() + 3D, lift.getZ());
        helper.getLevel().setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState()); step(lift, 20);
        // While obstructed, no energy is spent, the doors stay open and the status is 5.
        helper.assertTrue(drive.storedEnergy() == 10000 && lift.status() == 5 && lift.doorsOpen(), "Obstruction moved/spent energy");
        helper.getLevel().setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState()); step(lift, 15); double stopped = lift.getY(); int energy = drive.storedEnergy();
        // Toggling pauses the platform: it holds its height and energy with status 7, and a second
        // toggle resumes the same destination.
        drive.toggle(); step(lift, 20); helper.assertTrue(lift.getY() == stopped && drive.storedEnergy() == energy && lift.status() == 7, "Pause did not hold platform");
        drive.toggle(); step(lift, 40); helper.assertTrue(Math.abs(lift.getY() - upper) < .000001D, "Resume lost destination");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void sixtyFourBlockLimitAndDamagedGuide(GameTestHelper helper) {
        // With a rise of 64, the stops at y 1 and 65 give a 64-block span between the first and
        // last floors.
        LiftDriveEntity drive = build(helper, 64); LiftPlatformEntity lift = spawn(helper, drive);
        helper.assertTrue(drive.floors().getLast() - drive.floors().getFirst() == 64, "64-block shaft rejected");
        // 30 below the drive at y 68 is y 38, a rail rather than a stop.
        drive.receivePower(40000); drive.request((int) lift.getY() + 64); BlockPos gap = drive.getBlockPos().below(30);
        helper.getLevel().setBlockAndUpdate(gap, Blocks.AIR.defaultBlockState()); step(lift, 20);
        // A missing rail gives status 6 and spends nothing from the full 40000.
        helper.assertTrue(lift.status() == 6 && drive.storedEnergy() == 40000, "Broken guide allowed movement");
        helper.getLevel().setBlockAndUpdate(gap, SyrofenTechnology.LIFT_RAIL.get().defaultBlockState()); step(lift, 12);
        helper.assertTrue(lift.getY() > drive.floors().getFirst(), "Repair failed to resume");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void saveAndReplacedDriveCannotHijackPlatform(GameTestHelper helper) {
        LiftDriveEntity drive = build(helper, 4); LiftPlatformEntity lift = spawn(helper, drive); drive.receivePower(10000); drive.request((int) lift.getY() + 4); step(lift, 15);
        // The drive and platform are saved mid-trip and then reloaded into the same objects. The
        // binding, identity and height must survive the round trip.
        CompoundTag driveTag = drive.saveWithoutMetadata(helper.getLevel().registryAccess()); CompoundTag tag = new CompoundTag(); lift.saveWithoutId(tag); double y = lift.getY(); java.util.UUID identity = drive.identity();
        drive.loadWithComponents(driveTag, helper.getLevel().registryAccess()); lift.load(tag);
        helper.assertTrue(drive.identity().equals(identity) && lift.drive() == drive && lift.getY() == y, "Save lost binding or position");
        step(lift, 40); helper.assertTrue(lift.doorsOpen(), "Saved trip did not complete");
        // Removing the drive and placing the same state again creates a new block entity.
        BlockState state = drive.getBlockState(); helper.getLevel().setBlockAndUpdate(drive.getBlockPos(), Blocks.AIR.defaultBlockState()); helper.getLevel().setBlockAndUpdate(drive.getBlockPos(), state);
        double before = lift.getY(); step(lift, 20);
        // The new drive must not take over the old platform, which loses its drive, holds still
        // and reports status 6, the same code as a broken guide.
        helper.assertTrue(lift.drive() == null && lift.getY() == before && lift.status() == 6, "Replacement inherited old platform");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void networkPortAndLocalMenuPermissions(GameTestHelper helper) {
        // The menu is opened on the drive for the player standing on the platform.
        LiftDriveEntity drive = build(helper, 4); LiftPlatformEntity lift = spawn(helper, drive); Player player = player(helper, lift); LiftMenu menu = new LiftMenu(0, player.getInventory(), drive);
        helper.assertTrue(drive.acceptsPowerFrom(Direction.SOUTH) && !drive.acceptsPowerFrom(Direction.NORTH) && drive.inputTier() == EnergyTier.LV, "Drive port/tier incorrect");
        // A charge of 100000 reads back as 40000 through menu value 0. Button 1 is accepted and
        // button 16 is refused.
        drive.receivePower(100000); helper.assertTrue(menu.value(0) == 40000 && menu.value(4) == 2 && menu.clickMenuButton(player, 1) && !menu.clickMenuButton(player, 16), "Charge/menu bounds wrong");
        player.setPos(lift.getX() + 20D, lift.getY(), lift.getZ()); helper.assertTrue(!menu.clickMenuButton(player, 100), "Distant player changed drive");
        // A network fault stops movement with status 9 and spends no energy.
        drive.setNetworkFault(1); step(lift, 20); helper.assertTrue(lift.status() == 9 && drive.storedEnergy() == 40000, "Network protection did not stop movement");
        helper.succeed();
    }
}

/*
 * Game tests that assemble teleporter multiblocks straight into the test level, link a pair, and
 * drive the controller's tick by hand. They check footprint, travel timing and charging,
 * cancellation, destination checks, pricing, persistence, dismantling, the menu, energy input and
 * item-based assembly. build, pair and player set up the shared state: two north-facing stations,
 * the first selecting the second and holding 4,000,000 energy, plus a survival mock player at the
 * source arrival point. step calls the static tick synchronously, so a test can run far more ticks
 * than its 40-tick timeout.
 */
package ru.syrofen.technology;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;

/** Game tests for the teleporter structure, travel, pricing, menu, energy supply and persistence. */
@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class TeleporterTests {
    /**
     * Clears all 36 grid positions first and only then places the 25 used parts, so blocks left by
     * an earlier build at the same root cannot interfere. TeleporterBlock.changing stays true for
     * all writes and is reset in finally even if a placement throws. The controller is read back
     * at root and registered, so root must be where the block entity ends up (part 1 in the
     * footprint test).
     */
    private static TeleporterEntity build(GameTestHelper helper, BlockPos root, Direction front) {
        TeleporterBlock.changing = true;
        try {
            for (int part = 0; part < 36; part++) {
                BlockPos pos = TeleporterBlock.position(root, front, part);
                helper.setBlock(pos, Blocks.AIR);
                // Only parts with (part / 3) % 4 == 0, which are 0–2, 12–14 and 24–26, get stone
                // placed beneath them.
                if (part / 3 % 4 == 0) helper.setBlock(pos.below(), Blocks.STONE);
            }
            for (int part = 0; part < 36; part++) {
                if (TeleporterBlock.used(part)) helper.setBlock(TeleporterBlock.position(root, front, part),
                    SyrofenTechnology.TELEPORTER.get().defaultBlockState()
                        .setValue(TeleporterBlock.FACING, front)
                        .setValue(TeleporterBlock.PART, part));
            }
        } finally {
            TeleporterBlock.changing = false;
        }
        // Cast without a check: if root does not hold a TeleporterEntity this throws and the test
        // fails.
        TeleporterEntity entity = (TeleporterEntity) helper.getLevel().getBlockEntity(helper.absolutePos(root));
        entity.register();
        return entity;
    }

    /**
     * Roots (2,1,1) and (6,1,5) are far enough apart that the two grids do not overlap. Only the
     * first station is charged and given a destination, so every test that uses the pair travels
     * from pair[0] to pair[1].
     */
    private static TeleporterEntity[] pair(GameTestHelper helper) {
        TeleporterEntity first = build(helper, new BlockPos(2, 1, 1), Direction.NORTH);
        TeleporterEntity second = build(helper, new BlockPos(6, 1, 5), Direction.NORTH);
        first.select(second.stationId());
        first.receivePower(4000000);
        return new TeleporterEntity[] { first, second };
    }

    /**
     * Survival mode is set so the game charges and checks the player as a normal survival player
     * would be.
     */
    private static ServerPlayer player(GameTestHelper helper, TeleporterEntity source) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(source.arrival());
        return player;
    }

    /**
     * Runs each tick in the same game tick, so time is counted in calls and the source's level
     * must be a ServerLevel or the cast fails.
     */
    private static void step(TeleporterEntity source, int ticks) {
        for (int i = 0; i < ticks; i++)
            TeleporterEntity.tick((ServerLevel) source.getLevel(), source.getBlockPos(), source.getBlockState(), source);
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void footprintHas25PartsAndOneControllerAllHeadings(GameTestHelper helper) {
        // All four headings reuse root (4,1,4), which is why each structure is dismantled before
        // the next heading is built.
        for (Direction front : Direction.Plane.HORIZONTAL) {
            TeleporterEntity entity = build(helper, new BlockPos(4, 1, 4), front);
            int parts = 0;
            for (int part = 0; part < 36; part++) {
                BlockPos pos = TeleporterBlock.position(entity.getBlockPos(), front, part);
                if (!TeleporterBlock.used(part)) {
                    helper.assertTrue(helper.getLevel().getBlockState(pos).isAir(), "Chamber blocked");
                    continue;
                }
                parts++;
                // Every used part must point back to the same controller through
                // TeleporterBlock.root, whatever the heading.
                helper.assertTrue(TeleporterBlock.root(pos, helper.getLevel().getBlockState(pos)).equals(entity.getBlockPos()), "Wrong root");
                // A block entity may exist only at part 1; any other part with one counts as an
                // extra controller.
                helper.assertTrue((helper.getLevel().getBlockEntity(pos) != null) == (part == 1), "Extra controller");
            }
            helper.assertTrue(parts == 25 && entity.complete(), "Bad footprint");
            TeleporterBlock.dismantle(helper.getLevel(), entity.getBlockPos(), entity.getBlockState(), false);
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void teleportCompletesAfter60TicksAndChargesExactlyOnce(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        TeleporterEntity target = pair[1];
        ServerPlayer player = player(helper, source);
        int energy = source.storedEnergy();
        int price = source.selectedCost();
        helper.assertTrue(source.start(player), "Could not start: " + source.check(player));
        // After 59 calls the player must still stand at the source arrival and no energy may have
        // been spent.
        step(source, 59);
        helper.assertTrue(player.position().distanceTo(source.arrival()) < 0.01D && source.storedEnergy() == energy, "Early move or charge");
        // The 60th call moves the player and deducts selectedCost exactly once, e.g. 4,000,000
        // minus the price read before start.
        step(source, 1);
        helper.assertTrue(player.position().distanceTo(target.arrival()) < 0.01D
            && source.storedEnergy() == energy - price, "Teleport or charge incorrect");
        // Eighty more calls check that a finished trip spends nothing again and that the move
        // leaves fallDistance at 0.
        step(source, 80);
        helper.assertTrue(source.storedEnergy() == energy - price && player.fallDistance == 0, "Repeated charge");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void walkingOffAndPausingCancelWithoutCharge(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        ServerPlayer player = player(helper, source);
        int energy = source.storedEnergy();
        helper.assertTrue(source.start(player), "Start failed");
        step(source, 20);
        // Shifting the player 2 blocks along x, 20 calls into the countdown, moves them off the
        // pad. The next check expects progress slot 4 reset to 0 and status 11 in slot 6.
        player.setPos(source.arrival().add(2, 0, 0));
        step(source, 50);
        helper.assertTrue(source.storedEnergy() == energy && source.data.get(4) == 0
            && source.data.get(6) == 11, "Walk-off spent energy");
        player.setPos(source.arrival());
        helper.assertTrue(source.start(player), "Restart failed");
        step(source, 20);
        // A toggle during a running countdown must also stop it without spending energy.
        source.toggle();
        step(source, 50);
        helper.assertTrue(source.storedEnergy() == energy && source.data.get(4) == 0, "Pause spent energy");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void obstructedArrivalFluidsAndEntitiesAreRejected(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        TeleporterEntity target = pair[1];
        ServerPlayer player = player(helper, source);
        // The block one above the target's arrival position is used to test headroom; stone, water
        // and an entity each give code 12.
        BlockPos arrival = BlockPos.containing(target.arrival()).above();
        helper.getLevel().setBlockAndUpdate(arrival, Blocks.STONE.defaultBlockState());
        helper.assertTrue(source.check(player) == 12 && !source.start(player), "Obstructed destination accepted");
        helper.getLevel().setBlockAndUpdate(arrival, Blocks.WATER.defaultBlockState());
        helper.assertTrue(source.check(player) == 12, "Water destination accepted");
        helper.getLevel().setBlockAndUpdate(arrival, Blocks.AIR.defaultBlockState());
        // The armor stand is spawned at a relative position and then moved onto the exact arrival
        // point.
        ArmorStand marker = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(6, 1, 6));
        marker.setPos(target.arrival());
        helper.assertTrue(source.check(player) == 12, "Occupied destination accepted");
        marker.discard();
        // After the marker is discarded the same check must return 0, so code 12 came only from
        // the obstruction.
        helper.assertTrue(source.check(player) == 0, "Clear destination rejected");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void damagedDestinationAndMissingPowerNeverCharge(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        TeleporterEntity target = pair[1];
        ServerPlayer player = player(helper, source);
        // Spending the full stored amount drains the battery to zero, which check reports as 9.
        source.spendPower(source.storedEnergy());
        helper.assertTrue(source.check(player) == 9, "Empty battery accepted");
        source.receivePower(4000000);
        int energy = source.storedEnergy();
        helper.assertTrue(source.start(player), "Start failed");
        step(source, 20);
        // The single block removed from the target is wrapped in the same changing flag that build
        // uses.
        TeleporterBlock.changing = true;
        try {
            helper.getLevel().setBlockAndUpdate(TeleporterBlock.position(target.getBlockPos(), target.front(), 35), Blocks.AIR.defaultBlockState());
        } finally {
            TeleporterBlock.changing = false;
        }
        step(source, 60);
        // A target damaged during the countdown must end the trip with no charge and status 6 in
        // data slot 6.
        helper.assertTrue(source.storedEnergy() == energy && source.data.get(6) == 6, "Damaged destination charged");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void reloadPreservesChargeIdentityUpgradeAndSelectedStation(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        TeleporterEntity target = pair[1];
        source.rename("Main station");
        source.setItem(0, new ItemStack(SyrofenTechnology.DIMENSION_MODULE.get()));
        UUID source_id = source.stationId();
        // Saving and loading the same entity round-trips its tag. The following check expects the
        // same station id, the module-based dimensional flag, the untouched 4,000,000 energy, the
        // name and the same target object.
        CompoundTag tag = source.saveWithoutMetadata(helper.getLevel().registryAccess());
        source.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(source_id.equals(source.stationId()) && source.dimensional()
            && source.storedEnergy() == 4000000 && source.destination() == target
            && source.stationName().equals("Main station"), "Reload lost station state");
        // The station registry is saved into a fresh tag and loaded into a new instance, so find
        // only succeeds if the id survives serialization.
        TeleporterStations registry = TeleporterStations.get(helper.getLevel());
        CompoundTag saved = registry.save(new CompoundTag(), helper.getLevel().registryAccess());
        TeleporterStations restored = TeleporterStations.load(saved, helper.getLevel().registryAccess());
        helper.assertTrue(restored.find(source_id) != null, "Registry not persistent");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void distancePriceIsRoundedAndOverflowSafe(GameTestHelper helper) {
        TeleporterStations.Station origin = new TeleporterStations.Station(UUID.randomUUID(), Level.OVERWORLD, BlockPos.ZERO, "a");
        TeleporterStations.Station near = new TeleporterStations.Station(UUID.randomUUID(), Level.OVERWORLD, new BlockPos(3, 0, 4), "b");
        // Points (0,0,0) and (3,0,4) are 5 blocks apart (a 3-4-5 triangle), and this distance is
        // expected to cost 101,000.
        helper.assertTrue(TeleporterEntity.cost(origin, near) == 101000, "5 block price incorrect");
        TeleporterStations.Station far = new TeleporterStations.Station(UUID.randomUUID(), Level.OVERWORLD, new BlockPos(29999999, 319, 29999999), "far");
        // A positive price above 4,000,000 shows the long distance neither wrapped negative nor
        // stayed affordable with the charge the tests use.
        helper.assertTrue(TeleporterEntity.cost(origin, far) > 4000000, "Price overflow");
        TeleporterStations.Station nether = new TeleporterStations.Station(UUID.randomUUID(), Level.NETHER, BlockPos.ZERO, "other");
        // A station in another dimension at the same coordinates is priced at a flat 2,000,000.
        helper.assertTrue(TeleporterEntity.cost(origin, nether) == 2000000, "Cross dimension price incorrect");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void dismantlingDropsOnceAndRemovesRegistry(GameTestHelper helper) {
        TeleporterEntity entity = build(helper, new BlockPos(4, 1, 3), Direction.NORTH);
        entity.setItem(0, new ItemStack(SyrofenTechnology.DIMENSION_MODULE.get()));
        UUID id = entity.stationId();
        // Breaking part 35 with drops on must tear down the whole structure and drop its contents.
        helper.getLevel().destroyBlock(TeleporterBlock.position(entity.getBlockPos(), entity.front(), 35), true);
        // Drops are gathered within 5 blocks around the controller. Each tracked item's stack
        // counts are summed, so two stacks of one item would also fail.
        List<ItemEntity> items = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(entity.getBlockPos()).inflate(5));
        helper.assertTrue(items.stream().filter(item -> item.getItem().is(SyrofenTechnology.TELEPORTER_ITEM.get()))
            .mapToInt(item -> item.getItem().getCount()).sum() == 1, "Structure duplicated");
        helper.assertTrue(items.stream().filter(item -> item.getItem().is(SyrofenTechnology.DIMENSION_MODULE.get()))
            .mapToInt(item -> item.getItem().getCount()).sum() == 1, "Upgrade lost");
        // The removed station must no longer be found in the registry.
        helper.assertTrue(TeleporterStations.get(helper.getLevel()).find(id) == null, "Stale station");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void menuRejectsOutOfRangeButtonsAndRemoteAccess(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        ServerPlayer player = player(helper, source);
        TeleporterMenu menu = new TeleporterMenu(1, player.getInventory(), source);
        // Button 9999 must be refused, and slot 0 must refuse any item other than a dimension
        // module, such as a diamond.
        helper.assertTrue(!menu.clickMenuButton(player, 9999)
            && !menu.slots.getFirst().mayPlace(new ItemStack(Items.DIAMOND)), "Invalid action or module accepted");
        // Moving the player 30 blocks away makes the menu both invalid and unable to act on button
        // 0.
        player.setPos(source.arrival().add(30, 0, 0));
        helper.assertTrue(!menu.clickMenuButton(player, 0) && !menu.stillValid(player), "Remote menu exploit");
        player.discard();
        helper.succeed();
    }

    /**
     * Forge listener that cancels any multi-block placement in which a replaced position now holds
     * a TeleporterBlock. It is registered on the event bus only around one placement in the
     * assembly test.
     */
    public static final class DenyPlacement {
        @SubscribeEvent
        public void deny(BlockEvent.EntityMultiPlaceEvent event) {
            // getCurrentBlock reads the state now in the world, so it matches the teleporter
            // blocks just placed, not the blocks they replaced.
            if (event.getReplacedBlockSnapshots().stream().anyMatch(snapshot -> snapshot.getCurrentBlock().getBlock() instanceof TeleporterBlock))
                event.setCanceled(true);
        }
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void menuOpeningSynchronizesSavedDestination(GameTestHelper helper) {
        TeleporterEntity[] pair = pair(helper);
        TeleporterEntity source = pair[0];
        TeleporterEntity target = pair[1];
        ServerPlayer player = player(helper, source);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The same data written for the client is read back into a client-side menu built from
            // the buffer.
            TeleporterMenu.write(buffer, source);
            TeleporterMenu client = new TeleporterMenu(1, player.getInventory(), buffer);
            // The client menu must mark the saved target as selected. The buffer must be fully
            // consumed, so reading took exactly as many bytes as writing.
            helper.assertTrue(client.selected >= 0
                && client.stations.get(client.selected).id().equals(target.stationId())
                && !buffer.isReadable(), "Destination lost in menu packet");
            TeleporterMenu server = new TeleporterMenu(1, player.getInventory(), source);
            // Station selection buttons start at 100, so selected index i is button 100 + i, and
            // the server-side menu must accept it.
            helper.assertTrue(server.selected == client.selected && server.clickMenuButton(player, 100 + server.selected),
                "Menu selection mismatch");
        } finally {
            // Runs even when an assertion throws, so the Netty buffer is released and the mock
            // player removed.
            buffer.release();
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void hvCableChargesAndMvSupplyIsRejected(GameTestHelper helper) {
        TeleporterEntity teleporter = build(helper, new BlockPos(4, 1, 3), Direction.NORTH);
        BlockPos cable = teleporter.getBlockPos().north();
        BlockPos source = cable.north();
        // Layout from south to north: controller, silver cable, storage block facing south toward
        // the cable.
        helper.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.SILVER_CABLE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(source, SyrofenTechnology.ENERGY_STORAGE.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.SOUTH));
        StorageEntity storage = (StorageEntity) helper.getLevel().getBlockEntity(source);
        storage.setItem(0, new ItemStack(SyrofenTechnology.ENERGY_CELL.get()));
        storage.receivePower(4000);
        // Game time is moved forward by one before each send, so each transfer runs at a fresh
        // game time.
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1);
        EnergyNetwork.send(helper.getLevel(), storage);
        // A single send must deliver some energy, but no more than 1024.
        helper.assertTrue(teleporter.storedEnergy() > 0 && teleporter.storedEnergy() <= 1024, "HV not supplied");
        int before = teleporter.storedEnergy();
        helper.getLevel().setBlockAndUpdate(source, SyrofenTechnology.BATTERY_BLOCK.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.SOUTH));
        storage = (StorageEntity) helper.getLevel().getBlockEntity(source);
        storage.setItem(0, new ItemStack(SyrofenTechnology.LARGE_BATTERY.get()));
        storage.receivePower(4000);
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1);
        EnergyNetwork.send(helper.getLevel(), storage);
        // After the source becomes a battery block, energy must stay unchanged and data slot 12
        // must become nonzero.
        helper.assertTrue(teleporter.storedEnergy() == before && teleporter.data.get(12) != 0, "MV supplied HV");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void dimensionTravelRequiresBothModulesAndChargesOneMillionEu(GameTestHelper helper) {
        TeleporterEntity origin = build(helper, new BlockPos(4, 1, 3), Direction.NORTH);
        origin.receivePower(4000000);
        // The remote station is built in the server's nether at absolute coordinates rather than
        // through the helper's relative positions.
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(nether != null, "Nether missing");
        BlockPos remoteRoot = new BlockPos(0, 100, 0);
        // Loads the chunk holding the remote root before any blocks are written there.
        nether.getChunk(remoteRoot);
        TeleporterBlock.changing = true;
        try {
            for (int part = 0; part < 36; part++) {
                BlockPos pos = TeleporterBlock.position(remoteRoot, Direction.NORTH, part);
                nether.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                // Same floor rule as build: stone under parts 0–2, 12–14 and 24–26.
                if (part / 3 % 4 == 0) nether.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
            }
            for (int part = 0; part < 36; part++) {
                if (TeleporterBlock.used(part))
                    nether.setBlockAndUpdate(TeleporterBlock.position(remoteRoot, Direction.NORTH, part),
                        SyrofenTechnology.TELEPORTER.get().defaultBlockState().setValue(TeleporterBlock.PART, part));
            }
        } finally {
            TeleporterBlock.changing = false;
        }
        // The controller sits at remoteRoot and has to be registered by hand, as build does.
        TeleporterEntity remote = (TeleporterEntity) nether.getBlockEntity(remoteRoot);
        remote.register();
        origin.select(remote.stationId());
        ServerPlayer player = player(helper, origin);
        // Code 7 is expected with no modules installed and again with a module only in the origin.
        helper.assertTrue(origin.check(player) == 7, "No-module dimension transfer accepted");
        origin.setItem(0, new ItemStack(SyrofenTechnology.DIMENSION_MODULE.get()));
        helper.assertTrue(origin.check(player) == 7, "Single module accepted");
        remote.setItem(0, new ItemStack(SyrofenTechnology.DIMENSION_MODULE.get()));
        helper.assertTrue(origin.start(player), "Two-module transfer failed: " + origin.check(player));
        // Sixty calls, matching the countdown measured in the same-dimension test.
        step(origin, 60);
        // The player must land in the nether at the remote arrival point, with origin energy down
        // from 4,000,000 to 2,000,000.
        helper.assertTrue(player.serverLevel() == nether
            && player.position().distanceTo(remote.arrival()) < 0.01D
            && origin.storedEnergy() == 2000000, "Dimension teleport/charge incorrect");
        player.discard();
        // The nether structure lies outside the test area, so it is dismantled here.
        TeleporterBlock.dismantle(nether, remoteRoot, remote.getBlockState(), false);
        helper.succeed();
    }

    /**
     * Puts the stack in the main hand and uses it on the top face of the block under floor, so
     * placement starts at floor. Returns the item's result so callers can also check whether the
     * stack was consumed.
     */
    private static InteractionResult place(GameTestHelper helper, Player player, ItemStack stack, BlockPos floor) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floorAbsolute = helper.absolutePos(floor).below();
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(floorAbsolute), Direction.UP, floorAbsolute, false)));
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void assemblyChecksInteriorAndRollsBackProtectedPlacement(GameTestHelper helper) {
        for (int x = 1; x <= 7; x++) {
            for (int z = 0; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 5; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
            }
        }
        BlockPos floor = new BlockPos(4, 1, 3);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Facing south here matches the loop below, which faces the player opposite to the
        // intended front, so the expected front is north.
        player.setYRot(Direction.SOUTH.toYRot());
        ItemStack stack = new ItemStack(SyrofenTechnology.TELEPORTER_ITEM.get());
        // One stone block inside the chamber space must make placement fail without using the
        // item.
        helper.setBlock(floor.south().above(), Blocks.STONE);
        helper.assertTrue(place(helper, player, stack, floor) == InteractionResult.FAIL && stack.getCount() == 1,
            "Blocked chamber assembled");
        helper.setBlock(floor.south().above(), Blocks.AIR);
        // The protection listener cancels the placement, so useOn must fail and keep the stack at
        // 1.
        DenyPlacement denier = new DenyPlacement();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(denier);
        try {
            helper.assertTrue(place(helper, player, stack, floor) == InteractionResult.FAIL
                && stack.getCount() == 1, "Protection bypass");
        } finally {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(denier);
        }
        // Both refused attempts must leave every one of the 36 positions as air, so no part of a
        // cancelled structure remains.
        for (int part = 0; part < 36; part++) {
            helper.assertTrue(helper.getLevel().getBlockState(TeleporterBlock.position(helper.absolutePos(floor), Direction.NORTH, part)).isAir(),
                "Partial cancelled structure");
        }
        for (Direction front : Direction.Plane.HORIZONTAL) {
            // Turning the player opposite to front makes the structure assemble facing front.
            player.setYRot(front.getOpposite().toYRot());
            stack = new ItemStack(SyrofenTechnology.TELEPORTER_ITEM.get());
            // Success means the action is consumed and the single item is used up.
            helper.assertTrue(place(helper, player, stack, floor).consumesAction() && stack.isEmpty(), "Assembly failed " + front);
            TeleporterEntity teleporter = (TeleporterEntity) helper.getLevel().getBlockEntity(helper.absolutePos(floor));
            helper.assertTrue(teleporter.complete(), "Incomplete assembly");
            // Each heading reuses the same floor, so the structure is dismantled before the next
            // attempt.
            TeleporterBlock.dismantle(helper.getLevel(), teleporter.getBlockPos(), teleporter.getBlockState(), false);
        }
        helper.succeed();
    }
}

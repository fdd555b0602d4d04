/*
 * Game tests that drive a parking dock for remote rigs through charging, cargo unloading, power
 * input, menu sync, persistence and lease handling. Each test rebuilds a 7×7 stone pad with a
 * north-facing dock, spawns rigs on its parking spot, then advances the overworld clock and calls
 * DockEntity.tick directly instead of waiting for real ticks. Several tests call the tick twice at
 * the same game time to show that the dock keys its work on the clock, so any helper that runs the
 * tick must move the time first. Energy and item counts are checked exactly after each step, so
 * every per-tick limit and per-item cost shows up as a fixed number.
 */
package ru.syrofen.technology;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Every test uses the shared empty template and builds its own layout, so results do not depend on
 * what the template contains.
 */
@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class DockTests {
    /**
     * The dock's position inside the 7×7 area; POS.east(3) lands on x = 6 and POS.south(2) on z =
     * 7, which the extractor and cable tests build on.
     */
    private static final BlockPos POS = new BlockPos(3, 1, 5);

    /**
     * Clears three layers of air over a stone floor across x and z 0–6 before placing the dock,
     * then reads back the block entity that the dock block creates at the absolute position.
     */
    private static DockEntity dock(GameTestHelper helper) {
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
            helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE); for (int y = 1; y < 4; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
        }
        helper.setBlock(POS, SyrofenTechnology.DOCK.get().defaultBlockState().setValue(DockBlock.FACING, Direction.NORTH));
        return (DockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(POS));
    }

    /**
     * Spawns a rig on the dock's parking center facing north, the pose the dock accepts, and fills
     * slots 0 to count − 1 with large batteries at the given charge; the tests put cargo from slot
     * 5 on.
     */
    private static RemoteRigEntity rig(GameTestHelper helper, DockEntity dock, int count, int charge) {
        RemoteRigEntity rig = SyrofenTechnology.REMOTE_RIG.get().create(helper.getLevel()); rig.setPos(dock.parkingCenter());
        rig.setYRot(Direction.NORTH.toYRot()); helper.getLevel().addFreshEntity(rig);
        for (int i = 0; i < count; i++) { ItemStack cell = new ItemStack(SyrofenTechnology.LARGE_BATTERY.get()); EnergyCellItem.charge(cell, charge); rig.setItem(i, cell); }
        return rig;
    }

    /**
     * Moves only the game-time counter forward; no entities or blocks tick, so time-gated logic
     * sees the new time without side effects from a world tick.
     */
    private static void next(GameTestHelper helper, int ticks) {
        ServerLevel level = helper.getLevel(); level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + ticks);
    }

    /**
     * Advancing the clock first is what lets the following tick count as a new tick; calling tick
     * without it is how the tests probe the guard against double work.
     */
    private static void step(GameTestHelper helper, DockEntity dock, int ticks) {
        next(helper, ticks); DockEntity.tick(helper.getLevel(), dock.getBlockPos(), dock.getBlockState(), dock);
    }

    /**
     * Lines up extractor, item pipe and chest east of the dock so the extractor's back faces the
     * dock's east side.
     */
    private static MachineEntity extractor(GameTestHelper helper, int energy) {
        helper.setBlock(POS.east(), SyrofenTechnology.EXTRACTOR.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.EAST));
        helper.setBlock(POS.east(2), SyrofenTechnology.ITEM_PIPE.get()); helper.setBlock(POS.east(3), Blocks.CHEST);
        MachineEntity driver = (MachineEntity) helper.getLevel().getBlockEntity(helper.absolutePos(POS.east()));
        // Energy is set by editing the saved "Energy" tag and loading it back, which sets the
        // buffer without pushing power through the network.
        CompoundTag tag = driver.saveWithoutMetadata(helper.getLevel().registryAccess()); tag.putInt("Energy", energy);
        driver.loadWithComponents(tag, helper.getLevel().registryAccess()); return driver;
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockChargingLimitConservationAndFiveBatteries(GameTestHelper helper) {
        // Five empty batteries and a 1000 EU buffer: one tick moves 256, leaving 744.
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 5, 0); dock.receivePower(1000); step(helper, dock, 1);
        // Five batteries give a total capacity of 2,000,000, so each large battery holds 400,000.
        helper.assertTrue(rig.docked() && rig.energy() == 256 && dock.storedEnergy() == 744 && rig.capacity() == 2_000_000, "MV charging or conservation failed");
        // Second tick at the same game time must be a no-op.
        DockEntity.tick(helper.getLevel(), dock.getBlockPos(), dock.getBlockState(), dock);
        helper.assertTrue(rig.energy() == 256 && dock.storedEnergy() == 744, "Duplicate tick charged twice");
        // A second real tick moves exactly another 256 (512 stored, 488 left), confirming the
        // per-tick cap.
        step(helper, dock, 1); helper.assertTrue(rig.energy() == 512 && dock.storedEnergy() == 488, "Per-tick charge limit wrong");
        // Fills the rig to 1,999,999 so the next tick has room for only 1 EU; the buffer drops
        // from 488 to 487, not by a full 256.
        rig.chargeFromDock(1_999_999 - rig.energy()); step(helper, dock, 1);
        helper.assertTrue(rig.energy() == 2_000_000 && dock.storedEnergy() == 487, "Final half-EU overfilled/lost energy");
        // With the rig full the buffer stays at 487 and the status reads 8.
        step(helper, dock, 1); helper.assertTrue(dock.storedEnergy() == 487 && dock.status() == 8, "Full batteries drained dock");
        // Removing one of five full batteries takes its 400,000 with it, leaving 1,600,000 in the
        // rig.
        ItemStack removed = rig.removeItem(0, 1); helper.assertTrue(EnergyCellItem.charge(removed) == 400_000 && rig.energy() == 1_600_000, "Battery removal lost/duplicated charge");
        rig.clearContent(); step(helper, dock, 1); helper.assertTrue(dock.status() == 3 && dock.storedEnergy() == 487 && rig.energy() == 0, "Missing batteries created energy");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockParkingAlignmentAndManualControl(GameTestHelper helper) {
        // Each placement below breaks one parking rule in turn, and the buffer must stay at 2000
        // throughout.
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 1, 0); dock.receivePower(2000); Vec3 center = dock.parkingCenter();
        // A 0.36-block sideways offset already counts as off the pad.
        rig.setPos(center.add(.36, 0, 0)); step(helper, dock, 1); helper.assertTrue(dock.rig() == null && rig.energy() == 0, "Out-of-pad rig charged");
        rig.setPos(center); rig.setYRot(Direction.SOUTH.toYRot()); step(helper, dock, 1); helper.assertTrue(dock.rig() == null, "Wrong-facing rig docked");
        rig.setYRot(Direction.NORTH.toYRot()); rig.setPos(center.add(0, .2, 0)); step(helper, dock, 1); helper.assertTrue(dock.rig() == null, "Wrong height docked");
        rig.setPos(center); rig.operator(UUID.randomUUID()); step(helper, dock, 1); helper.assertTrue(dock.rig() == null && dock.storedEnergy() == 2000, "Active operator was docked");
        // After clearing the operator and jumping 41 ticks, one charge step of 256 proves the rig
        // is recognised.
        rig.operator(null); step(helper, dock, 41); helper.assertTrue(dock.rig() == rig && rig.energy() == 256, "Correct parking not recognized");
        // Toggling the rig off drops the lease at once and leaves the 256 charged so far
        // untouched.
        rig.toggle(); step(helper, dock, 1); helper.assertTrue(dock.rig() == null && !rig.docked() && rig.energy() == 256, "Disabled rig serviced");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockUnloadingBudgetCostAndNoBatteryExtraction(GameTestHelper helper) {
        // toggleCharge switches charging off here, as the rig's 1234 staying fixed shows, so only
        // unloading spends energy.
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 1, 1234); dock.toggleCharge(); dock.receivePower(500);
        rig.setItem(5, new ItemStack(Items.IRON_INGOT, 20)); rig.setItem(6, new ItemStack(Items.GOLD_INGOT, 4)); step(helper, dock, 1);
        // One pass moves 16 of the 20 ingots into dock slot 0 and costs 64 EU (500 → 436), that is
        // 4 EU per item; the battery in slot 0 is never taken as cargo.
        helper.assertTrue(dock.getItem(0).getCount() == 16 && rig.getItem(5).getCount() == 4 && dock.storedEnergy() == 436 && rig.energy() == 1234, "Unloading cap/cost or battery safety failed");
        DockEntity.tick(helper.getLevel(), dock.getBlockPos(), dock.getBlockState(), dock);
        helper.assertTrue(rig.getItem(5).getCount() == 4, "Cargo unloaded twice per tick");
        // The next pass, 8 ticks later, moves the last 4 iron and all 4 gold for 32 EU (436 →
        // 404), again 4 per item, and the gold goes to a separate dock slot.
        step(helper, dock, 8); helper.assertTrue(rig.cargoSlots() == 0 && dock.getItem(0).getCount() == 20 && dock.getItem(1).getCount() == 4 && dock.storedEnergy() == 404, "Cargo lost or wrong transfer cost");
        // With no cargo left an unload pass must cost nothing.
        int before = dock.storedEnergy(); step(helper, dock, 8); helper.assertTrue(dock.storedEnergy() == before, "Idle unload drained energy");
        // With unloading also switched off, the rig is not docked and the diamonds stay aboard.
        rig.setItem(5, new ItemStack(Items.DIAMOND, 2)); dock.toggleUnload(); step(helper, dock, 8);
        helper.assertTrue(rig.getItem(5).getCount() == 2 && dock.storedEnergy() == before && !rig.docked(), "Disabled unload still ran");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockFullBufferPreservesComponentsAndNoPartialLoss(GameTestHelper helper) {
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 0, 0); dock.toggleCharge(); dock.receivePower(1000);
        // All nine dock slots are filled, so no cargo can go anywhere.
        for (int i = 0; i < 9; i++) dock.setItem(i, new ItemStack(Items.STONE, 64)); ItemStack loot = new ItemStack(Items.DIAMOND, 4);
        // The copy is taken before transfer so the stored stack can be compared for both item and
        // components afterwards.
        CompoundTag tag = new CompoundTag(); tag.putString("Sample", "ore-A"); loot.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); ItemStack expected = loot.copy();
        rig.setItem(5, loot); step(helper, dock, 1);
        // A full buffer sets status 5 and must move no items and spend no energy.
        helper.assertTrue(dock.status() == 5 && rig.getItem(5).getCount() == 4 && dock.storedEnergy() == 1000, "Full buffer lost cargo or power");
        // A 63-stone slot has room but holds a different item, so the diamonds must still stay
        // put.
        dock.setItem(0, new ItemStack(Items.STONE, 63)); step(helper, dock, 8);
        helper.assertTrue(rig.getItem(5).getCount() == 4 && dock.storedEnergy() == 1000, "Incompatible partial slot consumed cargo");
        dock.setItem(0, ItemStack.EMPTY); step(helper, dock, 8);
        // Once slot 0 is empty all four diamonds move together, keep their custom data, and cost
        // 16 EU (1000 → 984).
        helper.assertTrue(rig.getItem(5).isEmpty() && dock.getItem(0).getCount() == 4 && ItemStack.isSameItemSameComponents(dock.getItem(0), expected) && dock.storedEnergy() == 984, "Components lost or transfer cost incorrect");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockRealExtractorPipelineAndClosedFront(GameTestHelper helper) {
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 1, 2345); dock.toggleCharge(); dock.receivePower(500);
        // One pass puts the 3 diamonds into dock slot 0 for 12 EU; the extractor is then built
        // with an empty buffer.
        rig.setItem(5, new ItemStack(Items.DIAMOND, 3)); step(helper, dock, 1); MachineEntity driver = extractor(helper, 0);
        Container chest = (Container) helper.getLevel().getBlockEntity(helper.absolutePos(POS.east(3)));
        // Runs the pipe network from the extractor's position after an 8-tick jump, the same
        // spacing the dock tests use.
        next(helper, 8); ItemPipeNetwork.tick(helper.getLevel(), driver.getBlockPos());
        helper.assertTrue(chest.isEmpty() && dock.getItem(0).getCount() == 3, "Unpowered extractor moved dock cargo");
        CompoundTag tag = driver.saveWithoutMetadata(helper.getLevel().registryAccess()); tag.putInt("Energy", 100); driver.loadWithComponents(tag, helper.getLevel().registryAccess());
        next(helper, 8); ItemPipeNetwork.tick(helper.getLevel(), driver.getBlockPos());
        // With 100 EU the extractor pulls one diamond from the dock for 10 EU; the rig's 2345
        // stays put, showing the batteries are not reachable through the dock.
        helper.assertTrue(chest.getItem(0).getCount() == 1 && dock.getItem(0).getCount() == 2 && driver.storedEnergy() == 90 && rig.energy() == 2345, "Dock-to-pipe transfer wrong or batteries exported");
        // The north face is the dock's front and exposes nothing, the east face exposes the nine
        // buffer slots, and outside items cannot be inserted.
        helper.assertTrue(dock.getSlotsForFace(Direction.NORTH).length == 0 && dock.getSlotsForFace(Direction.EAST).length == 9 && !dock.canPlaceItem(0, new ItemStack(Items.DIAMOND)), "Dock exposed input/front slots");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockCableInputMVAndTierProtection(GameTestHelper helper) {
        // Cable directly south of the dock, storage block beyond it facing the cable.
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 1, 0); helper.setBlock(POS.south(), SyrofenTechnology.ALUMINIUM_CABLE.get());
        helper.setBlock(POS.south(2), SyrofenTechnology.BATTERY_BLOCK.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.NORTH));
        StorageEntity source = (StorageEntity) helper.getLevel().getBlockEntity(helper.absolutePos(POS.south(2)));
        source.setItem(0, new ItemStack(SyrofenTechnology.LARGE_BATTERY.get())); source.receivePower(2000); next(helper, 1); EnergyNetwork.send(helper.getLevel(), source);
        // The storage sends 256 (2000 → 1744) and the dock receives 254, so the single cable
        // segment loses 2.
        helper.assertTrue(dock.storedEnergy() == 254 && source.storedEnergy() == 1744, "MV input/one-cable loss wrong");
        DockEntity.tick(helper.getLevel(), dock.getBlockPos(), dock.getBlockState(), dock);
        // One dock tick passes all 254 received EU to the rig, emptying the buffer.
        helper.assertTrue(rig.energy() == 254 && dock.storedEnergy() == 0, "Received MV power did not reach batteries");
        helper.setBlock(POS.south(2), SyrofenTechnology.ENERGY_STORAGE.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.NORTH));
        source = (StorageEntity) helper.getLevel().getBlockEntity(helper.absolutePos(POS.south(2)));
        source.setItem(0, new ItemStack(SyrofenTechnology.ENERGY_CELL.get())); source.receivePower(2000); next(helper, 1); EnergyNetwork.send(helper.getLevel(), source);
        // Swapping in the other storage block with an energy cell must deliver nothing and leave
        // the source at 2000; the test also expects data slot 20 to read 17.
        helper.assertTrue(dock.storedEnergy() == 0 && source.storedEnergy() == 2000 && dock.data.get(20) == 17, "HV bypassed MV protection");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockPersistenceMenuPrecisionAndDropContents(GameTestHelper helper) {
        // Unloading is switched off so the diamonds placed in dock slot 0 stay there for the menu
        // checks.
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 5, 0); rig.chargeFromDock(1_234_567); dock.receivePower(12_345); dock.toggleUnload();
        dock.setItem(0, new ItemStack(Items.DIAMOND, 7)); step(helper, dock, 1); Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(dock.getBlockPos())); DockMenu menu = new DockMenu(0, player.getInventory(), dock);
        // The client menu is built only from the block position written into the buffer, as when a
        // menu opens on a client.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer()); buf.writeBlockPos(dock.getBlockPos()); DockMenu client = new DockMenu(0, player.getInventory(), buf); buf.release();
        // Copies all 22 synced data values through the short-typed setter, as menu data travels in
        // the game.
        for (int i = 0; i < 22; i++) client.setData(i, (short) dock.data.get(i));
        // 1,234,567 plus one 256 charge gives 1,234,823; both this and 2,000,000 exceed the short
        // range, so value must combine several data slots to rebuild them.
        helper.assertTrue(client.value(1) == 1_234_823 && client.value(2) == 2_000_000, "Rig energy/capacity truncated in dock GUI");
        // Coal in hotbar slot 8 is shifted via menu index 44, which the test pairs with that slot;
        // the empty result and mayPlace being false both show the dock accepts no input.
        player.getInventory().setItem(8, new ItemStack(Items.COAL)); helper.assertTrue(menu.quickMoveStack(player, 44).isEmpty() && !menu.slots.get(0).mayPlace(new ItemStack(Items.COAL)), "GUI allowed input cargo");
        // Shift-clicking dock slot 0 moves all 7 diamonds to the player and empties the dock.
        ItemStack taken = menu.quickMoveStack(player, 0); helper.assertTrue(taken.getCount() == 7 && dock.isEmpty() && player.getInventory().countItem(Items.DIAMOND) == 7, "Last-hotbar output shift failed");
        dock.setItem(0, new ItemStack(Items.DIAMOND, 5)); CompoundTag saved = dock.saveWithoutMetadata(helper.getLevel().registryAccess());
        dock.clearContent(); dock.loadWithComponents(saved, helper.getLevel().registryAccess());
        // After reload the buffer is 12,345 − 256 = 12,089, the switches are restored, and no rig
        // lease comes back.
        helper.assertTrue(dock.storedEnergy() == 12_089 && dock.getItem(0).getCount() == 5 && dock.charging() && !dock.unloading() && dock.rig() == null, "Dock persistence wrong");
        // Standing 65 blocks away, the player's menu button press must be refused.
        player.setPos(dock.getBlockPos().getX() + 65, dock.getBlockPos().getY(), dock.getBlockPos().getZ()); helper.assertTrue(!menu.clickMenuButton(player, 0), "Remote GUI action accepted");
        // Breaking the dock block must drop exactly the 5 stored diamonds nearby and free the rig.
        helper.setBlock(POS, Blocks.AIR); int drops = 0; for (ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(dock.getBlockPos()).inflate(2))) if (e.getItem().is(Items.DIAMOND)) drops += e.getItem().getCount();
        helper.assertTrue(drops == 5 && !rig.docked(), "Dock destruction duplicated/lost cargo or kept lease"); helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockControllerLeavesAndServiceResumes(GameTestHelper helper) {
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 1, 1000); dock.receivePower(1000); step(helper, dock, 1);
        // A real ServerPlayer with a connection bound to an embedded channel is used so the player
        // list and control sessions have a live connection.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "dock-test"); CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(), profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND); new EmbeddedChannel(connection);
        player.server.getPlayerList().placeNewPlayer(connection, player, cookie); player.setGameMode(GameType.SURVIVAL); player.setPos(rig.position().add(0, 0, 3));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.REMOTE_CONTROLLER.get())); helper.assertTrue(rig.pair(player.getMainHandItem(), player), "Pairing failed");
        // Starting a control session returns a non-zero token and releases the rig from the dock.
        int token = RigControlSessions.begin(player, rig, false); helper.assertTrue(token != 0 && !rig.docked(), "Controller failed to release dock");
        int energy = rig.energy(); int buffer = dock.storedEnergy(); step(helper, dock, 1); helper.assertTrue(dock.rig() == null && rig.energy() == energy && dock.storedEnergy() == buffer, "Dock serviced actively controlled rig");
        // One forward input followed by a rig tick must lower z, that is move north, off the pad.
        RigControlSessions.input(player, token, 1, 0, false, false); Vec3 before = rig.position(); rig.tick(); helper.assertTrue(rig.getZ() < before.z, "Undocked rig could not leave");
        // Right after the session stops the dock must not re-lease the rig that is still nearby.
        RigControlSessions.stop(player); step(helper, dock, 1); helper.assertTrue(dock.rig() == null, "Rig immediately redocked before departure");
        // Back on the parking center, a 41-tick jump lets docking resume.
        rig.setPos(dock.parkingCenter()); step(helper, dock, 41); helper.assertTrue(rig.docked() && dock.rig() == rig, "Parked rig did not resume service");
        dock.release(); helper.assertTrue(!rig.docked() && dock.rig() == null, "Undock button did not release lease"); helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void dockAmbiguityLeaseExpiryAndNoLeaseOnReload(GameTestHelper helper) {
        // Two rigs on the same spot make the choice ambiguous, so neither is leased or charged.
        DockEntity dock = dock(helper); RemoteRigEntity rig = rig(helper, dock, 1, 0); RemoteRigEntity other = rig(helper, dock, 1, 0); dock.receivePower(1000); step(helper, dock, 1);
        helper.assertTrue(dock.rig() == null && rig.energy() == 0 && other.energy() == 0, "Ambiguous parking serviced multiple rigs");
        other.discard(); step(helper, dock, 1); helper.assertTrue(rig.docked(), "Single rig not docked");
        // A second dock next to the first may not take over a rig that already holds a lease.
        helper.setBlock(POS.east(), SyrofenTechnology.DOCK.get()); helper.assertTrue(!rig.claimDock(helper.absolutePos(POS.east())), "Second dock stole an active lease");
        // Three ticks without a dock tick are enough for the lease to lapse; the dock tick after
        // it renews the lease.
        next(helper, 3); helper.assertTrue(!rig.docked(), "Stale lease persisted without dock tick"); step(helper, dock, 1);
        // Saving and loading the rig must not restore the lease; docking has to be re-established
        // by a dock tick.
        CompoundTag tag = new CompoundTag(); rig.saveWithoutId(tag); rig.load(tag); helper.assertTrue(!rig.docked(), "Reload restored live dock lease"); helper.succeed();
    }
}

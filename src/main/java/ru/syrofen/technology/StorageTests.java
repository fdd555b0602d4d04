/*
 * Game tests for the modular energy storage blocks. Each test builds a small layout in the empty
 * template through the storage and machine helpers, then drives EnergyNetwork.send by hand instead
 * of waiting for world ticks. It checks the resulting charges, statuses and menu data
 * synchronously and calls succeed in the same invocation. The helpers share one rule: each send
 * goes through next first so it counts as a new tick. The exception is a deliberate same-tick pair
 * of sends. The tests cover cell-based capacity, persistence, menu sync, port directions, tier
 * protection, block drops, loop detection and tier output ratings.
 */
package ru.syrofen.technology;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class StorageTests {
    /**
     * The switch expression has no default, so it must cover every StorageKind constant; adding a
     * kind without a case here stops compilation.
     */
    private static StorageBlock block(StorageKind kind) {
        return switch (kind) {
            case BATTERY_BOX -> SyrofenTechnology.BATTERY_BOX.get();
            case BATTERY_BLOCK -> SyrofenTechnology.BATTERY_BLOCK.get();
            case ENERGY_STORAGE -> SyrofenTechnology.ENERGY_STORAGE.get();
        };
    }

    private static StorageEntity storage(GameTestHelper h, BlockPos pos, StorageKind kind, Direction facing) {
        // Positions are reused across loop iterations. Setting air first removes the previous
        // storage and its block entity, so placing the same block again cannot be a no-op that
        // keeps old cells or charge.
        h.setBlock(pos, Blocks.AIR);
        h.setBlock(pos, block(kind).defaultBlockState().setValue(StorageBlock.FACING, facing));
        // The helper's coordinates are relative to the test structure, while getBlockEntity needs
        // world coordinates. The cast assumes every storage block creates a StorageEntity.
        return (StorageEntity) h.getLevel().getBlockEntity(h.absolutePos(pos));
    }

    private static MachineEntity machine(GameTestHelper h, BlockPos pos, Block block, int energy, Direction facing) {
        h.setBlock(pos, block.defaultBlockState().setValue(MachineBlock.FACING, facing));
        MachineEntity machine = (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(pos));
        // Energy is seeded by saving the full tag, overwriting its "Energy" key and loading it
        // back. Everything else the entity saved stays as placed.
        CompoundTag tag = machine.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putInt("Energy", energy);
        machine.loadWithComponents(tag, h.getLevel().registryAccess());
        return machine;
    }

    // Advances the game time so the next send counts as a new tick
    private static void next(GameTestHelper h) {
        ServerLevel l = h.getLevel();
        l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 1);
    }

    /**
     * Most tests use this wrapper. Calling EnergyNetwork.send twice without next keeps both sends
     * inside one tick.
     */
    private static void send(GameTestHelper h, EnergyDevice source) {
        next(h);
        EnergyNetwork.send(h.getLevel(), source);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void fiveCellsCapacityAndSafeRemoval(GameTestHelper h) {
        BlockPos pos = new BlockPos(2, 1, 2);
        // The same position is reused for every kind. The storage helper clears it first, so each
        // kind starts with no cells.
        for (StorageKind kind : StorageKind.values()) {
            StorageEntity storage = storage(h, pos, kind, Direction.EAST);
            h.assertTrue(storage.capacity() == 0 && storage.energyRoom() == 0
                    && storage.storedEnergy() == 0, "Empty enclosure stored energy");
            // With no cells, capacity is zero, so input is discarded rather than held in a hidden
            // buffer.
            storage.receivePower(500);
            h.assertTrue(storage.storedEnergy() == 0, "Phantom buffer exists");
            for (int i = 0; i < 5; i++) {
                storage.setItem(i, new ItemStack(kind.cell()));
                // Each cell adds cellCapacity * 2 to capacity, so after the third cell capacity is
                // 3 * cellCapacity * 2, and after five it is cellCapacity * 10.
                h.assertTrue(storage.capacity() == (i + 1) * kind.cellCapacity * 2, "Wrong modular capacity");
            }
            // An oversized input is clamped to capacity, leaving zero room.
            storage.receivePower(Integer.MAX_VALUE);
            h.assertTrue(storage.storedEnergy() == kind.cellCapacity * 10 && storage.energyRoom() == 0,
                    "Full capacity/clamp incorrect");
            // Slot 2's cell leaves with its share of a full store: it carries cellCapacity * 2,
            // and both capacity and stored energy drop to cellCapacity * 8.
            ItemStack removed = storage.removeItem(2, 1);
            h.assertTrue(EnergyCellItem.charge(removed) == kind.cellCapacity * 2
                            && storage.capacity() == kind.cellCapacity * 8
                            && storage.storedEnergy() == kind.cellCapacity * 8,
                    "Removing charged element lost or duplicated charge");
            // Reinserting the charged cell restores the full cellCapacity * 10, which the
            // discharge check below depends on.
            storage.setItem(2, removed);
            storage.spendPower(101);
            h.assertTrue(storage.storedEnergy() == kind.cellCapacity * 10 - 101,
                    "Half-EU discharge accounting incorrect");
            storage.spendPower(Integer.MAX_VALUE);
            h.assertTrue(storage.storedEnergy() == 0, "Discharge underflow");
            // Picks a cell belonging to another kind: BATTERY_BLOCK's cell for the battery box,
            // BATTERY_BOX's cell for the other two kinds.
            StorageKind wrong = kind == StorageKind.BATTERY_BOX ? StorageKind.BATTERY_BLOCK : StorageKind.BATTERY_BOX;
            h.assertTrue(!storage.canPlaceItem(0, new ItemStack(wrong.cell())), "Wrong cell accepted");
        }
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void persistenceAndFullPrecisionMenu(GameTestHelper h) {
        StorageEntity storage = storage(h, new BlockPos(2, 1, 2), StorageKind.ENERGY_STORAGE, Direction.EAST);
        for (int i = 0; i < 5; i++) storage.setItem(i, new ItemStack(storage.kind().cell()));
        // Five cells give a capacity of 20_000_000, so this leaves the store one unit below full.
        storage.receivePower(19_999_999);
        // One cycle of the top face makes its mode 1, and toggle disables the energy flag. Both
        // are checked after the reload.
        storage.cycleSide(Direction.UP);
        storage.toggle();
        CompoundTag tag = storage.saveWithoutMetadata(h.getLevel().registryAccess());
        // Slots are emptied before loading, so the assertion proves that cells and charge come
        // back from the tag.
        storage.clearContent();
        storage.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(storage.storedEnergy() == 19_999_999 && storage.capacity() == 20_000_000
                        && !storage.energyEnabled() && storage.sideMode(Direction.UP) == 1,
                "Charge/slots/settings not persisted");
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // The buffer carries what the client-side menu constructor reads: the block position, then
        // the kind ordinal.
        buffer.writeBlockPos(storage.getBlockPos());
        buffer.writeByte(storage.kind().ordinal());
        StorageMenu client = new StorageMenu(0, player.getInventory(), buffer);
        buffer.release();
        // Data slots are synced as shorts
        for (int i = 0; i < 36; i++) client.setData(i, (short) storage.data.get(i));
        h.assertTrue(client.value(0) == 19_999_999 && client.value(1) == 20_000_000 && client.value(10) == 3_999_999,
                "HV/menu values truncated to 16 bits");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void chargeDischargePortsAndNoIdleDrain(GameTestHelper h) {
        // Layout along x: generator, cable, storage facing east, cable, furnace. The storage
        // therefore sits between two separate cable runs.
        MachineEntity source = machine(h, new BlockPos(1, 1, 2), SyrofenTechnology.GENERATOR.get(), 1000, Direction.NORTH);
        h.setBlock(new BlockPos(2, 1, 2), SyrofenTechnology.CABLE.get());
        StorageEntity storage = storage(h, new BlockPos(3, 1, 2), StorageKind.BATTERY_BOX, Direction.EAST);
        storage.setItem(0, new ItemStack(storage.kind().cell()));
        h.setBlock(new BlockPos(4, 1, 2), SyrofenTechnology.CABLE.get());
        MachineEntity receiver = machine(h, new BlockPos(5, 1, 2), SyrofenTechnology.FURNACE.get(), 0, Direction.NORTH);
        send(h, source);
        // 32 units leave the generator (1000 to 968) and 31 arrive, one lost on the cable. The
        // furnace stays at 0, so input is not passed straight through to the output side.
        h.assertTrue(storage.storedEnergy() == 31 && receiver.storedEnergy() == 0
                        && source.storedEnergy() == 968, "Storage bridged ports or input losses wrong");
        send(h, storage);
        // The storage sends its 31 and the furnace receives 30, so only the cable loss applies.
        h.assertTrue(storage.storedEnergy() == 0 && receiver.storedEnergy() == 30,
                "Storage incorrectly applied transformer losses");
        storage.receivePower(1000);
        // The furnace is filled to the brim before the send, so any drop in storage charge would
        // be energy lost with nowhere to go.
        receiver.receivePower(receiver.energyRoom()); int before = storage.storedEnergy();
        send(h, storage);
        h.assertTrue(storage.storedEnergy() == before, "Full receiver caused idle drain");
        // After the east face is cycled, the furnace has room again, yet the charge must stay
        // unchanged.
        storage.cycleSide(Direction.EAST); receiver.spendPower(1000); send(h, storage);
        h.assertTrue(storage.storedEnergy() == before, "Disabled output sent power");
        // The toggle disables the storage, so a send from the generator must leave its charge
        // unchanged.
        storage.toggle(); send(h, source);
        h.assertTrue(storage.storedEnergy() == before, "Disabled storage charged");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void combinedInputLimitAndTierProtection(GameTestHelper h) {
        MachineEntity a = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.GEOTHERMAL.get(), 1000, Direction.NORTH);
        MachineEntity b = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.GEOTHERMAL.get(), 1000, Direction.NORTH);
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        StorageEntity storage = storage(h, new BlockPos(2, 1, 2), StorageKind.BATTERY_BOX, Direction.SOUTH);
        storage.setItem(0, new ItemStack(storage.kind().cell()));
        // Both geothermals send within one tick. The asserted result is 64 stored, 64 drawn from a
        // (1000 to 936) and only 4 from b, so the second sender is limited by what the first
        // already delivered.
        next(h); EnergyNetwork.send(h.getLevel(), a); EnergyNetwork.send(h.getLevel(), b);
        h.assertTrue(storage.storedEnergy() == 64 && a.storedEnergy() == 936 && b.storedEnergy() == 996,
                "Shared LV input exceeded 32 EU/t or wrong losses");
        h.setBlock(new BlockPos(3, 1, 1), Blocks.AIR);
        // The second geothermal is removed and the first position becomes an MV transformer facing
        // the cable. Its send must move nothing and leave the storage with status 17.
        a = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.TRANSFORMER_MV.get(), 1000, Direction.EAST);
        int before = storage.storedEnergy(); send(h, a);
        h.assertTrue(a.storedEnergy() == 1000 && storage.storedEnergy() == before
                        && storage.status() == 17, "MV charged LV storage without protection");
        // No next call here, so the storage's own send happens in the same tick and must not
        // replace the status left by the input check.
        EnergyNetwork.send(h.getLevel(), storage);
        h.assertTrue(storage.status() == 17,
                "Healthy output hid an input fault in the same tick");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void menuShiftTransferAndValidation(GameTestHelper h) {
        StorageEntity storage = storage(h, new BlockPos(2, 1, 2), StorageKind.BATTERY_BLOCK, Direction.EAST);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // The player stands at the block centre so the menu buttons are accepted. Moving 100
        // blocks away later makes clickMenuButton return false.
        BlockPos pos = storage.getBlockPos(); player.setPos(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
        ItemStack cell = new ItemStack(storage.kind().cell()); EnergyCellItem.charge(cell, 333_333);
        player.getInventory().setItem(8, cell);
        StorageMenu menu = new StorageMenu(0, player.getInventory(), storage);
        // Menu slot 40 holds the hotbar slot 8 cell set above. Shift-moving it must fill storage
        // slot 0 and keep its 333_333 charge.
        h.assertTrue(!menu.quickMoveStack(player, 40).isEmpty()
                        && EnergyCellItem.charge(storage.getItem(0)) == 333_333
                        && player.getInventory().getItem(8).isEmpty(),
                "Last hotbar slot failed shift insertion or charge changed");
        h.assertTrue(!menu.quickMoveStack(player, 0).isEmpty() && storage.isEmpty()
                        && EnergyCellItem.charge(player.getInventory().getItem(8)) == 333_333,
                "Shift extraction lost charge");
        // ACCUMULATOR is the battery box cell, as the drop test shows, so a BATTERY_BLOCK slot
        // must refuse it. Slots also hold one item at most.
        h.assertTrue(!menu.slots.get(0).mayPlace(new ItemStack(SyrofenTechnology.ACCUMULATOR.get()))
                        && menu.slots.get(0).getMaxStackSize() == 1, "Wrong cell or stacking allowed");
        // Button id 1 + ordinal cycles that face, so UP (ordinal 1) is id 2. An id outside the
        // known range, such as 99, returns false.
        h.assertTrue(menu.clickMenuButton(player, 1 + Direction.UP.ordinal())
                        && storage.sideMode(Direction.UP) == 1 && !menu.clickMenuButton(player, 99),
                "Side button validation failed");
        player.setPos(pos.getX() + 100, pos.getY(), pos.getZ());
        h.assertTrue(!menu.clickMenuButton(player, 0), "Remote player toggled storage");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void breakDropsChargedCellsOnce(GameTestHelper h) {
        BlockPos pos = new BlockPos(2, 1, 2); StorageEntity storage = storage(h, pos, StorageKind.BATTERY_BOX, Direction.EAST);
        for (int i = 0; i < 5; i++) { ItemStack cell = new ItemStack(storage.kind().cell());
            // The charges are 123 to 127, summing to 625, so lost or duplicated drops change the
            // total.
            EnergyCellItem.charge(cell, 123 + i); storage.setItem(i, cell); }
        h.getLevel().destroyBlock(h.absolutePos(pos), true);
        List<ItemEntity> dropped = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(h.absolutePos(pos)).inflate(1)); int count = 0, charge = 0;
        for (ItemEntity entity : dropped) if (entity.getItem().is(SyrofenTechnology.ACCUMULATOR.get())) {
            count += entity.getItem().getCount(); charge += EnergyCellItem.charge(entity.getItem()); }
        h.assertTrue(count == 5 && charge == 625, "Block break lost or duplicated charged elements");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void storageLoopTripsAndRecovers(GameTestHelper h) {
        StorageEntity storage = storage(h, new BlockPos(2, 1, 2), StorageKind.BATTERY_BOX, Direction.EAST);
        storage.setItem(0, new ItemStack(storage.kind().cell())); storage.receivePower(1000);
        // The cables form a ring: from the west face at x 1, across row z 1, down to the east face
        // at x 3, which also touches the furnace. The storage's output therefore reaches its own
        // input.
        for (int x = 1; x <= 3; x++) h.setBlock(new BlockPos(x, 1, 1), SyrofenTechnology.CABLE.get());
        h.setBlock(new BlockPos(1, 1, 2), SyrofenTechnology.CABLE.get());
        h.setBlock(new BlockPos(3, 1, 2), SyrofenTechnology.CABLE.get());
        MachineEntity target = machine(h, new BlockPos(4, 1, 2), SyrofenTechnology.FURNACE.get(), 0, Direction.NORTH);
        send(h, storage);
        // With the loop present, status must be 23 and no energy may move.
        h.assertTrue(storage.status() == 23 && storage.storedEnergy() == 1000
                        && target.storedEnergy() == 0, "Connected input/output loop drained storage");
        // Removing the middle ring cable breaks the loop. The storage then sends 64 (1000 to 936)
        // and the furnace gets 63 after one unit of cable loss.
        h.setBlock(new BlockPos(2, 1, 1), Blocks.AIR); send(h, storage);
        h.assertTrue(storage.storedEnergy() == 936 && target.storedEnergy() == 63,
                "Repaired output network did not recover");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void mvHvOutputRatingsAndTransformerCharging(GameTestHelper h) {
        // The MV kind uses aluminium cable and MV transformers; the other kind uses silver cable
        // and HV ones.
        for (StorageKind kind : new StorageKind[]{StorageKind.BATTERY_BLOCK, StorageKind.ENERGY_STORAGE}) {
            StorageEntity storage = storage(h, new BlockPos(1, 1, 2), kind, Direction.EAST);
            storage.setItem(0, new ItemStack(kind.cell())); storage.receivePower(10_000);
            h.setBlock(new BlockPos(2, 1, 2), kind.tier == EnergyTier.MV
                    ? SyrofenTechnology.ALUMINIUM_CABLE.get() : SyrofenTechnology.SILVER_CABLE.get());
            MachineEntity transformer = machine(h, new BlockPos(3, 1, 2), kind.tier == EnergyTier.MV
                    ? SyrofenTechnology.TRANSFORMER_MV.get() : SyrofenTechnology.TRANSFORMER_HV.get(), 0, Direction.EAST);
            transformer.switchTransformer(); send(h, storage);
            // A storage's output per send is twice its tier's euPerTick. The cable loss expected
            // on this short run is 2 for MV and 1 otherwise.
            int limit = kind.tier.euPerTick * 2, loss = kind.tier == EnergyTier.MV ? 2 : 1;
            h.assertTrue(storage.storedEnergy() == 10_000 - limit && transformer.storedEnergy() == limit - loss,
                    "Storage tier output rating or cable losses wrong");
            // The output-side cable is removed, so the upstream transformer added to the west can
            // only feed the storage.
            h.setBlock(new BlockPos(2, 1, 2), Blocks.AIR);
            h.setBlock(new BlockPos(0, 1, 2), kind.tier == EnergyTier.MV
                    ? SyrofenTechnology.ALUMINIUM_CABLE.get() : SyrofenTechnology.SILVER_CABLE.get());
            MachineEntity upstream = machine(h, new BlockPos(-1, 1, 2), kind.tier == EnergyTier.MV
                    ? SyrofenTechnology.TRANSFORMER_MV.get() : SyrofenTechnology.TRANSFORMER_HV.get(),
                    10_000, Direction.EAST);
            int before = storage.storedEnergy(); send(h, upstream);
            // Charging from a same-tier transformer must add energy, but no more than the same
            // per-tick limit.
            h.assertTrue(storage.storedEnergy() > before && storage.storedEnergy() - before <= limit,
                    "Transformer could not charge matching tier storage");
        }
        h.succeed();
    }
}

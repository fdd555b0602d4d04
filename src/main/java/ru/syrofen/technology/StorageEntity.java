/*
 * Keeps energy in up to five cell items and presents them to the energy network as one battery.
 * Capacity and charge are summed from the valid cells each time they are asked for. receivePower
 * and spendPower spread an amount over the cells in slot order. Each face has a mode (none, input,
 * output) that gates acceptsPowerFrom and sendsPowerTo. The server tick rolls the flow counters,
 * calls EnergyNetwork.send and updates the block's FILL property, while the ContainerData view
 * splits each value into 16-bit halves for the menu.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Энергетический накопитель: в сети работает как один большой аккумулятор. */
public final class StorageEntity extends BlockEntity implements EnergyDevice, ManagedDevice, Container, MenuProvider {
    /**
     * Returned by reference, so callers edit the live tag; saving and loading work on copies.
     */
    private CompoundTag managementConfig = new CompoundTag();

    @Override public CompoundTag managementConfig() { return managementConfig; }

    /**
     * Five slots, each counted only while it holds exactly one cell of this kind's type.
     */
    private final NonNullList<ItemStack> cells = NonNullList.withSize(5, ItemStack.EMPTY);
    /** Side modes indexed by {@link Direction#ordinal()}: 0=none, 1=input, 2=output. */
    private final int[] sides = new int[6];
    private boolean enabled = true;
    private int fault;
    /**
     * Long.MIN_VALUE never matches a real game time, so the first fault report after creation or
     * loading always overwrites.
     */
    private long faultTick = Long.MIN_VALUE;
    /**
     * The sentinel makes the first flow() call treat the counters as stale and zero lastIn and
     * lastOut.
     */
    private long flowTick = Long.MIN_VALUE;
    /**
     * tickIn and tickOut add up transfers in the current tick; lastIn and lastOut hold the
     * previous tick's totals for the menu.
     */
    private int tickIn;
    private int tickOut;
    private int lastIn;
    private int lastOut;

    public StorageEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.STORAGE_ENTITY.get(), pos, state);
        // The front face outputs, the back accepts, and the other four faces stay at 0.
        Direction front = state.getValue(StorageBlock.FACING);
        sides[front.ordinal()] = 2;           // лицевая — выдача
        sides[front.getOpposite().ordinal()] = 1; // тыльная — приём
    }

    public StorageKind kind() {
        // Assumes the state's block is a StorageBlock; any other block makes this cast throw.
        return ((StorageBlock) getBlockState().getBlock()).kind;
    }

    /** Суммарная ёмкость накопителя: 2 × capacity батареи на каждый вставленный аккумулятор. */
    public int capacity() {
        int total = 0;
        // Each valid cell adds cellCapacity × 2, so three cells with cellCapacity 10000 give
        // 60000.
        for (ItemStack cell : cells) if (validCell(cell)) total += kind().cellCapacity * 2;
        return total;
    }

    /** Слот принимает ровно одну накопительную ячейку данного уровня. */
    private boolean validCell(ItemStack stack) {
        // A stack of two cells fails this check and is ignored by capacity, charge and transfers.
        return stack.getCount() == 1 && stack.is(kind().cell());
    }

    @Override public boolean energyEnabled() { return enabled; }

    @Override public EnergyTier inputTier() { return kind().tier; }

    @Override public EnergyTier outputTier() { return kind().tier; }

    @Override
    public boolean acceptsPowerFrom(Direction face) {
        return enabled && sides[face.ordinal()] == 1;
    }

    @Override
    public boolean sendsPowerTo(Direction face) {
        return enabled && sides[face.ordinal()] == 2;
    }

    /** 0=none, 1=input, 2=output. */
    public int sideMode(Direction face) {
        return sides[face.ordinal()];
    }

    public void cycleSide(Direction face) {
        // Cycles 0 → 1 → 2 → 0. It clears the fault so the new layout starts without an old error,
        // and setChanged persists the modes.
        sides[face.ordinal()] = (sides[face.ordinal()] + 1) % 3;
        fault = 0;
        setChanged();
    }

    public void toggle() {
        enabled = !enabled;
        fault = 0;
        setChanged();
    }

    @Override
    public int storedEnergy() {
        int total = 0;
        for (ItemStack cell : cells) if (validCell(cell)) total += EnergyCellItem.charge(cell);
        return total;
    }

    @Override
    public int energyRoom() {
        return capacity() - storedEnergy();
    }

    /** Принимает до 2A/тик. */
    @Override
    public int powerReceiveLimit() {
        // The same 2 × euPerTick limit also caps output through powerBudget.
        return kind().tier.euPerTick * 2;
    }

    /** Отдаёт до 2A/тик, но не больше накопленного. */
    @Override
    public int powerBudget() {
        // With euPerTick 32 the limit is 64; if only 40 is stored, 40 is offered.
        return Math.min(storedEnergy(), powerReceiveLimit());
    }

    @Override
    public int offeredPower() {
        return enabled ? powerBudget() : 0;
    }

    private void flow() {
        // Without a level, time is 0, so all calls share one pseudo-tick.
        long now = level == null ? 0L : level.getGameTime();
        if (flowTick != now) {
            // Counters carry over only when the last activity was exactly one tick ago; a longer
            // gap means no flow last tick, so the totals reset to 0.
            if (flowTick == now - 1L) {
                lastIn = tickIn;
                lastOut = tickOut;
            } else {
                lastIn = 0;
                lastOut = 0;
            }
            tickIn = 0;
            tickOut = 0;
            flowTick = now;
        }
    }

    /** Разливает по ячейкам в порядке слотов. */
    @Override
    public void receivePower(int amount) {
        // Negative requests become 0, and anything beyond free room is cut off.
        int remaining = Math.clamp(amount, 0, energyRoom());
        int accepted = remaining;
        for (ItemStack cell : cells) {
            if (!validCell(cell) || remaining <= 0) continue;
            int charge = EnergyCellItem.charge(cell);
            // Each cell is topped up before the next one is used: with 100 to place and rooms of
            // 30 and 500, the first cell gets 30 and the second 70.
            int added = Math.min(remaining, kind().cellCapacity * 2 - charge);
            EnergyCellItem.charge(cell, charge + added);
            remaining -= added;
        }
        // The clamped total is logged after flow() so it counts toward the current tick.
        if (accepted > 0) {
            flow();
            tickIn += accepted;
            setChanged();
        }
    }

    @Override
    public void spendPower(int amount) {
        // Never takes more than is stored; earlier slots drain first.
        int remaining = Math.clamp(amount, 0, storedEnergy());
        int spent = remaining;
        for (ItemStack cell : cells) {
            if (!validCell(cell) || remaining <= 0) continue;
            int charge = EnergyCellItem.charge(cell);
            int taken = Math.min(remaining, charge);
            EnergyCellItem.charge(cell, charge - taken);
            remaining -= taken;
        }
        if (spent > 0) {
            flow();
            tickOut += spent;
            setChanged();
        }
    }

    @Override
    public void setNetworkFault(int fault) {
        long now = level == null ? 0L : level.getGameTime();
        // Within one tick a 0 report cannot clear a nonzero fault set earlier in that tick; on a
        // new tick any value, including 0, replaces it.
        if (faultTick != now || fault != 0) this.fault = fault;
        faultTick = now;
    }

    /** Код состояния для интерфейса: выключен, сбой сети, нет ячеек, пусто или норма. */
    public int status() {
        // Priority runs disabled (6), then the network fault code, then no cells (24), then empty
        // (3), and otherwise 25.
        return !enabled ? 6 : fault != 0 ? fault : capacity() == 0 ? 24 : storedEnergy() == 0 ? 3 : 25;
    }

    public static void tick(ServerLevel level, BlockPos pos, BlockState state, StorageEntity storage) {
        // Calling flow() every tick lets lastIn and lastOut fall to 0 once a tick passes with no
        // transfers.
        storage.flow();
        EnergyNetwork.send(level, storage);

        // Rounds stored × 5 / capacity up, computed in long to avoid overflow: with capacity
        // 60000, a stored value of 1 gives 1, 30000 gives 3 and 60000 gives 5.
        int fill = storage.capacity() == 0
                ? 0
                : (int) Math.min(5L, (storage.storedEnergy() * 5L + storage.capacity() - 1L) / storage.capacity());
        BlockState current = storage.getBlockState();
        if (current.getValue(StorageBlock.FILL) != fill) {
            // Writes only on change and only notifies clients, so an unchanged level causes no
            // block updates.
            level.setBlock(pos, current.setValue(StorageBlock.FILL, fill), Block.UPDATE_CLIENTS);
        }
    }

    public final ContainerData data = new ContainerData() {
        // 18 raw values, each split into two 16-bit halves.
        @Override public int getCount() { return 36; }

        @Override
        public int get(int index) {
            int value = raw(index / 2);
            // An even index gives the low half and an odd index the high half: 70000 becomes 4464
            // and 1, and the menu rebuilds it as 4464 + 1 × 65536.
            return index % 2 == 0 ? value & 0xFFFF : value >>> 16;
        }

        // Writes from the menu side are ignored; every value comes from the entity.
        @Override public void set(int index, int value) { }

        /** 0=хранится, 1=ёмкость, 2=приём, 3=выдача, 4=enabled, 5=status, 6..10 заряд ячеек, 11..16 режимы сторон, 17=тип. */
        private int raw(int index) {
            return switch (index) {
                case 0 -> storedEnergy();
                case 1 -> capacity();
                case 2 -> lastIn;
                case 3 -> lastOut;
                case 4 -> enabled ? 1 : 0;
                case 5 -> status();
                // Indices 6–10 read slots 0–4 without the validity check, 11–16 follow Direction
                // ordinal order, and 17 is the kind's ordinal.
                default -> index < 11
                        ? EnergyCellItem.charge(cells.get(index - 6))
                        : index < 17 ? sides[index - 11] : kind().ordinal();
            };
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new StorageMenu(id, inventory, this);
    }

    @Override public int getContainerSize() { return cells.size(); }
    @Override public boolean isEmpty() { return cells.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return cells.get(slot); }
    /**
     * Limits every slot to one item, which together with validCell keeps one cell per slot.
     */
    @Override public int getMaxStackSize() { return 1; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Empty stacks are allowed so a slot can be cleared; any non-empty stack must pass
        // validCell.
        if (!stack.isEmpty() && !validCell(stack)) {
            throw new IllegalArgumentException("Wrong storage cell");
        }
        cells.set(slot, stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(cells, slot, amount);
        // Only marks the entity dirty when something was actually removed.
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(cells, slot);
        setChanged();
        return result;
    }

    @Override
    public void clearContent() {
        cells.clear();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Checks only the item type; the stack size of 1 keeps the count valid.
        return slot >= 0 && slot < cells.size() && stack.is(kind().cell());
    }

    @Override
    public boolean stillValid(Player player) {
        // The entity must still be the one at its position, and the player must be within 8 blocks
        // (64 squared) of the block's centre.
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    /** Рассыпает вставленные ячейки и очищает слоты. */
    public void dropContents() {
        Containers.dropContents(level, worldPosition, this);
        // Clearing afterwards leaves no cells behind once they have been dropped.
        clearContent();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A copy is written so later edits to the live config cannot change the saved tag.
        tag.put("Management", managementConfig.copy());
        ContainerHelper.saveAllItems(tag, cells, registries);
        tag.putIntArray("Sides", sides);
        tag.putBoolean("Enabled", enabled);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        managementConfig = tag.getCompound("Management").copy();
        // Slots are emptied first because loadAllItems fills only the slots present in the tag.
        cells.clear();
        ContainerHelper.loadAllItems(tag, cells, registries);
        for (int i = 0; i < cells.size(); i++) {
            if (!cells.get(i).isEmpty()) {
                // чужие предметы убираются, ячейки приводятся к одной штуке
                if (!cells.get(i).is(kind().cell())) cells.set(i, ItemStack.EMPTY);
                else {
                    cells.get(i).setCount(1);
                    EnergyCellItem.charge(cells.get(i), EnergyCellItem.charge(cells.get(i)));
                }
            }
        }
        int[] saved = tag.getIntArray("Sides");
        // A missing or wrongly sized array keeps the constructor's default modes; saved values are
        // clamped to 0–2.
        if (saved.length == 6) {
            for (int i = 0; i < 6; i++) sides[i] = Math.clamp(saved[i], 0, 2);
        }
        // Saves without the key load as enabled.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        // Fault and flow state are not saved, so they are reset to their initial sentinels after a
        // load.
        fault = 0;
        faultTick = Long.MIN_VALUE;
        lastIn = lastOut = tickIn = tickOut = 0;
        flowTick = Long.MIN_VALUE;
    }
}

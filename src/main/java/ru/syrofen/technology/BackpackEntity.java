/*
 * Keeps a six-slot block container in which slots 0 to 4 hold accumulator cells whose charges are
 * pooled as the pack's energy, and slot 5 holds a cable spool whose length sets how far a player
 * may stand and still count as in range. A pack can be bound to one drill UUID with its owner's
 * UUID, switched on or off, and drained through consume. Mutating methods call changed, which
 * marks the entity dirty and, on a server, sends a block update so clients receive the full update
 * tag. The server tick maps the energy ratio onto the block's FILL property, and data exposes the
 * pack's numbers to an open menu.
 */
package ru.syrofen.technology;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class BackpackEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * setItem and loadAdditional keep every non-empty slot at a single item of the kind
     * canPlaceItem allows for that slot.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
    /**
     * A fresh random id is made on construction and replaced by the saved PackId on load, so a
     * placed pack keeps the same identity across saves.
     */
    private UUID identity = UUID.randomUUID();
    private UUID drill;
    private UUID owner;
    private boolean enabled = true;

    public BackpackEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.BACKPACK_ENTITY.get(), pos, state);
    }

    public UUID identity() {
        return identity;
    }

    /**
     * Only a spool in slot 5 counts, so an empty or foreign slot gives 0, which makes inRange
     * false.
     */
    public int length() {
        return this.items.get(5).getItem() instanceof CableSpoolItem spool ? spool.length : 0;
    }

    /**
     * Only accumulator slots are summed; for example, cells charged to 10000 and 25000 give 35000.
     */
    public int energy() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            if (this.items.get(i).is(SyrofenTechnology.ACCUMULATOR.get())) {
                total += EnergyCellItem.charge(this.items.get(i));
            }
        }
        return total;
    }

    /**
     * Each accumulator adds a fixed 40000 whatever its charge, so five cells give 200000.
     */
    public int capacity() {
        int total = 0;
        for (int i = 0; i < 5; i++) {
            if (this.items.get(i).is(SyrofenTechnology.ACCUMULATOR.get())) {
                total += 40000;
            }
        }
        return total;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public boolean connected() {
        return this.drill != null;
    }

    /**
     * A null drill never matches, so an unbound pack is never bound to anyone.
     */
    public boolean boundTo(UUID drill, UUID player) {
        return drill != null && drill.equals(this.drill) && player.equals(this.owner);
    }

    /**
     * An unbound pack accepts any pair; a bound one accepts only a rebind by the same drill and
     * owner, and otherwise returns false and keeps its old binding.
     */
    public boolean bind(UUID drill, UUID player) {
        if (this.drill != null && !this.boundTo(drill, player)) {
            return false;
        }
        this.drill = drill;
        this.owner = player;
        this.changed();
        return true;
    }

    public void disconnect() {
        this.drill = null;
        this.owner = null;
        this.changed();
    }

    public void toggle() {
        this.enabled = !this.enabled;
        this.changed();
    }

    public boolean inRange(Player player) {
        // Squared distance to the block centre is compared with the squared length plus a tiny
        // margin, so with a 16-block spool a player exactly 16 blocks away still counts.
        return this.length() > 0 && player.position().distanceToSqr(Vec3.atCenterOf(this.worldPosition)) <= (double) this.length() * this.length() + 1.0E-7D;
    }

    /**
     * All or nothing: nothing is drained unless the pack is enabled and the pooled energy covers
     * the whole amount.
     */
    public boolean consume(int amount) {
        if (amount <= 0 || !this.enabled || this.energy() < amount) {
            return false;
        }

        int remaining = amount;
        // Drains cells in slot order; with charges 300 and 1000 and an amount of 500, slot 0 drops
        // to 0 and slot 1 to 800.
        for (int i = 0; i < 5 && remaining > 0; i++) {
            ItemStack cell = this.items.get(i);
            int charge = EnergyCellItem.charge(cell);
            int taken = Math.min(charge, remaining);
            if (taken > 0) {
                EnergyCellItem.charge(cell, charge - taken);
                remaining -= taken;
            }
        }

        this.changed();
        return true;
    }

    /**
     * The checks run in priority order, so a disabled pack reports its code even with no cells,
     * and the last branch is reached only when everything else is present and energy is above
     * zero.
     */
    public int status() {
        return !this.enabled ? 6
                : this.capacity() == 0 ? 24
                : this.length() == 0 ? 26
                : this.energy() == 0 ? 3
                : this.drill == null ? 27 : 28;
    }

    public void changed() {
        this.setChanged();
        // On a client only setChanged runs; the update is sent only from the server level.
        if (this.level instanceof ServerLevel) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public static void tick(ServerLevel level, BlockPos pos, BlockState state, BackpackEntity pack) {
        int capacity = pack.capacity();
        // Rounds up to a step from 0 to 5 using long arithmetic; energy 1 of 40000 gives (5 +
        // 39999) / 40000 = 1, so any charge shows one step, and no cells give 0.
        int fill = capacity == 0 ? 0 : (int) ((pack.energy() * 5L + capacity - 1L) / capacity);
        // Writing only on change avoids a block update on every tick.
        if (state.getValue(BackpackBlock.FILL) != fill) {
            level.setBlock(pos, state.setValue(BackpackBlock.FILL, fill), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The 22 ints carry 11 values as pairs: pairs 0 to 5 are energy, capacity, length, enabled,
     * status and connected, and pairs 6 to 10 are the charges of slots 0 to 4.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int getCount() {
            return 22;
        }

        @Override
        public int get(int i) {
            int value = switch (i / 2) {
                case 0 -> BackpackEntity.this.energy();
                case 1 -> BackpackEntity.this.capacity();
                case 2 -> BackpackEntity.this.length();
                case 3 -> BackpackEntity.this.enabled ? 1 : 0;
                case 4 -> BackpackEntity.this.status();
                case 5 -> BackpackEntity.this.connected() ? 1 : 0;
                // Pairs 6 to 10 map to item slots 0 to 4 through i / 2 - 6.
                default -> EnergyCellItem.charge(BackpackEntity.this.items.get(i / 2 - 6));
            };
            // Each value is synced as two 16-bit halves: low at even slots, high at odd slots.
            return i % 2 == 0 ? value & 0xFFFF : value >>> 16;
        }

        // Writes are ignored, so the values come only from the entity's state.
        @Override
        public void set(int i, int value) {
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.lectoriatechnology.accumulator_backpack");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new BackpackMenu(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return 6;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return this.items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.items.get(slot);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < 6
                && (slot == 5 ? stack.getItem() instanceof CableSpoolItem : stack.is(SyrofenTechnology.ACCUMULATOR.get()));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Empty stacks are always accepted so slots can be cleared; a non-empty stack must suit
        // the slot and be exactly one item, or the call throws instead of storing it.
        if (!stack.isEmpty() && (!this.canPlaceItem(slot, stack) || stack.getCount() != 1)) {
            throw new IllegalArgumentException("Wrong backpack item");
        }
        this.items.set(slot, stack);
        this.changed();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(this.items, slot, amount);
        // changed runs only when something was actually removed.
        if (!result.isEmpty()) {
            this.changed();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(this.items, slot);
        this.changed();
        return result;
    }

    @Override
    public void clearContent() {
        this.items.clear();
        this.changed();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays valid only while this same entity is still at its position and the player
        // is within 8 blocks (64 squared) of the block centre.
        return this.level != null && this.level.getBlockEntity(this.worldPosition) == this
                && player.distanceToSqr(this.worldPosition.getX() + 0.5D, this.worldPosition.getY() + 0.5D, this.worldPosition.getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Shared by the full save and the item component, so a dropped pack carries its cells, spool
     * and switch state but not its identity or binding.
     */
    private void saveInventory(CompoundTag tag, HolderLookup.Provider registries) {
        ContainerHelper.saveAllItems(tag, this.items, registries);
        tag.putBoolean("Enabled", this.enabled);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.saveInventory(tag, registries);
        tag.putUUID("PackId", this.identity);
        // The binding is written only as a complete pair.
        if (this.drill != null && this.owner != null) {
            tag.putUUID("DrillId", this.drill);
            tag.putUUID("Owner", this.owner);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first matters because loadAllItems leaves slots missing from the tag untouched,
        // so stale items would otherwise survive a load.
        this.items.clear();
        ContainerHelper.loadAllItems(tag, this.items, registries);
        // Items that don't belong in their slot are dropped and the rest are clamped to a count of
        // one.
        for (int i = 0; i < 6; i++) {
            if (!this.items.get(i).isEmpty()) {
                if (!this.canPlaceItem(i, this.items.get(i))) {
                    this.items.set(i, ItemStack.EMPTY);
                } else {
                    this.items.get(i).setCount(1);
                }
            }
        }
        // A tag without Enabled loads as enabled.
        this.enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        this.identity = tag.hasUUID("PackId") ? tag.getUUID("PackId") : UUID.randomUUID();
        this.drill = tag.hasUUID("DrillId") ? tag.getUUID("DrillId") : null;
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A drill id without an owner is discarded, so connected never reports a half binding.
        if (this.owner == null) {
            this.drill = null;
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "lectoriatechnology:accumulator_backpack");
        // Uses the level's registries, so this needs the entity to be placed in a level.
        this.saveInventory(tag, this.level.registryAccess());
        components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same data as a save: items, switch state, identity and binding.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

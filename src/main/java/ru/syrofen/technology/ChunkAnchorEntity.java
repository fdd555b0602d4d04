/*
 * Block entity that keeps a square of chunks around itself force-loaded while it is enabled, has
 * no network fault, fits inside the world border and has enough HV energy. Each server tick runs
 * those checks in order; the first failure is recorded as status and all tickets are dropped,
 * otherwise the held ticket set is brought in line with region() through ChunkAnchorTickets and
 * one tick of power is spent. held mirrors the tickets this anchor owns, initialized marks whether
 * leftovers from before a reload have been cleared, and the menu reads state through the packed
 * data array. A one-slot container holds the expansion item that mode 2 requires.
 */
package ru.syrofen.technology;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ChunkAnchorEntity extends BlockEntity implements EnergyDevice, ManagedDevice, Container, MenuProvider, GeoBlockEntity {
    public static final int CAPACITY = 2_000_000;

    /**
     * Opaque tag kept for ManagedDevice and persisted under Management; nothing in this class
     * reads its contents.
     */
    private CompoundTag managementConfig = new CompoundTag();
    /**
     * Persisted id, regenerated only when a saved tag lacks one.
     */
    private UUID id = UUID.randomUUID();
    private int energy;
    /**
     * Radius in chunks, 0 to 2; the forced area is (2 * mode + 1) squared chunks.
     */
    private int mode;
    /**
     * Non-zero while the energy network reports a fault, as set through setNetworkFault.
     */
    private int fault;
    // 0 working, 1 disabled, 2 not enough energy, 3 network fault, 4 outside world border
    private int status;
    private boolean enabled = true;
    /**
     * False after a load until release, reconcile or adopt runs; while it is false the tick
     * releases tickets first.
     */
    private boolean initialized;
    private boolean working;
    private ItemStack upgrade = ItemStack.EMPTY;
    /**
     * Packed chunk positions this anchor currently forces.
     */
    private final Set<Long> held = new HashSet<>();
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public final ContainerData data = new ContainerData() {
        // 18 slots carry nine 32-bit values, two slots each; writes from the client are ignored.
        @Override public int getCount() { return 18; }
        @Override public void set(int index, int value) {}

        @Override
        public int get(int index) {
            var center = new ChunkPos(worldPosition);
            // index / 2 picks the value and index % 2 the half: energy 2,000,000 is sent as 33920
            // at index 0 and 30 at index 1, and 30 * 65536 + 33920 restores it.
            int value = switch (index / 2) {
                case 0 -> energy;
                case 1 -> mode;
                case 2 -> status;
                case 3 -> enabled ? 1 : 0;
                case 4 -> held.size();
                case 5 -> center.x;
                case 6 -> center.z;
                // Seconds of operation left at 20 ticks per second: 2,000,000 energy in mode 0 at
                // 32 per tick gives 2,000,000 / 640 = 3125.
                case 7 -> energy / (cost() * 20);
                case 8 -> expanded() ? 1 : 0;
                default -> 0;
            };
            // each value is sent as a low and a high 16-bit half
            return index % 2 == 0 ? value & 0xFFFF : value >>> 16;
        }
    };

    public ChunkAnchorEntity(BlockPos position, BlockState state) {
        super(SyrofenTechnology.CHUNK_ANCHOR_ENTITY.get(), position, state);
    }

    @Override public CompoundTag managementConfig() { return managementConfig; }

    public UUID anchorId() { return id; }
    public Direction front() { return getBlockState().getValue(ChunkAnchorBlock.FACING); }
    public int mode() { return mode; }
    public boolean expanded() { return upgrade.is(SyrofenTechnology.ANCHOR_EXPANSION.get()); }
    /**
     * Energy spent per tick for each mode; any other value throws, and mode is only assigned
     * through choose, which rejects values outside 0 to 2, and loadAdditional, which clamps.
     */
    public static int consumption(int mode) { return switch (mode) { case 0 -> 32; case 1 -> 256; case 2 -> 1024; default -> throw new IllegalArgumentException("mode"); }; }
    public int cost() { return consumption(mode); }

    public Set<Long> region() {
        var center = new ChunkPos(worldPosition); var result = new HashSet<Long>();
        // Mode 1 gives the 3 by 3 square around the anchor's chunk and mode 2 the 5 by 5 square;
        // the centre chunk is always included.
        for (int x = -mode; x <= mode; x++) for (int z = -mode; z <= mode; z++) result.add(ChunkPos.asLong(center.x + x, center.z + z));
        return result;
    }

    public boolean withinBorder() {
        if (level == null) return false;
        // Every chunk must have both its minimum and maximum corner, at the anchor's height,
        // inside the border; one failing chunk rejects the whole region.
        for (long packed : region()) {
            var chunk = new ChunkPos(packed);
            if (!level.getWorldBorder().isWithinBounds(new BlockPos(chunk.getMinBlockX(), worldPosition.getY(), chunk.getMinBlockZ()))
                    || !level.getWorldBorder().isWithinBounds(new BlockPos(chunk.getMaxBlockX(), worldPosition.getY(), chunk.getMaxBlockZ()))) return false;
        }
        return true;
    }

    /**
     * Starting needs 20 ticks' worth of energy for the chosen mode, and mode 2 also needs the
     * expansion item.
     */
    public boolean canStart() { return enabled && energy >= cost() * 20 && (mode < 2 || expanded()) && withinBorder(); }
    public int ticketCount() { return held.size(); }

    public void adopt(Set<Long> chunks) {
        // Replaces the held set wholesale without touching any tickets; working follows whether
        // any chunks were given.
        held.clear(); held.addAll(chunks); initialized = true; working = !held.isEmpty();
    }

    public void release() {
        if (level instanceof ServerLevel serverLevel) ChunkAnchorTickets.release(serverLevel, this);
        // initialized is set so the next tick does not release again.
        held.clear(); working = false; initialized = true;
    }

    private void deactivate(int cause) {
        // Skips the release call when nothing is held, so repeated failing ticks do no ticket
        // work.
        if (working || !held.isEmpty()) release();
        status = cause; show(false);
    }

    private void show(boolean active) {
        // Does nothing on the client, after removal, or when the block here is no longer an
        // anchor, since reading ACTIVE from another block would fail.
        if (level == null || level.isClientSide || isRemoved()
                || !level.getBlockState(worldPosition).is(SyrofenTechnology.CHUNK_ANCHOR.get())) return;
        var state = level.getBlockState(worldPosition);
        // The block is rewritten only when ACTIVE actually changes, avoiding a block update and
        // client sync on every tick.
        if (state.getValue(ChunkAnchorBlock.ACTIVE) != active)
            level.setBlock(worldPosition, state.setValue(ChunkAnchorBlock.ACTIVE, active), Block.UPDATE_ALL);
    }

    private void reconcile() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        var wanted = region(); long center = new ChunkPos(worldPosition).toLong();
        if (!held.contains(center)) { ChunkAnchorTickets.force(serverLevel, this, center, true); held.add(center); }
        for (long packed : wanted) if (!held.contains(packed)) { ChunkAnchorTickets.force(serverLevel, this, packed, true); held.add(packed); }
        // Iterates over a copy because held is modified in the loop; shrinking from mode 1 to mode
        // 0 unforces the eight outer chunks here.
        for (long packed : new HashSet<>(held)) if (!wanted.contains(packed)) { ChunkAnchorTickets.force(serverLevel, this, packed, false); held.remove(packed); }
        initialized = true;
    }

    public boolean choose(int value) {
        // Rejects modes outside 0 to 2 and mode 2 without the expansion; choosing the current mode
        // is accepted without changes.
        if (value < 0 || value > 2 || value == 2 && !expanded()) return false;
        if (mode != value) {
            mode = value;
            // A running anchor that can afford the new mode swaps tickets in place; otherwise it
            // stops and sets status 2 if enabled or 1 if not, and the next tick decides whether to
            // start again.
            if (working && fault == 0 && canStart()) { reconcile(); status = 0; }
            else { release(); status = enabled ? 2 : 1; show(false); }
            setChanged();
        }
        return true;
    }

    /**
     * Re-enabling only flips the flag; the next tick restarts the anchor if its checks pass.
     */
    public void toggle() { enabled = !enabled; if (!enabled) { release(); status = 1; show(false); } setChanged(); }

    private void changedUpgrade() {
        // Taking the expansion out while in mode 2 steps down to mode 1.
        if (mode == 2 && !expanded()) choose(1);
        setChanged();
    }

    public static void tick(ServerLevel serverLevel, BlockPos position, BlockState state, ChunkAnchorEntity anchor) {
        // After a load, the first tick drops any tickets still registered for this anchor before
        // reconcile claims them again.
        if (!anchor.initialized) anchor.release();
        // The consumer is rechecked once every 20 game ticks, or on every tick while a fault is
        // set.
        if (serverLevel.getGameTime() % 20 == 0 || anchor.fault != 0) EnergyNetwork.recheckConsumer(serverLevel, anchor);
        if (anchor.mode == 2 && !anchor.expanded()) anchor.changedUpgrade();
        // Checks run in this order, so status shows the first failure: disabled 1, fault 3, border
        // 4, energy 2.
        if (!anchor.enabled) { anchor.deactivate(1); return; }
        if (anchor.fault != 0) { anchor.deactivate(3); return; }
        if (!anchor.withinBorder()) { anchor.deactivate(4); return; }
        // A running anchor needs one tick of cost to continue but a stopped one needs 20; in mode
        // 1 it starts at 5120 energy and keeps running down to 256.
        if (anchor.energy < (anchor.working ? anchor.cost() : anchor.cost() * 20)) { anchor.deactivate(2); return; }
        // Each passing tick keeps tickets matching the current mode, spends one tick's cost and
        // lights the block.
        anchor.reconcile(); anchor.working = true; anchor.status = 0; anchor.spendPower(anchor.cost()); anchor.show(true);
    }

    @Override public boolean energyEnabled() { return true; } @Override public EnergyTier inputTier() { return EnergyTier.HV; }
    /**
     * Power enters only through the back face, opposite FACING; the anchor never outputs.
     */
    @Override public EnergyTier outputTier() { return EnergyTier.HV; } @Override public boolean acceptsPowerFrom(Direction side) { return side == front().getOpposite(); }
    @Override public boolean sendsPowerTo(Direction side) { return false; } @Override public int storedEnergy() { return energy; }
    /**
     * The receive limit equals the mode 2 consumption of 1024.
     */
    @Override public int energyRoom() { return CAPACITY - energy; } @Override public int powerReceiveLimit() { return 1024; }
    @Override public int powerBudget() { return 0; } @Override public int offeredPower() { return 0; }
    /**
     * Amounts are clamped so energy stays between 0 and CAPACITY; negative amounts add nothing.
     */
    @Override public void receivePower(int amount) { energy += Math.clamp(amount, 0, energyRoom()); setChanged(); }
    /**
     * Clamping to the stored amount keeps energy from going below zero.
     */
    @Override public void spendPower(int amount) { energy -= Math.clamp(amount, 0, energy); setChanged(); }
    @Override public void setNetworkFault(int value) { fault = value; }
    @Override public int getContainerSize() { return 1; } @Override public boolean isEmpty() { return upgrade.isEmpty(); }
    @Override public ItemStack getItem(int slot) { return upgrade; }
    /**
     * Each change to the slot goes through changedUpgrade, which may step the mode down.
     */
    @Override public ItemStack removeItem(int slot, int count) { var result = upgrade.split(count); changedUpgrade(); return result; }
    @Override public ItemStack removeItemNoUpdate(int slot) { var result = upgrade; upgrade = ItemStack.EMPTY; changedUpgrade(); return result; }
    /**
     * The given stack's count is cut to at most 1 after it is stored.
     */
    @Override public void setItem(int slot, ItemStack stack) { upgrade = stack; stack.setCount(Math.min(1, stack.getCount())); changedUpgrade(); }
    @Override public void clearContent() { upgrade = ItemStack.EMPTY; changedUpgrade(); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return stack.is(SyrofenTechnology.ANCHOR_EXPANSION.get()); }
    /**
     * 64 is 8 blocks squared, measured from the block centre.
     */
    @Override public boolean stillValid(Player player) { return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64; }
    public void dropContents() { Containers.dropContents(level, worldPosition, this); }
    @Override public Component getDisplayName() { return Component.translatable("block.lectoriatechnology.chunk_anchor"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new ChunkAnchorMenu(id, inventory, this); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        // held, working, status and fault are not saved; ticking after load rebuilds them.
        super.saveAdditional(tag, lookup); tag.put("Management", managementConfig.copy());
        tag.putUUID("AnchorId", id); tag.putInt("Energy", energy); tag.putInt("Mode", mode); tag.putBoolean("Enabled", enabled);
        if (!upgrade.isEmpty()) tag.put("Upgrade", upgrade.save(lookup));
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup); managementConfig = tag.getCompound("Management").copy();
        id = tag.hasUUID("AnchorId") ? tag.getUUID("AnchorId") : UUID.randomUUID();
        // Loaded values are clamped to valid ranges, and a missing Enabled key counts as enabled.
        energy = Math.clamp(tag.getInt("Energy"), 0, CAPACITY); mode = Math.clamp(tag.getInt("Mode"), 0, 2);
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled"); upgrade = ItemStack.parseOptional(lookup, tag.getCompound("Upgrade"));
        // A saved mode 2 without the expansion loads as mode 1.
        if (mode == 2 && !expanded()) mode = 1;
        // Tickets are not restored from the tag: unless adopt runs first, the next tick releases
        // leftovers and reconcile forces the region again.
        initialized = false; working = false; held.clear();
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the work animation while the block state is ACTIVE, with a 3-tick transition, and
        // stops it otherwise.
        controllers.add(new AnimationController<>(this, "antenna", 3, animation -> getBlockState().getValue(ChunkAnchorBlock.ACTIVE)
                ? animation.setAndContinue(RawAnimation.begin().thenLoop("animation.chunk_anchor.work")) : PlayState.STOP));
    }
}

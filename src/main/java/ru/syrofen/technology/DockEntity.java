/*
 * Runs a dock that draws energy from the block behind it and serves one remote rig parked two
 * blocks in front. Each server tick, `tick` looks for exactly one correctly parked rig and claims
 * it. It then unloads rig cargo slots 5 to 31 into a 9-slot buffer at four energy per item,
 * charges the rig, and records a numeric status. The menu reads this through `data`, and hoppers
 * can only pull items out, never push them in. Only energy, cargo, the two toggles and the
 * management tag are saved; rig links and per-tick figures are rebuilt while ticking.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DockEntity extends BlockEntity
        implements EnergyDevice, ManagedDevice, WorldlyContainer, MenuProvider {
    private CompoundTag managementConfig = new CompoundTag();
    /**
     * Energy is capped here on load, and energyRoom measures the remaining space against it.
     */
    public static final int CAPACITY = 32_000;
    public static final int UNLOAD_COST = 4;

    @Override
    public CompoundTag managementConfig() {
        return managementConfig;
    }

    private final NonNullList<ItemStack> cargo = NonNullList.withSize(9, ItemStack.EMPTY);
    /**
     * charged and unloaded hold only the current tick's transfer amounts, because tick zeroes them
     * first; status and fault are likewise never saved.
     */
    private int energy, fault, status, charged, unloaded;
    private boolean charging = true, unloading = true;
    private RemoteRigEntity rig;
    /**
     * Long.MIN_VALUE never equals a real game time or an eight-tick window number, so the first
     * tick and the first unload always run.
     */
    private long lastTick = Long.MIN_VALUE, lastUnload = Long.MIN_VALUE;

    public DockEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.DOCK_ENTITY.get(), pos, state);
    }

    public Direction front() {
        return getBlockState().getValue(DockBlock.FACING);
    }

    public Vec3 parkingCenter() {
        // Two blocks out along the facing; for a dock at y 64, the target point is at the bottom
        // of that block, at y 64.0.
        return Vec3.atBottomCenterOf(worldPosition.relative(front(), 2));
    }

    public RemoteRigEntity rig() { return rig; }

    public boolean charging() {
        return charging;
    }

    public boolean unloading() {
        return unloading;
    }

    public int status() {
        return status;
    }

    @Override
    public boolean energyEnabled() {
        return charging || unloading;
    }

    @Override
    public EnergyTier inputTier() {
        return EnergyTier.MV;
    }

    @Override
    public EnergyTier outputTier() {
        return EnergyTier.MV;
    }

    @Override
    public boolean acceptsPowerFrom(Direction face) {
        // Power is taken only through the back face, and only while charging or unloading is on.
        return energyEnabled() && face == front().getOpposite();
    }

    @Override
    public boolean sendsPowerTo(Direction face) {
        return false;
    }

    @Override
    public int storedEnergy() {
        return energy;
    }

    @Override
    public int energyRoom() {
        // Reporting zero room while both modes are off makes receivePower add nothing.
        return energyEnabled() ? CAPACITY - energy : 0;
    }

    @Override
    public int powerReceiveLimit() {
        return 256;
    }

    @Override
    public int powerBudget() {
        return 0;
    }

    @Override
    public int offeredPower() {
        return 0;
    }

    @Override
    public void receivePower(int amount) {
        // Clamping to the room keeps energy within 0 to CAPACITY even if the network offers more,
        // or a negative amount.
        int added = Math.clamp(amount, 0, energyRoom());

        if (added > 0) {
            energy += added;
            setChanged();
        }
    }

    @Override
    public void spendPower(int amount) {
        int spent = Math.clamp(amount, 0, energy);

        if (spent > 0) {
            energy -= spent;
            setChanged();
        }
    }

    @Override
    public void setNetworkFault(int value) {
        fault = value;
    }

    public void toggleCharge() {
        charging = !charging;
        setChanged();
    }

    public void toggleUnload() {
        unloading = !unloading;
        setChanged();
    }

    public void release() {
        // Tells the rig to leave before the link is dropped; setRemoved instead uses clearDock.
        if (rig != null)
            rig.leaveDock();

        rig = null;
    }

    private boolean parked(RemoteRigEntity candidate) {
        Vec3 expected = parkingCenter();
        double dx = candidate.getX() - expected.x, dz = candidate.getZ() - expected.z;

        // The rig must be live, enabled, without an operator, within 0.1 blocks of the target
        // height and 0.35 blocks horizontally, facing the same way as the dock, and supported
        // where it stands.
        return (!candidate.isRemoved() && candidate.enabled() && candidate.operator() == null
                && Math.abs(candidate.getY() - expected.y) <= 0.1
                && dx * dx + dz * dz <= 0.35 * 0.35
                && candidate.getDirection() == front()
                && candidate.supported(candidate.position()));
    }

    private RemoteRigEntity findRig(ServerLevel level) {
        Vec3 center = parkingCenter();
        List<RemoteRigEntity> candidates = level.getEntitiesOfClass(
                RemoteRigEntity.class,
                new AABB(center.x - .5D, center.y - .2D, center.z - .5D,
                        center.x + .5D, center.y + 2.1D, center.z + .5D),
                this::parked);

        // Two qualifying rigs in the box count as none, so the dock never has to choose between
        // them.
        return candidates.size() == 1 ? candidates.getFirst() : null;
    }

    public int unloadCargo(RemoteRigEntity from, int maximum) {
        if (!unloading || fault != 0)
            return 0;

        // Items are limited by energy as well: with 30 energy and maximum 16, only 30 / 4 = 7
        // items can move.
        int remaining = Math.min(maximum, energy / UNLOAD_COST), moved = 0;
        // Rig cargo occupies slots 5 to 31
        for (int source = 5; source < 32 && remaining > 0; source++) {

            ItemStack stack = from.getItem(source);
            if (stack.isEmpty())
                continue;

            for (int destination = 0; destination < cargo.size() && remaining > 0 && !stack.isEmpty();
                 destination++) {
                ItemStack existing = cargo.get(destination);
                if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack))
                    continue;

                // Destination stacks are capped at 64 even for larger max sizes; with 60 in the
                // dock slot and 10 on the rig, 4 items move.
                int count = Math.min(remaining, Math.min(stack.getCount(),
                        Math.min(stack.getMaxStackSize(), 64) - existing.getCount()));
                if (count <= 0)
                    continue;

                // The amount actually taken is used from here on, in case the rig hands back fewer
                // items than asked.
                ItemStack taken = from.removeItem(source, count);
                if (taken.isEmpty())
                    continue;

                int actual = taken.getCount();
                if (existing.isEmpty()) {
                    cargo.set(destination, taken);
                } else {
                    existing.grow(actual);
                }

                spendPower(actual * UNLOAD_COST);
                moved += actual;
                remaining -= actual;
                // The source slot is read again after removal so the inner loop sees the leftover
                // stack, or stops once it is empty.
                stack = from.getItem(source);
            }
        }

        if (moved > 0) {
            from.setChanged();
            setChanged();
        }

        return moved;
    }

    public static void tick(ServerLevel level, BlockPos pos, BlockState state, DockEntity dock) {
        // Guards against a second call in the same game tick, which would otherwise transfer
        // twice.
        if (dock.lastTick == level.getGameTime())
            return;

        dock.lastTick = level.getGameTime();
        dock.unloaded = dock.charged = 0;
        // The network link is rechecked every 20 ticks, and on every tick while a fault is set.
        if (dock.fault != 0 || level.getGameTime() % 20 == 0)
            EnergyNetwork.recheckConsumer(level, dock);

        RemoteRigEntity candidate = dock.energyEnabled() ? dock.findRig(level) : null;
        if (dock.rig != candidate && dock.rig != null)
            dock.rig.clearDock(pos);

        // The link is cleared before claiming so that a refused claimDock leaves the dock with no
        // rig.
        dock.rig = null;
        if (candidate != null && candidate.claimDock(pos))
            dock.rig = candidate;

        // Baseline codes: 6 when both modes are off, 7 on a network fault, 0 with no rig, 1 with a
        // rig; the branches below refine code 1.
        dock.status = !dock.energyEnabled() ? 6 : dock.fault != 0 ? 7 : dock.rig == null ? 0 : 1;
        if (dock.rig != null && dock.fault == 0) {
            // Unloading runs at most once per eight-tick window, moving up to 16 items each time.
            long window = level.getGameTime() / 8L;
            if (dock.unloading && dock.lastUnload != window) {
                dock.lastUnload = window;
                dock.unloaded = dock.unloadCargo(dock.rig, 16);
            }

            if (dock.charging && dock.rig.capacity() > 0) {
                // Only the amount the rig reports as accepted, at most 256 and never more than
                // stored, is spent.
                dock.charged = dock.rig.chargeFromDock(Math.min(256, dock.energy));
                dock.spendPower(dock.charged);
            }

            if (dock.charged > 0 || dock.unloaded > 0) {
                // Code 2 if anything moved, 3 if charging a rig with no capacity, 4 if the dock is
                // empty while work remains, 5 if cargo remains while unloading, and 8 if every
                // enabled job is finished.
                dock.status = 2;
            } else if (dock.charging && dock.rig.capacity() == 0) {
                dock.status = 3;
            } else if (dock.energy == 0 && ((dock.charging && dock.rig.energy() < dock.rig.capacity())
                    || (dock.unloading && dock.rig.cargoSlots() > 0))) {
                dock.status = 4;
            } else if (dock.unloading && dock.rig.cargoSlots() > 0) {
                dock.status = 5;
            } else if ((!dock.charging || dock.rig.energy() == dock.rig.capacity())
                    && (!dock.unloading || dock.rig.cargoSlots() == 0)) {
                dock.status = 8;
            }
        }

        boolean active = dock.rig != null;
        if (dock.getBlockState().getValue(DockBlock.ACTIVE) != active)
            level.setBlock(pos, dock.getBlockState().setValue(DockBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
    }

    @Override
    public int getContainerSize() {
        return 9;
    }

    @Override
    public boolean isEmpty() {
        return cargo.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return cargo.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        cargo.set(slot, stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(cargo, slot, amount);
        if (!result.isEmpty())
            setChanged();

        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = ContainerHelper.takeItem(cargo, slot);
        setChanged();
        return result;
    }

    @Override
    public void clearContent() {
        cargo.clear();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Returning false blocks all insertion, so the buffer fills only through unloadCargo.
        return false;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The front face, where the rig parks, exposes no slots; every other face exposes all
        // nine.
        return side == front()
                ? new int[]{}
                : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot >= 0 && slot < 9 && side != front();
    }

    @Override
    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64D;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.lectoriatechnology.rig_dock");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new DockMenu(id, inventory, this);
    }

    public final ContainerData data = new ContainerData() {
        @Override
        public int getCount() {
            // Eleven values, each split into two entries.
            return 22;
        }

        @Override
        public int get(int i) {
            // Index pairs choose the value; indices 20 and 21 fall to default and report the
            // fault.
            int value = switch (i / 2) {
                case 0 -> energy;
                case 1 -> rig == null ? 0 : rig.energy();
                case 2 -> rig == null ? 0 : rig.capacity();
                case 3 -> rig == null ? 0 : rig.cargoSlots();
                case 4 -> (int) cargo.stream().filter(s -> !s.isEmpty()).count();
                case 5 -> charging ? 1 : 0;
                case 6 -> unloading ? 1 : 0;
                case 7 -> status;
                case 8 -> rig == null ? 0 : 1;
                case 9 -> charged;
                default -> fault;
            };

            // Each value is synced as two 16-bit halves: even index low, odd index high
            return i % 2 == 0 ? value & 0xFFFF : value >>> 16;
        }

        @Override
        public void set(int i, int value) {
        }
    };

    public void dropContents() {
        // The rig is released before the items drop, and the buffer is cleared afterwards so its
        // contents cannot be dropped a second time.
        release();
        Containers.dropContents(level, worldPosition, this);
        clearContent();
        energy = 0;
    }

    @Override
    public void setRemoved() {
        if (rig != null) {
            rig.clearDock(worldPosition);
        }

        rig = null;
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Management", managementConfig.copy());
        ContainerHelper.saveAllItems(tag, cargo, registries);
        tag.putInt("Energy", energy);
        tag.putBoolean("Charging", charging);
        tag.putBoolean("Unloading", unloading);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        managementConfig = tag.getCompound("Management").copy();
        cargo.clear();
        ContainerHelper.loadAllItems(tag, cargo, registries);
        energy = Math.clamp(tag.getInt("Energy"), 0, CAPACITY);
        // A tag without the key loads as true, matching the field default.
        charging = !tag.contains("Charging") || tag.getBoolean("Charging");
        unloading = !tag.contains("Unloading") || tag.getBoolean("Unloading");
        rig = null;
        // Transient state starts over, so a freshly loaded dock finds and claims its rig again on
        // its next tick.
        unloaded = charged = status = fault = 0;
        lastUnload = lastTick = Long.MIN_VALUE;
    }
}

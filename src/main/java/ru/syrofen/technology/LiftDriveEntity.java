/*
 * Drives a lift platform entity. It scans the column below for stop and rail blocks to find
 * floors, spawns one platform, tracks it by UUID and passes floor requests to it. It also stores
 * LV energy that arrives only from its back face. platform() looks up the stored id on every call
 * and accepts the entity only if it reports this drive's identity, so an unknown or foreign id
 * gives null. Energy, the enabled flag, the identity, the platform id and the management tag are
 * saved and loaded. data exposes live values to LiftMenu, and the server tick rechecks the energy
 * network every 20 ticks, or every tick while a fault is set.
 */
package ru.syrofen.technology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LiftDriveEntity extends BlockEntity
        implements EnergyDevice, ManagedDevice, MenuProvider {
    /**
     * Returns the stored tag itself, not a copy. Saving writes a copy.
     */
    @Override
    public CompoundTag managementConfig() {
        return managementConfig;
    }

    private CompoundTag managementConfig = new CompoundTag();

    public static final int CAPACITY = 40_000;
    private int energy;
    private int fault;
    private boolean enabled = true;
    /**
     * Random for a new entity and replaced from DriveId on load. A platform counts as this drive's
     * only if its driveIdentity() equals this value.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * Null while no platform is bound. It is set only after a spawn succeeds and cleared by
     * release or by loading a tag without PlatformId.
     */
    private UUID platformId;

    public LiftDriveEntity(BlockPos p, BlockState s) {
        super(SyrofenTechnology.LIFT_DRIVE_ENTITY.get(), p, s);
    }

    public UUID identity() {
        return identity;
    }

    public Direction front() {
        return getBlockState().getValue(LiftDriveBlock.FACING);
    }

    /**
     * Centre of the block two steps in front of the drive, at the given height.
     */
    public Vec3 center(double y) {
        BlockPos p = worldPosition.relative(front(), 2);
        return new Vec3(p.getX() + .5, y, p.getZ() + .5);
    }

    /**
     * Walks down 1..67 blocks. Stops are collected and rails are passed through, and any other
     * block ends the walk. It returns null if a chunk is not loaded, so an unknown column differs
     * from a bad one. The list is built top-down, so sorting makes getFirst the lowest. A valid
     * set has 2 to 16 stops, a span of at most 64 and a top stop at least 3 below the drive, and
     * otherwise it returns an empty list. Example: drive at y=70 with stops at 60 and 40 gives
     * [40, 60]: span 20, and 60 ≤ 67.
     */
    public List<Integer> floors() {
        List<Integer> result = new ArrayList<>();
        for (int n = 1; n <= 67; n++) {
            BlockPos p = worldPosition.below(n);
            if (!level.hasChunkAt(p))
                return null;
            Block block = level.getBlockState(p).getBlock();
            if (block == SyrofenTechnology.LIFT_STOP.get())
                result.add(p.getY());
            else if (block != SyrofenTechnology.LIFT_RAIL.get())
                break;
        }
        Collections.sort(result);
        return result.size() >= 2 && result.size() <= 16
                && result.getLast() - result.getFirst() <= 64
                && result.getLast() <= worldPosition.getY() - 3 ? result : List.of();
    }

    public LiftPlatformEntity platform() {
        return level instanceof ServerLevel server && platformId != null
                && server.getEntity(platformId) instanceof LiftPlatformEntity lift
                        && lift.driveIdentity().equals(identity) ? lift : null;
    }

    /**
     * Works only on the server and only when no platform is recorded. The platform is placed at
     * the lowest floor, two blocks in front, facing the drive's front. If the space check, the
     * collision check or addFreshEntity fails, it returns false before platformId is set, so no id
     * is stored for a platform that was not added.
     */
    public boolean spawn() {
        if (!(level instanceof ServerLevel server) || platformId != null)
            return false;
        List<Integer> floors = floors();
        if (floors == null || floors.isEmpty())
            return false;
        Vec3 pos = center(floors.getFirst());
        LiftPlatformEntity lift = SyrofenTechnology.LIFT_PLATFORM.get().create(server);
        if (lift == null)
            return false;
        lift.setPos(pos);
        lift.setYRot(front().toYRot());
        lift.bind(this);
        if (!lift.clearSpace(lift.getY(), lift.getY())
                || !server.noCollision(lift, lift.cabinBox(lift.getY())))
            return false;
        if (!server.addFreshEntity(lift))
            return false;
        platformId = lift.getUUID();
        setChanged();
        return true;
    }

    /**
     * Clears the binding only when the id matches the current one, so a release from any other id
     * leaves the current platform bound.
     */
    public void release(UUID id) {
        if (id.equals(platformId)) {
            platformId = null;
            setChanged();
        }
    }

    /**
     * The target height must be one of the floors in the current scan, and a bound platform must
     * exist. The result is the platform's own answer.
     */
    public boolean request(int y) {
        LiftPlatformEntity lift = platform();
        List<Integer> floors = floors();
        return floors != null && floors.contains(y) && lift != null && lift.request(y);
    }

    public boolean enabled() {
        return enabled;
    }

    public int fault() {
        return fault;
    }

    public void toggle() {
        enabled = !enabled;
        setChanged();
    }

    /**
     * The drive must still be the block entity at its position. The player must be within 8 blocks
     * of its centre (64 = 8²) or within 6 blocks of the platform (36 = 6²).
     */
    public boolean valid(Player p) {
        LiftPlatformEntity lift = platform();
        return !isRemoved() && level.getBlockEntity(worldPosition) == this && (p
                .distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64
                || lift != null && p.distanceToSqr(lift) <= 36);
    }

    @Override
    public boolean energyEnabled() {
        return true;
    }

    @Override
    public EnergyTier inputTier() {
        return EnergyTier.LV;
    }

    @Override
    public EnergyTier outputTier() {
        return EnergyTier.LV;
    }

    /**
     * Power is taken only through the face opposite the front.
     */
    @Override
    public boolean acceptsPowerFrom(Direction side) {
        return side == front().getOpposite();
    }

    @Override
    public boolean sendsPowerTo(Direction side) {
        return false;
    }

    @Override
    public int storedEnergy() {
        return energy;
    }

    @Override
    public int energyRoom() {
        return CAPACITY - energy;
    }

    @Override
    public int powerReceiveLimit() {
        return 64;
    }

    /**
     * Budget and offered power are both 0, so this device only consumes.
     */
    @Override
    public int powerBudget() {
        return 0;
    }

    @Override
    public int offeredPower() {
        return 0;
    }

    /**
     * Clamps into [0, room], so a negative amount adds nothing and any excess is dropped. Example:
     * energy 39,990 and n = 64 gives add = 10.
     */
    @Override
    public void receivePower(int n) {
        int add = Math.clamp(n, 0, energyRoom());
        if (add > 0) {
            energy += add;
            setChanged();
        }
    }

    @Override
    public void spendPower(int n) {
        int take = Math.clamp(n, 0, energy);
        if (take > 0) {
            energy -= take;
            setChanged();
        }
    }

    /**
     * Set from outside and not saved. Any non-zero value makes tick recheck the network every
     * tick.
     */
    @Override
    public void setNetworkFault(int n) {
        fault = n;
    }

    public static void tick(ServerLevel l, BlockPos p, BlockState s, LiftDriveEntity drive) {
        if (drive.fault != 0 || l.getGameTime() % 20 == 0)
            EnergyNetwork.recheckConsumer(l, drive);
    }

    @Override
    protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        t.put("Management", managementConfig.copy());
        t.putInt("Energy", energy);
        t.putBoolean("Enabled", enabled);
        t.putUUID("DriveId", identity);
        if (platformId != null)
            t.putUUID("PlatformId", platformId);
    }

    @Override
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        managementConfig = t.getCompound("Management").copy();
        // Loaded energy is clamped into [0, CAPACITY]. A missing Enabled key means enabled. A
        // missing DriveId keeps the current random id.
        energy = Math.clamp(t.getInt("Energy"), 0, CAPACITY);
        enabled = !t.contains("Enabled") || t.getBoolean("Enabled");
        if (t.hasUUID("DriveId"))
            identity = t.getUUID("DriveId");
        platformId = t.hasUUID("PlatformId") ? t.getUUID("PlatformId") : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.lectoriatechnology.lift_drive");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new LiftMenu(id, inv, this);
    }

    /**
     * The 44 slots hold 22 values, each split into two 16-bit halves. The first six are energy,
     * platform status, platform Y ×100 rounded, target, stop count and enabled. The last 16 are
     * stop heights, one for each of the up to 16 floors. Every get call runs the platform lookup
     * and the floor scan again.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int getCount() {
            return 44;
        }

        @Override
        public int get(int i) {
            LiftPlatformEntity lift = platform();
            List<Integer> stops = floors();
            int n = i / 2;
            int v = switch (n) {
                case 0 -> energy;
                case 1 -> lift == null ? 0 : lift.status();
                case 2 -> lift == null ? 0 : (int) Math.round(lift.getY() * 100);
                case 3 -> lift == null ? 0 : lift.target();
                case 4 -> stops == null ? 0 : stops.size();
                case 5 -> enabled ? 1 : 0;
                default -> stops != null && n - 6 < stops.size() ? stops.get(n - 6) : 0;
            };
            // each value is sent as two 16-bit halves: even slot low, odd slot high
            return i % 2 == 0 ? v & 65535 : v >>> 16;
        }

        // Writes from the client are ignored, so these values are read-only.
        @Override
        public void set(int i, int v) {}
    };
}

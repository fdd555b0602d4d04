/*
 * Runs one teleporter station: it holds an energy buffer filled from the power network, a single
 * upgrade slot, the id of the target station it has selected, and the state of a trip in progress.
 * A player starts a trip through start(), which runs check(). The static tick then re-runs check()
 * every tick for the stored traveller and cancels with the failing code. After 60 passing ticks it
 * moves the player to the destination's arrival point and charges the cost. The station's id and
 * name are published to TeleporterStations by register(), and destination() and selectedCost()
 * read them back by id.
 */
package ru.syrofen.technology;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class TeleporterEntity extends BlockEntity implements EnergyDevice, ManagedDevice, Container, MenuProvider, GeoBlockEntity {
    /**
     * Kept as an opaque tag: it is saved as a copy and replaced by a copy on load, while the
     * getter returns the live field.
     */
    private CompoundTag managementConfig = new CompoundTag();

    @Override public CompoundTag managementConfig() { return managementConfig; }
    /**
     * Upper bound for energy, and also the largest trip cost check() accepts, so same-dimension
     * trips longer than 19,500 blocks fail with code 8.
     */
    public static final int CAPACITY = 4_000_000;

    /**
     * Station identity and registry key; a new random id is made on load only when the saved tag
     * has none.
     */
    private UUID id = UUID.randomUUID();
    private UUID target;
    /**
     * UUID of the player whose trip is charging; null means idle. It is not saved, so a reload
     * drops a trip in progress.
     */
    private UUID traveller;
    private String name = "";
    private int energy;
    /**
     * Network fault code set by setNetworkFault; any non-zero value blocks teleporting with code
     * 3.
     */
    private int fault;
    /**
     * Last result code: 0–12 come from check(), 13 means charging, 14 means arrived and 15 means
     * the move was refused.
     */
    private int status;
    private int progress;
    /**
     * Ticks left before this end may be used again; it is set to 40 on both stations after a trip
     * and counted down once per tick.
     */
    private int cooldown;
    private boolean enabled = true;
    private ItemStack upgrade = ItemStack.EMPTY;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Seven values, each split into two 16-bit slots: an even index holds the low half and an odd
     * index the high half. For example, energy 4,000,000 gives slot 0 = 2304 and slot 1 = 61, and
     * 61 × 65536 + 2304 rebuilds it.
     */
    public final ContainerData data = new ContainerData() {
        public int getCount() { return 14; }
        // Writes are ignored, because every value is derived from the entity's own fields.
        public void set(int i, int v) {}
        @Override public int get(int i) {
            int v = switch (i / 2) {
                case 0 -> energy;
                case 1 -> selectedCost();
                case 2 -> progress;
                case 3 -> status;
                case 4 -> enabled ? 1 : 0;
                case 5 -> dimensional() ? 1 : 0;
                case 6 -> fault;
                default -> 0;
            };
            return i % 2 == 0 ? v & 0xFFFF : v >>> 16;
        }
    };

    public TeleporterEntity(BlockPos p, BlockState s) {
        super(SyrofenTechnology.TELEPORTER_ENTITY.get(), p, s);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration is skipped while block snapshots are restored, and while
        // TeleporterBlock.changing is set, which TeleporterItem holds during placement.
        if (!level.restoringBlockSnapshots && !TeleporterBlock.changing) register();
    }

    public UUID stationId() { return id; }
    public UUID targetId() { return target; }
    /**
     * A blank name falls back to the coordinates, e.g. T-10,64,-3.
     */
    public String stationName() { return name.isBlank() ? "T-" + worldPosition.getX() + "," + worldPosition.getY() + "," + worldPosition.getZ() : name; }
    public Direction front() { return getBlockState().getValue(TeleporterBlock.FACING); }
    /**
     * The arrival spot is the block behind the front face, at its bottom center raised by 0.25.
     */
    public Vec3 arrival() { return Vec3.atBottomCenterOf(worldPosition.relative(front().getOpposite())).add(0, 0.25D, 0); }
    public boolean complete() { return level != null && TeleporterBlock.complete(level, worldPosition, getBlockState()); }
    public boolean dimensional() { return upgrade.is(SyrofenTechnology.DIMENSION_MODULE.get()); }

    public void register() {
        // Each call writes a fresh Station record, so name changes reach the registry; tick
        // repeats this every 20 game ticks.
        if (level instanceof ServerLevel l) TeleporterStations.get(l).put(new TeleporterStations.Station(id, l.dimension(), worldPosition, stationName()));
    }

    public void unregister() {
        if (level instanceof ServerLevel l) TeleporterStations.get(l).remove(id);
    }

    public void rename(String s) {
        // Strips surrounding whitespace and keeps at most the first 64 characters, then
        // republishes the name.
        name = s.strip().substring(0, Math.min(64, s.strip().length()));
        register();
        setChanged();
    }

    public void select(UUID station) {
        // Switching targets aborts any charging trip and leaves status 0.
        cancel(0);
        target = station;
        setChanged();
    }

    public void toggle() {
        enabled = !enabled;
        // Turning on clears status to 0; turning off aborts a trip and leaves status 1, the same
        // code check() gives for a disabled station.
        cancel(enabled ? 0 : 1);
        setChanged();
    }

    // Стоимость растёт с расстоянием в пределах одного измерения; между измерениями она фиксированная.
    public static int cost(TeleporterStations.Station a, TeleporterStations.Station b) {
        if (!a.dimension().equals(b.dimension())) return 2_000_000;
        double d = Math.sqrt(a.pos().distSqr(b.pos()));
        long eu = 50_000L + (long) Math.ceil(d * 100D);
        return (int) Math.min(Integer.MAX_VALUE, eu * 2L);
    }

    public int selectedCost() {
        // Returns 0 on the client, with no target, or when the target is not in the registry; this
        // station's side is built directly, not looked up.
        if (!(level instanceof ServerLevel l) || target == null) return 0;
        TeleporterStations.Station b = TeleporterStations.get(l).find(target);
        return b == null ? 0 : cost(new TeleporterStations.Station(id, l.dimension(), worldPosition, stationName()), b);
    }

    public TeleporterEntity destination() {
        if (!(level instanceof ServerLevel l) || target == null) return null;
        TeleporterStations.Station s = TeleporterStations.get(l).find(target);
        if (s == null) return null;
        ServerLevel dest = l.getServer().getLevel(s.dimension());
        // An unloaded destination chunk counts as unavailable and leaves the registry untouched.
        if (dest == null || !dest.hasChunkAt(s.pos())) return null;
        // The id comparison rejects a different teleporter that now stands at the recorded
        // position.
        if (dest.getBlockEntity(s.pos()) instanceof TeleporterEntity t && t.id.equals(target)) return t;
        // На месте станции больше нет телепорта с этим id — убираем устаревшую запись.
        TeleporterStations.get(l).remove(target);
        return null;
    }

    public boolean standing(ServerPlayer p) {
        Vec3 v = arrival();
        // The player must be in this level and within 0.95 horizontally and 0.2 vertically of the
        // arrival point.
        return p.serverLevel() == level && p.isAlive() && !p.isSpectator() && !p.isPassenger() &&
                Math.abs(p.getX() - v.x) < 0.95D && Math.abs(p.getZ() - v.z) < 0.95D && Math.abs(p.getY() - v.y) < 0.2D;
    }

    public boolean clearArrival(ServerPlayer p) {
        Vec3 v = arrival();
        // The box matches the player's hitbox, standing on this station's arrival point; check()
        // calls it on the destination.
        AABB box = new AABB(v.x - p.getBbWidth() / 2D, v.y, v.z - p.getBbWidth() / 2D, v.x + p.getBbWidth() / 2D, v.y + p.getBbHeight(), v.z + p.getBbWidth() / 2D);
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(p, box)) return false;
        // Fluid or fire in any block the box touches also blocks arrival.
        for (BlockPos q : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (!level.getFluidState(q).isEmpty() || level.getBlockState(q).is(net.minecraft.world.level.block.Blocks.FIRE) || level.getBlockState(q).is(net.minecraft.world.level.block.Blocks.SOUL_FIRE))
                return false;
        // Any other living entity in the box blocks arrival; dropped items do not.
        return level.getEntities(p, box, e -> e.isAlive() && !(e instanceof ItemEntity)).isEmpty();
    }

    // 0 — телепортация возможна, иначе код причины отказа.
    public int check(ServerPlayer p) {
        // Cheap local tests run first and the world queries in standing and clearArrival run last;
        // the first failing test decides the code.
        if (!enabled) return 1;
        if (!complete()) return 2;
        if (fault != 0) return 3;
        if (target == null || target.equals(id)) return 4;
        TeleporterEntity d = destination();
        if (d == null) return 5;
        if (!d.enabled || !d.complete() || d.fault != 0) return 6;
        // A trip between dimensions needs a dimension module on both stations.
        if (level.dimension() != d.level.dimension() && (!dimensional() || !d.dimensional())) return 7;
        int cost = selectedCost();
        if (cost > CAPACITY) return 8;
        if (energy < cost) return 9;
        // Code 10 also covers a destination that is itself sending a player.
        if (cooldown > 0 || d.cooldown > 0 || d.traveller != null) return 10;
        if (!standing(p)) return 11;
        if (!d.clearArrival(p)) return 12;
        return 0;
    }

    public boolean start(ServerPlayer p) {
        // A second start while a trip is charging is refused without changing status.
        if (traveller != null) return false;
        int s = check(p);
        // Status keeps the check result even on failure, so the reason is readable through data.
        status = s;
        if (s != 0) return false;
        traveller = p.getUUID();
        progress = 0;
        setChanged();
        return true;
    }

    /**
     * There is no setChanged here, because none of the fields cleared here are saved.
     */
    public void cancel(int s) {
        traveller = null;
        progress = 0;
        status = s;
    }

    public static void tick(ServerLevel l, BlockPos pos, BlockState state, TeleporterEntity e) {
        // Every 20 game ticks the station is rechecked with the energy network and its registry
        // record is refreshed.
        if (l.getGameTime() % 20 == 0) {
            EnergyNetwork.recheckConsumer(l, e);
            e.register();
        }
        if (e.cooldown > 0) e.cooldown--;
        boolean active = false;
        if (e.traveller != null) {
            ServerPlayer p = l.getServer().getPlayerList().getPlayer(e.traveller);
            // A traveller who has gone offline cancels with code 11, the same as stepping off the
            // pad.
            int s = p == null ? 11 : e.check(p);
            if (s != 0) e.cancel(s);
            else {
                active = true;
                e.status = 13;
                // Reaching 60 passing ticks completes the trip, about three seconds at 20 ticks
                // per second.
                if (++e.progress >= 60) {
                    // check() passed in this same tick, so destination() is non-null here.
                    TeleporterEntity d = e.destination();
                    Vec3 v = d.arrival();
                    // The cost is read before the move and spent only if teleportTo succeeds; a
                    // refused move costs nothing and ends with status 15.
                    int before = e.selectedCost();
                    p.closeContainer();
                    boolean moved = p.teleportTo((ServerLevel) d.level, v.x, v.y, v.z, Set.of(), d.front().toYRot(), p.getXRot());
                    if (moved) {
                        e.spendPower(before);
                        p.fallDistance = 0;
                        p.setDeltaMovement(Vec3.ZERO);
                        // Both ends get a 40-tick cooldown, so check() returns 10 for an immediate
                        // return trip.
                        e.cooldown = 40;
                        d.cooldown = 40;
                        e.cancel(14);
                    } else e.cancel(15);
                    active = false;
                }
            }
        }
        if (active && l.getGameTime() % 4 == 0) {
            Vec3 v = e.arrival();
            l.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, v.x, v.y + 1D, v.z, 6, 0.8D, 0.9D, 0.8D, 0.015D);
        }
        // The block state is written only when ACTIVE changes; the animation controller reads that
        // flag.
        if (state.getValue(TeleporterBlock.ACTIVE) != active) l.setBlock(pos, state.setValue(TeleporterBlock.ACTIVE, active), Block.UPDATE_ALL);
    }

    @Override public boolean energyEnabled() { return true; }
    @Override public EnergyTier inputTier() { return EnergyTier.HV; }
    @Override public EnergyTier outputTier() { return EnergyTier.HV; }
    /**
     * Power is accepted only through the front face, and the station never sends any.
     */
    @Override public boolean acceptsPowerFrom(Direction side) { return side == front(); }
    @Override public boolean sendsPowerTo(Direction side) { return false; }
    @Override public int storedEnergy() { return energy; }
    @Override public int energyRoom() { return CAPACITY - energy; }
    @Override public int powerReceiveLimit() { return 1024; }
    @Override public int powerBudget() { return 0; }
    @Override public int offeredPower() { return 0; }
    /**
     * Incoming power is clamped to the free room, so energy never exceeds CAPACITY, and a negative
     * n adds nothing.
     */
    @Override public void receivePower(int n) { energy += Math.clamp(n, 0, energyRoom()); setChanged(); }
    /**
     * Spending is clamped to the stored amount, so energy never drops below zero.
     */
    @Override public void spendPower(int n) { energy -= Math.clamp(n, 0, energy); setChanged(); }
    @Override public void setNetworkFault(int n) { fault = n; }

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return upgrade.isEmpty(); }
    @Override public ItemStack getItem(int i) { return upgrade; }
    @Override public ItemStack removeItem(int i, int n) { ItemStack s = upgrade.split(n); setChanged(); return s; }
    @Override public ItemStack removeItemNoUpdate(int i) { ItemStack s = upgrade; upgrade = ItemStack.EMPTY; return s; }
    /**
     * The count is cut to at most one on the very stack passed in, which is then stored.
     */
    @Override public void setItem(int i, ItemStack s) { upgrade = s; s.setCount(Math.min(1, s.getCount())); setChanged(); }
    @Override public void clearContent() { upgrade = ItemStack.EMPTY; setChanged(); }
    /**
     * Only a dimension module fits, which is the item dimensional() tests for.
     */
    @Override public boolean canPlaceItem(int i, ItemStack s) { return s.is(SyrofenTechnology.DIMENSION_MODULE.get()); }
    /**
     * The reach limit is 8 blocks from the block center, compared squared as 64.
     */
    @Override public boolean stillValid(Player p) { return !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this && p.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64D; }
    /**
     * Drops the module and removes this station from the registry.
     */
    public void dropContents() { Containers.dropContents(level, worldPosition, this); unregister(); }

    @Override public Component getDisplayName() { return Component.literal(stationName()); }
    @Override public AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inv, Player p) {
        // Registers on every menu open, so the registry holds the current name and position.
        register();
        return new TeleporterMenu(id, inv, this);
    }

    @Override
    protected void saveAdditional(CompoundTag t, HolderLookup.Provider lookup) {
        super.saveAdditional(t, lookup);
        t.put("Management", managementConfig.copy());
        t.putUUID("StationId", id);
        // Only lasting settings are saved; fault, status, progress, cooldown and traveller start
        // from their defaults after a load.
        if (target != null) t.putUUID("Target", target);
        t.putString("StationName", name);
        t.putInt("Energy", energy);
        t.putBoolean("Enabled", enabled);
        if (!upgrade.isEmpty()) t.put("Upgrade", upgrade.save(lookup));
    }

    @Override
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider lookup) {
        super.loadAdditional(t, lookup);
        managementConfig = t.getCompound("Management").copy();
        id = t.hasUUID("StationId") ? t.getUUID("StationId") : UUID.randomUUID();
        target = t.hasUUID("Target") ? t.getUUID("Target") : null;
        name = t.getString("StationName");
        // Saved energy is clamped into 0..CAPACITY.
        energy = Math.clamp(t.getInt("Energy"), 0, CAPACITY);
        // A tag without the key loads as enabled.
        enabled = !t.contains("Enabled") || t.getBoolean("Enabled");
        upgrade = ItemStack.parseOptional(lookup, t.getCompound("Upgrade"));
        // Clears any trip state and resets status to 0 after loading.
        cancel(0);
    }

    @Override public AABB getRenderBoundingBox() { return new AABB(worldPosition).inflate(4D); }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // Loops the active animation while the block state's ACTIVE is true and stops otherwise,
        // with a 3-tick transition.
        c.add(new AnimationController<>(this, "field", 3, s -> getBlockState().getValue(TeleporterBlock.ACTIVE) ? s.setAndContinue(RawAnimation.begin().thenLoop("animation.teleporter.active")) : PlayState.STOP));
    }
}

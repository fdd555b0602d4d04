// Stand-in for Minecraft's Entity: position, box, motion, passengers, synched data and save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    public double xo, yo, zo;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, noGravity, shiftKeyDown, wasTouchingWater, wasEyeInWater;
    public float fallDistance;
    public int tickCount;
    private int airSupply = 300;
    private List<Entity> passengers = List.of();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
        var builder = new SynchedEntityData.Builder(this);
        // Only the subclass defines data; Minecraft first defines its own, like shared flags and
        // air supply, kept here as plain fields.
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    /**
     * Ignores custom names and teams, which Minecraft's version applies.
     */
    public Component getDisplayName() { var id = ForgeRegistries.ENTITY_TYPES.getKey(type); return Component.translatable("entity." + id.getNamespace() + "." + id.getPath()); }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public Vec3 getPosition(float partialTick) { return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = type.width / 2;
        bb = new AABB(x - w, y, z - w, x + w, y + type.height, z + w);
    }
    public AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return type.width; }
    public float getBbHeight() { return type.height; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getY() + type.eyeHeight, getZ()); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() {
        return switch ((int) Math.floor(yRot / 90.0 + 0.5) & 3) { case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST; };
    }
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(double x, double y, double z) { double dx = getX() - x, dy = getY() - y, dz = getZ() - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity entity) { return distanceToSqr(entity.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity entity) { return (float) Math.sqrt(distanceToSqr(entity)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /**
     * Fixed false; Minecraft reads the sprinting bit of the shared flags.
     */
    public boolean isSprinting() { return false; }
    public boolean isSpectator() { return false; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isUnderWater() { return wasEyeInWater; }

    // Moves along Y, then X, then Z, each step stopping at the block collision boxes and the boxes of solid entities.
    public void move(MoverType type, Vec3 delta) {
        AABB box = bb, sweep = box.minmax(box.move(delta));
        List<AABB> solids = new ArrayList<>();
        level.getBlockCollisions(this, sweep).forEach(shape -> solids.addAll(shape.toAabbs()));
        for (Entity e : level.getEntities(this, sweep, Entity::canBeCollidedWith)) solids.add(e.getBoundingBox());
        double[] d = {delta.x, delta.y, delta.z};
        // Minecraft resolves Z before X when Z motion is larger; here the order never changes.
        for (var axis : List.of(Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z)) {
            int i = axis.ordinal();
            for (AABB s : solids) if (overlaps(s, box, axis))
                d[i] = d[i] > 0 && s.min(axis) >= box.max(axis) - 1.0E-7 ? Math.min(d[i], s.min(axis) - box.max(axis))
                        : d[i] < 0 && s.max(axis) <= box.min(axis) + 1.0E-7 ? Math.max(d[i], s.max(axis) - box.min(axis)) : d[i];
            box = box.move(i == 0 ? d[0] : 0, i == 1 ? d[1] : 0, i == 2 ? d[2] : 0);
        }
        setPos(getX() + d[0], getY() + d[1], getZ() + d[2]);
        // Leaves fallDistance untouched, unlike Minecraft's move, which accumulates it while
        // falling.
        onGround = delta.y < 0 && d[1] != delta.y;
    }
    private static boolean overlaps(AABB a, AABB b, Direction.Axis skip) {
        for (var axis : Direction.Axis.values()) if (axis != skip && (a.min(axis) >= b.max(axis) - 1.0E-7 || a.max(axis) <= b.min(axis) + 1.0E-7)) return false;
        return true;
    }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }

    public void tick() { baseTick(); }
    public void baseTick() {
        // In Minecraft the level, not baseTick, stores the old position and raises tickCount
        // before calling tick.
        xo = getX(); yo = getY(); zo = getZ();
        tickCount++;
        // Checks one block each, with no fluid push; Minecraft tests fluid height across the whole
        // box.
        wasTouchingWater = level.getFluidState(blockPosition()).is(FluidTags.WATER);
        wasEyeInWater = level.getFluidState(BlockPos.containing(getEyePosition())).is(FluidTags.WATER);
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Always dismounts; Minecraft dismounts only for destroying reasons like DISCARDED, not
        // CHANGED_DIMENSION or UNLOADED_WITH_PLAYER.
        stopRiding();
        for (Entity passenger : passengers) passenger.stopRiding();
    }

    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * Only removal makes this stub invulnerable; Minecraft also counts the invulnerable flag and
     * fire immunity.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved(); }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canRiderInteract() { return false; }

    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
        return item;
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) if (e.vehicle == this) return false;
        // Skips Minecraft's canRide check, which refuses while sneaking or during boarding
        // cooldown.
        if (!force && !vehicle.canAddPassenger(this)) return false;
        stopRiding();
        this.vehicle = vehicle;
        var list = new ArrayList<>(vehicle.passengers);
        list.add(this);
        vehicle.passengers = List.copyOf(list);
        return true;
    }
    public void stopRiding() {
        if (vehicle == null) return;
        var list = new ArrayList<>(vehicle.passengers);
        list.remove(this);
        vehicle.passengers = List.copyOf(list);
        vehicle = null;
    }
    @Nullable public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return passengers; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    protected boolean canAddPassenger(Entity entity) { return passengers.isEmpty(); }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Writes only the UUID; Minecraft also saves position, motion, rotation, air and other
        // base fields, and load reads them back.
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        readAdditionalSaveData(tag);
    }

    @FunctionalInterface
    public interface MoveFunction { void accept(Entity entity, double x, double y, double z); }

    public enum RemovalReason { DISCARDED, CHANGED_DIMENSION, UNLOADED_WITH_PLAYER }
}

/*
 * Runs a lift cabin that a LiftDriveEntity block entity powers, found by the drive's block
 * position and checked against its identity. On each server tick the cabin checks the drive and
 * its floor list, takes the next queued floor, closes its doors over 10 ticks, boards riders and
 * moves at most SPEED per tick, spending MOVE_COST energy per step. On arrival it opens its doors,
 * sets riders down and waits 20 ticks before the next trip. Status, door state and rider offsets
 * live in synced entity data. Clients read that data for the GeckoLib gate and roller animations
 * and smooth the cabin's position through lerpTo.
 */
package ru.syrofen.technology;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class LiftPlatformEntity extends Entity implements GeoEntity {
   /**
    * Energy taken from the drive for each tick of travel; a drive holding less than this stops the
    * cabin with status 4.
    */
   public static final int MOVE_COST = 32;
   /**
    * At 0.1 blocks per tick, a 5-block trip takes 50 travel ticks after the 10 closing ticks.
    */
   public static final double SPEED = 0.1D;
   private static final EntityDataAccessor<Integer> STATUS = SynchedEntityData.defineId(LiftPlatformEntity.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<Boolean> OPEN = SynchedEntityData.defineId(LiftPlatformEntity.class, EntityDataSerializers.BOOLEAN);
   /**
    * Maps each rider's UUID string to its clamped x/z offset from the cabin centre, so clients
    * place riders the same way as the server.
    */
   private static final EntityDataAccessor<CompoundTag> RIDERS = SynchedEntityData.defineId(LiftPlatformEntity.class, EntityDataSerializers.COMPOUND_TAG);
   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
   private BlockPos drivePos = BlockPos.ZERO;
   private UUID driveId = new UUID(0, 0);
   /**
    * Floor Y values waiting in order; request() refuses duplicates and caps the queue at 16.
    */
   private final ArrayDeque<Integer> queue = new ArrayDeque<>();
   private int target;
   /**
    * Ticks left in the door-closing countdown; the cabin moves only once this reaches zero.
    */
   private int closing;
   /**
    * Ticks left to wait after an arrival; while this is non-zero, new requests go to the queue
    * instead of starting a trip.
    */
   private int dwell;
   private boolean active;
   /**
    * Client-only interpolation goal, set by lerpTo and used up in tick.
    */
   private double lerpX;
   private double lerpY;
   private double lerpZ;
   private int lerpSteps;

   public LiftPlatformEntity(EntityType<? extends LiftPlatformEntity> type, Level level) {
      super(type, level);
      this.setNoGravity(true);
   }

   @Override
   protected void defineSynchedData(SynchedEntityData.Builder b) {
      // A new cabin starts at status 1 with its doors open.
      b.define(STATUS, 1);
      b.define(OPEN, true);
      b.define(RIDERS, new CompoundTag());
   }

   public UUID driveIdentity() {
      return driveId;
   }

   public void bind(LiftDriveEntity drive) {
      this.drivePos = drive.getBlockPos().immutable();
      this.driveId = drive.identity();
      // Makes the current rounded height the target, so a freshly bound cabin counts as already at
      // its floor.
      this.target = (int)Math.round(this.getY());
   }

   public LiftDriveEntity drive() {
      // Returns null without loading the chunk, and also when the block there is no longer a drive
      // with the same identity.
      return !this.level().hasChunkAt(this.drivePos)
         ? null
         : this.level().getBlockEntity(this.drivePos) instanceof LiftDriveEntity drive && drive.identity().equals(this.driveId) ? drive : null;
   }

   public int target() {
      return this.target;
   }

   public int status() {
      return this.entityData.get(STATUS);
   }

   public boolean doorsOpen() {
      return this.entityData.get(OPEN);
   }

   /**
    * Returns true if the floor is already the active target or already queued, and false only when
    * 16 floors are waiting. An idle cabin that is not dwelling takes the floor as its target at
    * once.
    */
   public boolean request(int floor) {
      if ((!this.active || floor != this.target) && !this.queue.contains(floor)) {
         if (this.queue.size() >= 16) {
            return false;
         } else {
            if (!this.active && this.dwell == 0) {
               this.target = floor;
               this.active = true;
            } else {
               this.queue.addLast(floor);
            }

            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Gives a 2.9-block-wide square around the entity centre, 3 blocks tall from y.
    */
   public AABB cabinBox(double y) {
      return new AABB(this.getX() - 1.45D, y, this.getZ() - 1.45D, this.getX() + 1.45D, y + 3.0D, this.getZ() + 1.45D);
   }

   // The swept cabin volume must be loaded, inside the world, free of fluids and free of block collisions.
   public boolean clearSpace(double from, double to) {
      // The union of the start and end boxes covers the whole path of one step.
      AABB sweep = this.cabinBox(from).minmax(this.cabinBox(to));

      // Subtracting 1e-6 keeps a max edge that sits on a block boundary from pulling in the next
      // block. For example, maxY 13.0 ends at block 12, not 13.
      for (BlockPos p : BlockPos.betweenClosed(
         BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
         BlockPos.containing(sweep.maxX - 1.0E-6D, sweep.maxY - 1.0E-6D, sweep.maxZ - 1.0E-6D)
      )) {
         if (!this.level().hasChunkAt(p)
            || this.level().isOutsideBuildHeight(p)
            || !this.level().getWorldBorder().isWithinBounds(p)
            || !this.level().getFluidState(p).isEmpty()) {
            return false;
         }
      }

      return !this.level().getBlockCollisions(this, sweep).iterator().hasNext();
   }

   private boolean atStop(List<Integer> floors) {
      // True when the cabin is within 1e-5 of any floor height.
      return floors.stream().anyMatch(y -> Math.abs(this.getY() - y) < 1.0E-5D);
   }

   private void unload() {
      // Iterates over a copy because stopRiding changes the passenger list.
      for (Entity p : List.copyOf(this.getPassengers())) {
         Vec3 offset = this.offset(p);
         p.stopRiding();
         // Puts each rider at its stored offset, 0.25 above the cabin origin, then clears the
         // offsets.
         p.teleportTo(this.getX() + offset.x, this.getY() + 0.25D, this.getZ() + offset.z);
         p.fallDistance = 0.0F;
      }

      this.entityData.set(RIDERS, new CompoundTag());
   }

   private Vec3 offset(Entity passenger) {
      // A rider with no stored entry gets an empty tag, so it is placed at the centre.
      CompoundTag t = this.entityData.get(RIDERS).getCompound(passenger.getUUID().toString());
      return new Vec3(t.getDouble("x"), 0.25D, t.getDouble("z"));
   }

   // Mounts everything standing on the floor, remembering each rider's horizontal offset from the centre.
   private boolean board() {
      // Picks up living entities and dropped items whose feet are within 0.3 of the floor surface
      // at cabin Y plus 0.25.
      List<Entity> candidates = this.level()
         .getEntities(
            this,
            new AABB(this.getX() - 1.35D, this.getY() + 0.15D, this.getZ() - 1.35D, this.getX() + 1.35D, this.getY() + 0.65D, this.getZ() + 1.35D),
            e -> (e instanceof LivingEntity || e instanceof ItemEntity)
               && !e.isPassenger()
               && e.isAlive()
               && Math.abs(e.getY() - (this.getY() + 0.25D)) < 0.3D
         );
      // Boarding is refused as a whole if it would exceed 64 riders, or if any candidate carries
      // riders or is taller than 2.7 in a 3-block cabin.
      if (candidates.size() + this.getPassengers().size() <= 64 && !candidates.stream().anyMatch(e -> e.isVehicle() || e.getBbHeight() > 2.7D)) {
         CompoundTag offsets = this.entityData.get(RIDERS).copy();

         for (Entity e : candidates) {
            CompoundTag t = new CompoundTag();
            // Keeps the entity's edge inside the walls, at no more than 1.2 from centre. For
            // example, width 0.6 gives 1.45 - 0.3 = 1.15; width 0.2 gives 1.35, which is capped to
            // 1.2.
            double margin = Math.min(1.2D, 1.45D - e.getBbWidth() / 2.0F);
            t.putDouble("x", Math.clamp(e.getX() - this.getX(), -margin, margin));
            t.putDouble("z", Math.clamp(e.getZ() - this.getZ(), -margin, margin));
            offsets.put(e.getUUID().toString(), t);
            // A refused mount makes board return false before the new offsets are published, and
            // tick then holds with status 5.
            if (!e.startRiding(this, true)) {
               return false;
            }
         }

         this.entityData.set(RIDERS, offsets);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Doors open and riders leave only if the cabin is exactly at a floor; between floors, riders
    * stay mounted while it is held.
    */
   private void hold(int status, List<Integer> floors) {
      this.entityData.set(STATUS, status);
      if (this.atStop(floors)) {
         this.entityData.set(OPEN, true);
         this.unload();
      }

      this.setDeltaMovement(Vec3.ZERO);
   }

   @Override
   public void tick() {
      super.tick();
      // Motion and gravity are forced every tick so the cabin moves only through setPos.
      this.setDeltaMovement(Vec3.ZERO);
      this.setNoGravity(true);
      if (this.level().isClientSide) {
         if (this.lerpSteps > 0) {
            // Covers 1/lerpSteps of the remaining gap. With 3 steps, that is a third, then half of
            // the rest, then all of what is left.
            this.setPos(this.getX() + (this.lerpX - this.getX()) / this.lerpSteps, this.getY() + (this.lerpY - this.getY()) / this.lerpSteps, this.getZ() + (this.lerpZ - this.getZ()) / this.lerpSteps);
            this.lerpSteps--;
         }
      } else {
         LiftDriveEntity drive = this.drive();
         // The drive must also report this cabin as its own platform; otherwise status 6 is shown
         // and nothing moves.
         if (drive != null && drive.platform() == this) {
            List<Integer> floors = drive.floors();
            if (floors == null) {
               this.entityData.set(STATUS, 8);
            } else if (!floors.isEmpty() && !(this.getY() < floors.getFirst() - 1.0E-5D) && !(this.getY() > floors.getLast() + 1.0E-5D)) {
               if (!this.active) {
                  this.entityData.set(STATUS, 1);
                  this.entityData.set(OPEN, true);
                  if (this.dwell > 0) {
                     this.dwell--;
                     return;
                  }

                  if (this.queue.isEmpty()) {
                     return;
                  }

                  // The next trip starts only after the dwell has run out and something is queued.
                  this.target = this.queue.removeFirst();
                  this.active = true;
               }

               // A target that has been removed from the floor list leaves the cabin active but
               // stopped with status 6.
               if (!floors.contains(this.target)) {
                  this.entityData.set(STATUS, 6);
               } else if (Math.abs(this.getY() - this.target) < 1.0E-5D) {
                  // Snaps to the exact integer height so that small floating-point drift does not
                  // build up over trips.
                  this.setPos(this.getX(), this.target, this.getZ());
                  this.active = false;
                  this.dwell = 20;
                  this.entityData.set(STATUS, 1);
                  this.entityData.set(OPEN, true);
                  this.unload();
                  drive.setChanged();
               } else if (!drive.enabled()) {
                  this.hold(7, floors);
               } else if (drive.fault() != 0) {
                  this.hold(9, floors);
               } else if (drive.storedEnergy() < MOVE_COST) {
                  this.hold(4, floors);
               } else {
                  // Moves toward the target by at most SPEED. From 10.95 with target 11, the step
                  // is only 0.05, so the cabin lands on the floor.
                  double next = this.getY() + Math.copySign(Math.min(SPEED, Math.abs(this.target - this.getY())), this.target - this.getY());
                  // Space is checked before the doors start closing, so a blocked shaft keeps the
                  // doors open if the cabin is at a floor.
                  if (!this.clearSpace(this.getY(), next)) {
                     this.hold(5, floors);
                  } else {
                     // Open doors start a 10-tick closing countdown, shown as status 2, with no
                     // energy spent.
                     if (this.doorsOpen()) {
                        this.entityData.set(OPEN, false);
                        this.closing = 10;
                     }

                     if (this.closing > 0) {
                        this.closing--;
                        this.entityData.set(STATUS, 2);
                     } else {
                        // Boarding happens only while the cabin is empty, on the first tick after
                        // the doors close. With no one to board, board returns true and the cabin
                        // travels empty.
                        if (this.getPassengers().isEmpty() && !this.board()) {
                           this.hold(5, floors);
                           return;
                        }

                        // Energy is spent before the move, and riders are then moved to the new
                        // height.
                        drive.spendPower(MOVE_COST);
                        this.setPos(this.getX(), next, this.getZ());

                        for (Entity p : this.getPassengers()) {
                           this.positionRider(p);
                           p.fallDistance = 0.0F;
                        }

                        this.entityData.set(STATUS, 3);
                        drive.setChanged();
                     }
                  }
               }
            } else {
               this.entityData.set(STATUS, 6);
            }
         } else {
            this.entityData.set(STATUS, 6);
         }
      }
   }

   @Override
   protected boolean canAddPassenger(Entity e) {
      // Keeps to the same 64-rider cap that board checks.
      return this.getPassengers().size() < 64;
   }

   @Override
   protected void positionRider(Entity p, MoveFunction move) {
      if (this.hasPassenger(p)) {
         Vec3 offset = this.offset(p);
         // Places riders at their stored offsets, 0.25 above the cabin origin, each time the cabin
         // positions them.
         move.accept(p, this.getX() + offset.x, this.getY() + 0.25D, this.getZ() + offset.z);
         p.fallDistance = 0.0F;
      }
   }

   @Override
   public boolean canRiderInteract() {
      return true;
   }

   @Override
   public boolean canBeCollidedWith() {
      return true;
   }

   @Override
   public boolean isPickable() {
      return true;
   }

   @Override
   public boolean isPushable() {
      return false;
   }

   /**
    * Rejects all damage, so the cabin cannot be broken by attacks.
    */
   @Override
   public boolean hurt(DamageSource source, float amount) {
      return false;
   }

   @Override
   public InteractionResult interact(Player p, InteractionHand hand) {
      if (!this.level().isClientSide) {
         LiftDriveEntity drive = this.drive();
         // A sneaking player holding a wrench can take back the cabin only when it is empty and
         // not in the closing (2) or travelling (3) states.
         if (p.isShiftKeyDown() && p.getItemInHand(hand).is(SyrofenTechnology.WRENCH.get()) && this.getPassengers().isEmpty() && this.status() != 2 && this.status() != 3) {
            if (drive != null) {
               // Tells the drive to forget this cabin before it is discarded.
               drive.release(this.getUUID());
            }

            ItemStack item = new ItemStack(SyrofenTechnology.LIFT_PLATFORM_ITEM.get());
            // Drops the item at the player's feet if the inventory is full.
            if (!p.getInventory().add(item)) {
               p.drop(item, false);
            }

            this.discard();
         } else if (p instanceof ServerPlayer server && drive != null && drive.valid(p)) {
            server.openMenu(drive, drive.getBlockPos());
         }
      }

      return InteractionResult.sidedSuccess(this.level().isClientSide);
   }

   @Override
   public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
      this.lerpX = x;
      this.lerpY = y;
      this.lerpZ = z;
      // At least 1 step, so the division in the client tick never divides by zero.
      this.lerpSteps = Math.max(1, steps);
      this.setYRot(yaw);
   }

   @Override
   protected void addAdditionalSaveData(CompoundTag t) {
      t.putLong("DrivePos", this.drivePos.asLong());
      t.putUUID("DriveId", this.driveId);
      t.putInt("Target", this.target);
      t.putBoolean("Active", this.active);
      t.putInt("Closing", this.closing);
      t.putInt("Dwell", this.dwell);
      // The queue is saved in order as an int array and rebuilt in the same order.
      t.putIntArray("Queue", this.queue.stream().mapToInt(Integer::intValue).toArray());
      t.put("Riders", this.entityData.get(RIDERS));
      t.putBoolean("Open", this.doorsOpen());
   }

   @Override
   protected void readAdditionalSaveData(CompoundTag t) {
      this.drivePos = BlockPos.of(t.getLong("DrivePos"));
      // A tag without a drive id falls back to the zero UUID that a new cabin starts with.
      this.driveId = t.hasUUID("DriveId") ? t.getUUID("DriveId") : new UUID(0, 0);
      this.target = t.getInt("Target");
      this.active = t.getBoolean("Active");
      // Clamping keeps the loaded counters within the ranges that tick sets.
      this.closing = Math.clamp(t.getInt("Closing"), 0, 10);
      this.dwell = Math.clamp(t.getInt("Dwell"), 0, 20);
      this.queue.clear();

      for (int y : t.getIntArray("Queue")) {
         // Floors beyond the 16-entry limit are dropped when loading.
         if (this.queue.size() < 16) {
            this.queue.add(y);
         }
      }

      this.entityData.set(RIDERS, t.getCompound("Riders"));
      this.entityData.set(OPEN, t.getBoolean("Open"));
      this.setNoGravity(true);
   }

   @Override
   public AnimatableInstanceCache getAnimatableInstanceCache() {
      return this.cache;
   }

   @Override
   public void registerControllers(AnimatableManager.ControllerRegistrar c) {
      // Plays and holds the open or close gate animation, following the synced door flag.
      c.add(
         new AnimationController<>(
            this,
            "gates",
            0,
            s -> s.setAndContinue(RawAnimation.begin().thenPlayAndHold(this.doorsOpen() ? "animation.lift.open" : "animation.lift.close"))
         )
      );
      // Loops the roller animation only while status is 3, which tick sets after each travel step.
      c.add(
         new AnimationController<>(
            this,
            "rollers",
            0,
            s -> this.status() == 3
                  ? s.setAndContinue(RawAnimation.begin().thenLoop("animation.lift.travel"))
                  : PlayState.STOP
         )
      );
   }
}

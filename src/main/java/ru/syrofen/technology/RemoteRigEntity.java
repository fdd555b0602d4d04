/*
 * Models a remote-driven mining rig: a 32-slot inventory whose slots 0-4 hold large batteries that
 * form the energy pool and slots 5-31 hold cargo. An operator sets movement and boring inputs, and
 * each server tick spends that energy to turn, bore a 3x3 face two blocks ahead and creep forward,
 * leaving a numeric status code for the step. The server pushes energy, cargo, status and activity
 * flags to clients through synched entity data; the menu reads them through a ContainerData that
 * splits each value into two 16-bit halves. Pairing binds a controller id and an owner, and a dock
 * claim lasts only two game ticks, so it has to be renewed every tick to stay docked. portable()
 * and restorePortable() carry the inventory, enabled flag and health between the placed rig and
 * its item form.
 */
package ru.syrofen.technology;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RemoteRigEntity extends Entity implements Container, MenuProvider, GeoEntity {
    /**
     * Energy units charged per 0.1-block movement step, per 90-degree turn and per block broken.
     */
    public static final int MOVE_COST = 8;
    public static final int TURN_COST = 4;
    public static final int BORE_COST = 200;
    /**
     * Mirrors of server-side values, because clients can't see the battery stacks or the status
     * field; energy(), cargoSlots(), status() and docked() read these on the client.
     */
    private static final EntityDataAccessor<Integer> ENERGY = SynchedEntityData.defineId(RemoteRigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARGO = SynchedEntityData.defineId(RemoteRigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATUS = SynchedEntityData.defineId(RemoteRigEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> MOVING = SynchedEntityData.defineId(RemoteRigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BORING = SynchedEntityData.defineId(RemoteRigEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DOCKED = SynchedEntityData.defineId(RemoteRigEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Slots 0-4 are battery slots and 5-31 are the 27 cargo slots; every loop below relies on this
     * split.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(32, ItemStack.EMPTY);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The controller and owner are set together by pair() and cleared together by unlink(); the
     * operator is whoever is driving right now and is never saved.
     */
    private UUID controller;
    private UUID owner;
    private UUID operator;
    private boolean enabled = true;
    private int health = 40;
    /**
     * forward and turn are kept in -1..1 by inputs(); cooldown counts down the ticks until the
     * next block may be bored, and turnDelay the 8 ticks between turns.
     */
    private int forward;
    private int turn;
    private int cooldown;
    private int turnDelay;
    // 0 idle, 1 boring, 2 no energy, 3 cargo full, 4 unbreakable block, 5 no ground,
    // 6 unloaded chunk, 7 break denied, 8 disabled, 9 blocked, 10 docked
    private int status;
    private boolean bore;
    /**
     * Position of the light block placed by lamp(); clearSavedLight makes the first server tick
     * after loading remove a light left over from before the save.
     */
    private BlockPos workLight;
    private boolean clearSavedLight;
    /**
     * Target pose for client-side interpolation, set by lerpTo() and consumed by tick().
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYaw;
    private int lerpSteps;
    private BlockPos dockPos;
    /**
     * dockUntil is the last game tick the current claim counts for; dockBlockedUntil is the tick
     * before which new claims are refused after leaving a dock.
     */
    private long dockUntil = Long.MIN_VALUE;
    private long dockBlockedUntil = Long.MIN_VALUE;

    public RemoteRigEntity(EntityType<? extends RemoteRigEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ENERGY, 0);
        builder.define(CARGO, 0);
        builder.define(STATUS, 0);
        builder.define(MOVING, false);
        builder.define(BORING, false);
        builder.define(DOCKED, false);
    }

    /**
     * On the server, sums the charge of each large battery in slots 0-4, so batteries holding
     * 100000 and 250000 give 350000; the client returns the last synched value.
     */
    public int energy() {
        if (level().isClientSide) return entityData.get(ENERGY);
        int total = 0;
        for (int i = 0; i < 5; i++) if (items.get(i).is(SyrofenTechnology.LARGE_BATTERY.get())) total += EnergyCellItem.charge(items.get(i));
        return total;
    }

    /**
     * Each battery adds 400000, so five give 2000000, which still fits in an int; slots holding
     * other items add nothing.
     */
    public int capacity() {
        int n = 0;
        for (int i = 0; i < 5; i++) if (items.get(i).is(SyrofenTechnology.LARGE_BATTERY.get())) n += 400000;
        return n;
    }

    /**
     * Counts occupied cargo slots, not items, so the result runs from 0 to 27.
     */
    public int cargoSlots() {
        if (level().isClientSide) return entityData.get(CARGO);
        int n = 0;
        for (int i = 5; i < 32; i++) if (!items.get(i).isEmpty()) n++;
        return n;
    }

    public int status() {
        return level().isClientSide ? entityData.get(STATUS) : status;
    }

    public boolean moving() {
        return entityData.get(MOVING);
    }

    public boolean boring() {
        return entityData.get(BORING);
    }

    public boolean enabled() {
        return enabled;
    }

    public UUID operator() {
        return operator;
    }

    /**
     * All three must hold: the stack is a remote controller, its ControllerId matches this rig,
     * and the player is the recorded owner.
     */
    public boolean paired(ItemStack stack, Player player) {
        CompoundTag tag = RemoteControllerItem.tag(stack);
        return stack.is(SyrofenTechnology.REMOTE_CONTROLLER.get()) && tag.hasUUID("ControllerId") && tag.getUUID("ControllerId").equals(controller) && player.getUUID().equals(owner);
    }

    /**
     * Reuses the controller's existing id or mints a random one, then writes the ids and the
     * dimension back into the stack's custom data. Once the rig is bound, only the same controller
     * held by the same owner can pair again; anyone else gets false and nothing changes.
     */
    public boolean pair(ItemStack stack, Player player) {
        if (!stillValid(player)) return false;
        CompoundTag tag = RemoteControllerItem.tag(stack);
        UUID id = tag.hasUUID("ControllerId") ? tag.getUUID("ControllerId") : UUID.randomUUID();
        if (controller != null && (!id.equals(controller) || !player.getUUID().equals(owner))) return false;
        controller = id;
        owner = player.getUUID();
        tag.putUUID("ControllerId", id);
        tag.putUUID("RigId", getUUID());
        tag.putString("RigDimension", level().dimension().location().toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    /**
     * Ends any control session before forgetting the binding, so no operator stays attached to an
     * unpaired rig.
     */
    public void unlink() {
        RigControlSessions.stopRig(this);
        controller = null;
        owner = null;
    }

    public void toggle() {
        enabled = !enabled;
        if (!enabled) RigControlSessions.stopRig(this);
    }

    /**
     * Taking control pulls the rig out of any dock; both taking and releasing control reset the
     * inputs so no stale command carries over.
     */
    void operator(UUID id) {
        if (id != null) leaveDock();
        operator = id;
        clearInputs();
    }

    /**
     * On the server, docked means a claim exists, has not expired, its chunk is loaded and the
     * block entity there is still a DockEntity.
     */
    public boolean docked() {
        if (level().isClientSide) return entityData.get(DOCKED);
        return dockPos != null && level().getGameTime() <= dockUntil
                && level().hasChunkAt(dockPos)
                && level().getBlockEntity(dockPos) instanceof DockEntity;
    }

    /**
     * Refused while someone is driving, after removal, while disabled, during the 40-tick block
     * after leaving, or when a different dock already holds a valid claim. A claim made at game
     * time 100 sets dockUntil to 102, so docked() stays true through tick 102 unless it is
     * renewed.
     */
    public boolean claimDock(BlockPos pos) {
        if (level().isClientSide
                || operator != null
                || isRemoved()
                || !enabled
                || level().getGameTime() < dockBlockedUntil
                || docked() && !dockPos.equals(pos)) {
            return false;
        }
        dockPos = pos.immutable();
        dockUntil = level().getGameTime() + 2;
        clearInputs();
        entityData.set(DOCKED, true);
        return true;
    }

    /**
     * Only the dock that holds the claim can release it; calls for any other position are ignored.
     */
    public void clearDock(BlockPos pos) {
        if (dockPos == null || !dockPos.equals(pos)) return;
        dockPos = null;
        dockUntil = Long.MIN_VALUE;
        entityData.set(DOCKED, false);
    }

    /**
     * Leaving at game time 500 refuses new claims until tick 540, so a dock can't grab the rig
     * again the moment it drives off.
     */
    public void leaveDock() {
        dockPos = null;
        dockUntil = Long.MIN_VALUE;
        dockBlockedUntil = level().getGameTime() + 40;
        entityData.set(DOCKED, false);
    }

    /**
     * Limits the request to free capacity, then fills batteries in slot order up to 400000 each
     * and returns how much was taken. Example: capacity 800000, energy 750000 and a request of
     * 100000 accept 50000; a negative request or a rig with no batteries accepts 0.
     */
    public int chargeFromDock(int amount) {
        int remaining = Math.clamp(amount, 0, capacity() - energy());
        int accepted = remaining;
        for (int i = 0; i < 5 && remaining > 0; i++) {
            if (!items.get(i).is(SyrofenTechnology.LARGE_BATTERY.get())) continue;
            int current = EnergyCellItem.charge(items.get(i));
            int add = Math.min(remaining, 400000 - current);
            EnergyCellItem.charge(items.get(i), current + add);
            remaining -= add;
        }
        return accepted - remaining;
    }

    /**
     * Values outside -1..1 are clamped, so an input of 5 acts as 1.
     */
    public void inputs(int forward, int turn, boolean bore) {
        this.forward = Math.clamp(forward, -1, 1);
        this.turn = Math.clamp(turn, -1, 1);
        this.bore = bore;
    }

    /**
     * Also zeroes velocity, drops the moving and boring flags and removes the work light, so the
     * rig shows idle at once.
     */
    public void clearInputs() {
        turn = 0;
        forward = 0;
        bore = false;
        setDeltaMovement(Vec3.ZERO);
        entityData.set(MOVING, false);
        entityData.set(BORING, false);
        clearLight();
    }

    /**
     * Refuses non-positive amounts, a disabled rig, or a shortfall, and then takes nothing.
     * Otherwise drains slots in order: with 150 and 500 stored, spending 200 leaves 0 and 450.
     */
    public boolean spend(int amount) {
        if (amount <= 0 || !enabled || energy() < amount) return false;
        int left = amount;
        for (int i = 0; i < 5 && left > 0; i++) {
            int stored = EnergyCellItem.charge(items.get(i));
            int taken = Math.min(left, stored);
            if (taken > 0) {
                EnergyCellItem.charge(items.get(i), stored - taken);
                left -= taken;
            }
        }
        return true;
    }

    /**
     * Checks the four points 1.25 blocks out on each horizontal axis and 0.03 below the given
     * position; each block there must be loaded, have a sturdy top face and hold no fluid.
     */
    public boolean supported(Vec3 position) {
        for (double x : new double[]{-1.25, 1.25})
            for (double z : new double[]{-1.25, 1.25}) {
                BlockPos below = BlockPos.containing(position.x + x, position.y - 0.03, position.z + z);
                if (!level().hasChunkAt(below) || !level().getBlockState(below).isFaceSturdy(level(), below, Direction.UP) || !level().getFluidState(below).isEmpty()) return false;
            }
        return true;
    }

    public boolean canPlace() {
        return supported(position()) && level().noCollision(this, getBoundingBox());
    }

    /**
     * Copies the cargo stacks so drops can be fitted in trial form; the real slots change only
     * after the block has been broken.
     */
    private NonNullList<ItemStack> cargoCopy() {
        NonNullList<ItemStack> result = NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; i < 27; i++) result.set(i, items.get(i + 5).copy());
        return result;
    }

    /**
     * Tops up matching stacks first, then fills empty slots up to the max stack size, changing the
     * given list as it goes. Example: 70 cobblestone against a stack of 60 adds 4, then puts 64
     * and 2 into two empty slots.
     */
    private boolean insert(NonNullList<ItemStack> cargo, ItemStack offered) {
        ItemStack remaining = offered.copy();
        for (ItemStack slot : cargo) if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
            int add = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
            slot.grow(add);
            remaining.shrink(add);
            if (remaining.isEmpty()) return true;
        }
        for (int i = 0; i < cargo.size(); i++) if (cargo.get(i).isEmpty()) {
            int add = Math.min(remaining.getCount(), remaining.getMaxStackSize());
            cargo.set(i, remaining.copyWithCount(add));
            remaining.shrink(add);
            if (remaining.isEmpty()) return true;
        }
        return remaining.isEmpty();
    }

    /**
     * Breaks at most one block per call: the first non-air, non-light block in a 3x3 face two
     * blocks ahead, scanned bottom row first and from -1 to +1 across. Returns true only when a
     * block was broken; a clear face sets status 0 and returns false.
     */
    public boolean drillOne(ServerPlayer player) {
        if (!enabled || energy() < BORE_COST) {
            status = 2;
            return false;
        }
        Direction facing = getDirection();
        Direction side = facing.getClockWise();
        BlockPos center = blockPosition().relative(facing, 2);
        // Cargo counts as full only when all 27 slots are occupied and each is at its max stack
        // size.
        if (cargoSlots() == 27 && items.subList(5, 32).stream().allMatch(s -> s.getCount() >= s.getMaxStackSize())) {
            status = 3;
            return false;
        }
        for (int y = 0; y < 3; y++) for (int offset = -1; offset <= 1; offset++) {
            BlockPos pos = center.relative(side, offset).above(y);
            if (!level().hasChunkAt(pos)) {
                status = 6;
                return false;
            }
            BlockState state = level().getBlockState(pos);
            if (state.isAir() || state.is(Blocks.LIGHT)) continue;
            // Tool checks and drops are worked out with a fresh diamond pickaxe.
            ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
            // Fluids, unbreakable blocks (negative destroy speed), blocks not mineable with a
            // pickaxe, blocks needing a better tool, and blocks with a block entity all stop
            // boring with status 4.
            if (!state.getFluidState().isEmpty() || state.getDestroySpeed(level(), pos) < 0 || !state.is(BlockTags.MINEABLE_WITH_PICKAXE) ||
                    state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state) || state.hasBlockEntity()) {
                status = 4;
                return false;
            }
            // A negative result means the Forge break event was cancelled for this player.
            if (ForgeHooks.onBlockBreakEvent(level(), player.gameMode.getGameModeForPlayer(), player, pos) < 0) {
                status = 7;
                return false;
            }
            List<ItemStack> drops = Block.getDrops(state, (ServerLevel) level(), pos, null, player, tool);
            NonNullList<ItemStack> cargo = cargoCopy();
            // If any drop doesn't fit, the copy is thrown away and the block stays, so no items
            // are lost.
            for (ItemStack drop : drops) if (!insert(cargo, drop)) {
                status = 3;
                return false;
            }
            // Energy is spent and cargo committed only after the block is gone, so a refused break
            // costs nothing.
            if (!state.onDestroyedByPlayer(level(), pos, player, true, level().getFluidState(pos))) {
                status = 7;
                return false;
            }
            state.getBlock().destroy(level(), pos, state);
            spend(BORE_COST);
            for (int i = 0; i < 27; i++) items.set(i + 5, cargo.get(i));
            // Cooldown is six ticks per point of destroy speed, rounded up, with at least 10:
            // speed 1.5 gives 9 and so 10, while speed 3.0 gives 18.
            cooldown = Math.max(10, (int) Math.ceil(state.getDestroySpeed(level(), pos) * 6));
            status = 1;
            return true;
        }
        status = 0;
        return false;
    }

    /**
     * Places a level-14 light block one above the centre of the bore face, only into air; when the
     * rig moves or turns, the old light is removed first.
     */
    private void lamp() {
        BlockPos next = blockPosition().relative(getDirection(), 2).above();
        if (workLight != null && !workLight.equals(next)) clearLight();
        if (workLight == null && level().hasChunkAt(next) && level().getBlockState(next).isAir()) {
            level().setBlock(next, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 14), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            workLight = next;
        }
    }

    /**
     * With the chunk unloaded, workLight is kept so removal can be tried again later; a block no
     * longer a light is left alone but forgotten.
     */
    public void clearLight() {
        if (workLight == null || !level().hasChunkAt(workLight)) return;
        if (level().getBlockState(workLight).is(Blocks.LIGHT)) level().setBlock(workLight, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        workLight = null;
    }

    /**
     * Same 3x3 area as drillOne; an unloaded position counts as not clear.
     */
    public boolean boringFaceClear() {
        Direction facing = getDirection();
        Direction side = facing.getClockWise();
        BlockPos center = blockPosition().relative(facing, 2);
        for (int y = 0; y < 3; y++) for (int offset = -1; offset <= 1; offset++) {
            BlockPos pos = center.relative(side, offset).above(y);
            if (!level().hasChunkAt(pos)) return false;
            BlockState state = level().getBlockState(pos);
            if (!state.isAir() && !state.is(Blocks.LIGHT)) return false;
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Each client tick covers 1/lerpSteps of the remaining distance, so three steps cover
            // a third, then half of the rest, then the remainder.
            if (lerpSteps > 0) {
                setPos(getX() + (lerpX - getX()) / lerpSteps, getY() + (lerpY - getY()) / lerpSteps, getZ() + (lerpZ - getZ()) / lerpSteps);
                setYRot(Mth.rotLerp(1 / (float) lerpSteps, getYRot(), lerpYaw));
                lerpSteps--;
            }
            return;
        }
        if (clearSavedLight) {
            clearLight();
            clearSavedLight = false;
        }
        boolean moved = false;
        boolean working = false;
        // Base status by priority: disabled, then docked, then empty; the steps below may
        // overwrite it.
        status = !enabled ? 8 : docked() ? 10 : energy() == 0 ? 2 : 0;
        if (cooldown > 0) cooldown--;
        if (turnDelay > 0) turnDelay--;
        // The operator is looked up by UUID each tick; if they are offline or their session is no
        // longer valid, the session is stopped.
        ServerPlayer player = operator == null ? null : level().getServer().getPlayerList().getPlayer(operator);
        if (player != null && RigControlSessions.valid(player, this)) {
            if (turn != 0 && turnDelay == 0) {
                if (spend(TURN_COST)) {
                    // Turns snap to the next cardinal direction, since the new yaw is built from
                    // getDirection() rather than the current raw yaw.
                    setYRot(getDirection().toYRot() + turn * 90);
                    turnDelay = 8;
                } else status = 2;
            }
            if (bore) {
                if (cooldown == 0) working = drillOne(player);
                else working = enabled && energy() >= BORE_COST && status != 3;
                if (working) lamp();
            }
            // Driving forward waits while boring until the face ahead is clear; reversing is
            // always allowed.
            if (forward != 0 && !(forward > 0 && bore && !boringFaceClear())) {
                Direction facing = getDirection();
                Vec3 delta = new Vec3(facing.getStepX() * 0.1 * forward, 0, facing.getStepZ() * 0.1 * forward);
                Vec3 next = position().add(delta);
                if (energy() < MOVE_COST) status = 2;
                else if (!supported(next)) status = 5;
                else if (!level().noCollision(this, getBoundingBox().move(delta))) status = status == 0 ? 9 : status;
                else if (spend(MOVE_COST)) {
                    move(MoverType.SELF, delta);
                    moved = true;
                }
            }
        } else if (operator != null) {
            RigControlSessions.stopRig(this);
        }
        if (!working) clearLight();
        // Unsupported rigs fall, gaining 0.08 per tick up to 0.8, with horizontal velocity
        // dropped.
        if (onGround() && supported(position())) setDeltaMovement(Vec3.ZERO);
        else {
            setDeltaMovement(0, Math.max(-0.8, getDeltaMovement().y - 0.08), 0);
            move(MoverType.SELF, getDeltaMovement());
        }
        // Synched values are pushed once per tick, after every change above.
        entityData.set(DOCKED, docked());
        entityData.set(MOVING, moved);
        entityData.set(BORING, working);
        entityData.set(ENERGY, energy());
        entityData.set(CARGO, cargoSlots());
        entityData.set(STATUS, status);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYaw = yaw;
        // At least one step, so the division in tick() never divides by zero.
        lerpSteps = Math.max(1, steps);
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level().isClientSide) if (stack.is(SyrofenTechnology.REMOTE_CONTROLLER.get()))
            player.displayClientMessage(Component.translatable(pair(stack, player) ? "gui.lectoriatechnology.rig_paired" : "gui.lectoriatechnology.rig_pair_busy"), true);
        else if (player.isShiftKeyDown() && stack.is(SyrofenTechnology.WRENCH.get())) {
            RigControlSessions.stopRig(this);
            ItemStack carried = new ItemStack(SyrofenTechnology.REMOTE_RIG_ITEM.get());
            carried.set(DataComponents.CUSTOM_DATA, CustomData.of(portable()));
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            discard();
        } else if (player instanceof ServerPlayer server) server.openMenu(this, buf -> buf.writeInt(getId()));
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Every accepted hit costs at least 1 of 40 health, rounded up, and ends any control session.
     * At zero the contents drop and a plain rig item, without saved data, spawns.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || amount <= 0) return false;
        health -= Math.max(1, (int) Math.ceil(amount));
        RigControlSessions.stopRig(this);
        if (health <= 0) {
            Containers.dropContents(level(), blockPosition(), this);
            clearContent();
            spawnAtLocation(new ItemStack(SyrofenTechnology.REMOTE_RIG_ITEM.get()));
            discard();
        }
        return true;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Server-side cleanup on any removal, so neither a session nor a light block outlives the
        // rig.
        if (!level().isClientSide) {
            RigControlSessions.stopRig(this);
            clearLight();
        }
        super.remove(reason);
    }

    @Override
    public int getContainerSize() {
        return 32;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Battery slots take only large batteries; cargo slots take anything.
        return slot >= 0 && slot < 32 && (slot >= 5 || stack.is(SyrofenTechnology.LARGE_BATTERY.get()));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Battery slots accept only single large batteries; an empty stack may always be placed to
        // clear a slot.
        if (slot < 5 && !stack.isEmpty() && (!canPlaceItem(slot, stack) || stack.getCount() != 1)) throw new IllegalArgumentException("Wrong rig battery");
        items.set(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(items, slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // Reach is 8 blocks, compared as a squared distance of 64.
        return !isRemoved() && player.level() == level() && player.distanceToSqr(this) <= 64;
    }

    // Each value is sent as two 16-bit halves: even index low, odd index high.
    public final ContainerData data = new ContainerData() {
        @Override
        public int getCount() {
            // Eleven values at two halves each: six rig stats followed by the charge of each
            // battery slot.
            return 22;
        }

        @Override
        public int get(int i) {
            int value;
            switch (i / 2) {
                case 0 -> value = energy();
                case 1 -> value = capacity();
                case 2 -> value = cargoSlots();
                case 3 -> value = health;
                case 4 -> value = enabled ? 1 : 0;
                case 5 -> value = status;
                // Value indices 6 to 10 map to battery slots 0 to 4.
                default -> value = EnergyCellItem.charge(items.get(i / 2 - 6));
            }
            // Example: energy 350000 is sent as low half 22320 and high half 5.
            return i % 2 == 0 ? value & 0xffff : value >>> 16;
        }

        @Override
        public void set(int i, int value) {
        }
    };

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new RemoteRigMenu(id, inventory, this);
    }

    /**
     * Holds only the inventory, enabled flag and health; pairing, dock state and the light are not
     * carried.
     */
    public CompoundTag portable() {
        CompoundTag tag = new CompoundTag();
        ContainerHelper.saveAllItems(tag, items, level().registryAccess());
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Health", health);
        return tag;
    }

    public void restorePortable(CompoundTag tag) {
        items.clear();
        ContainerHelper.loadAllItems(tag, items, level().registryAccess());
        // Non-battery items in slots 0-4 are discarded and battery counts forced to 1, matching
        // setItem's rule.
        for (int i = 0; i < 5; i++) if (!items.get(i).isEmpty()) if (!items.get(i).is(SyrofenTechnology.LARGE_BATTERY.get())) items.set(i, ItemStack.EMPTY);
        else items.get(i).setCount(1);
        // Missing keys give an enabled rig at full health; saved health is clamped to 1..40.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        health = tag.contains("Health") ? Math.clamp(tag.getInt("Health"), 1, 40) : 40;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Pairing is saved only when both controller and owner are set, so a half binding is never
        // written.
        tag.merge(portable());
        if (controller != null && owner != null) {
            tag.putUUID("ControllerId", controller);
            tag.putUUID("Owner", owner);
        }
        if (workLight != null) tag.putLong("WorkLight", workLight.asLong());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        restorePortable(tag);
        controller = tag.hasUUID("ControllerId") ? tag.getUUID("ControllerId") : null;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        operator = null;
        dockPos = null;
        dockBlockedUntil = Long.MIN_VALUE;
        dockUntil = Long.MIN_VALUE;
        clearInputs();
        entityData.set(DOCKED, false);
        if (tag.contains("WorkLight")) {
            workLight = BlockPos.of(tag.getLong("WorkLight"));
            clearSavedLight = true;
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Each animation loops while its synched flag is true and stops as soon as the flag
        // clears.
        controllers.add(new AnimationController<>(this, "tracks", 0, state -> moving() ? state.setAndContinue(RawAnimation.begin().thenLoop("animation.remote_rig.move")) : PlayState.STOP));
        controllers.add(new AnimationController<>(this, "head", 0, state -> boring() ? state.setAndContinue(RawAnimation.begin().thenLoop("animation.remote_rig.drill")) : PlayState.STOP));
    }
}

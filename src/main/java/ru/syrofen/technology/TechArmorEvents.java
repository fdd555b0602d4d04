/*
 * Applies powered armor effects on the server each player tick, and through Forge event hooks. The
 * tick gives a speed modifier with energy drain for legs, places a light block ahead of a lamp
 * helmet, pulls items with a chest magnet, and gives underwater air and thrust plus chest flight
 * with heat tracking. Most effects run only when a TechArmorItem.spend succeeds or an energy check
 * passes; flight heat and its overheat lock persist in the chest stack's custom data between
 * ticks. Other handlers scale fall and hurt damage, boost and charge drill mining, and move stored
 * contents out of armor that breaks, is crafted, or is placed in an anvil or grindstone.
 */
package ru.syrofen.technology;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerDestroyItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "lectoriatechnology")
public final class TechArmorEvents {
    /**
     * Fixed id for the transient speed modifier, so tick can test for, add and remove exactly this
     * one modifier.
     */
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("lectoriatechnology", "exo_speed");
    // Server-side counter of ticks spent airborne; reset while powered flight is active so the player isn't kicked
    private static final Field FLOAT_TICKS = ObfuscationReflectionHelper.findField(ServerGamePacketListenerImpl.class, "f_9737_");

    /**
     * Every slot check goes through here, so it is true only for a TechArmorItem of the given kind
     * that TechArmorItem.active also accepts.
     */
    public static boolean is(ItemStack stack, int kind) { return stack.getItem() instanceof TechArmorItem armor && armor.kind == kind && TechArmorItem.active(stack); }

    public static boolean lamp(Player player) { return is(player.getItemBySlot(EquipmentSlot.HEAD), 1); }

    /**
     * Traces two blocks along the look vector from the eyes against colliders, ignoring fluids. On
     * a hit it returns the cell in front of the hit face; for example, hitting a block's west face
     * gives the block just west of it. Otherwise it returns the block holding the ray's end.
     */
    public static BlockPos lightPosition(Player player) {
        Vec3 end = player.getEyePosition().add(player.getLookAngle().scale(2));
        BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos().relative(hit.getDirection()) : BlockPos.containing(end);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent.Post event) {
        Player player = event.player;
        // Effects are applied only on the server; client ticks stop here.
        if (player.level().isClientSide) return;
        tick(player);
    }

    public static void tick(Player player) {
        ItemStack legs = player.getItemBySlot(EquipmentSlot.LEGS), head = player.getItemBySlot(EquipmentSlot.HEAD), chest = player.getItemBySlot(EquipmentSlot.CHEST);
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // The threshold of 4 matches the per-tick drain below, so the modifier is kept only while
        // one more tick can be paid for.
        boolean fast = player.isAlive() && !player.isSpectator() && is(legs, 2) && TechArmorItem.energy(legs) >= 4;
        if (attr != null) {
            // The presence check keeps the same id from being added twice; ADD_MULTIPLIED_TOTAL
            // with 0.20 scales final speed by 1.2.
            if (fast && attr.getModifier(SPEED) == null) attr.addTransientModifier(new AttributeModifier(SPEED, 0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Removing whenever not fast clears the bonus on death, spectator mode, low energy or
            // unequipping.
            if (!fast) attr.removeModifier(SPEED);
        }
        if (player.isAlive() && !player.isSpectator()) {
            // Drains only while moving: horizontal velocity above about 0.045 blocks per tick
            // (squared 0.002), or an actual position change above 0.01 blocks since last tick.
            if (fast && (player.getDeltaMovement().horizontalDistanceSqr() > 0.002D || Math.pow(player.getX() - player.xo, 2) + Math.pow(player.getZ() - player.zo, 2) > 0.0001D)) TechArmorItem.spend(legs, 4);
            // Runs every 10 ticks, and the 10 energy is spent before the placement checks, so it
            // is charged even when no block ends up placed.
            if (player.level().getGameTime() % 10L == 0L && lamp(player) && TechArmorItem.spend(head, 10)) {
                BlockPos pos = lightPosition(player);
                // Places only in a loaded chunk inside the border and build height, where the
                // player may use the helmet, and only into air.
                if (player.level() instanceof ServerLevel level && level.hasChunkAt(pos) && level.getWorldBorder().isWithinBounds(pos) && !level.isOutsideBuildHeight(pos) && player.mayUseItemAt(pos, Direction.UP, head) && level.getBlockState(pos).isAir()) {
                    // The snapshot is taken before setBlock so that a cancelled Forge place event
                    // can restore the previous state.
                    BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
                    level.setBlock(pos, TechArmorContent.LIGHT.get().defaultBlockState(), Block.UPDATE_ALL);
                    // If the place event is not cancelled, a block tick is scheduled 20 ticks
                    // later on the placed light block.
                    if (ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) snapshot.restore(true, false); else level.scheduleTick(pos, TechArmorContent.LIGHT.get(), 20);
                }
            }
            // Magnet pulls are attempted every 10 ticks.
            if (player.level().getGameTime() % 10L == 0L && is(chest, 1)) magnet(player, chest);
            // The low-energy warning appears every 100 ticks below 4000 energy and goes to the
            // action bar (overlay flag true).
            if (player.level().getGameTime() % 100L == 0L && is(legs, 1) && TechArmorItem.energy(legs) < 4000)
                player.displayClientMessage(Component.translatable("gui.lectoriatechnology.armor_low"), true);
            // Module 4 costs 10 energy per underwater tick and adds 8 air, capped at the maximum.
            if (is(chest, 2) && TechArmorItem.module(chest) == 4 && player.isUnderWater() && TechArmorItem.spend(chest, 10)) {
                player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + 8));
                // Sprint thrust adds 0.025 along the look vector, but only while speed is below
                // 0.4 blocks per tick (squared 0.16).
                if (player.isSprinting() && player.getDeltaMovement().lengthSqr() < 0.16D) {
                    player.setDeltaMovement(player.getDeltaMovement().add(player.getLookAngle().scale(0.025D)));
                    // The server changed the velocity, so the motion is resent to the client every
                    // 4th tick.
                    if (player instanceof ServerPlayer server && player.level().getGameTime() % 4L == 0L)
                        server.connection.send(new ClientboundSetEntityMotionPacket(player));
                }
            }
            // Called for any kind 2 chest, even inactive or with another module, so that flight's
            // heat can still cool down; flight does its own eligibility check.
            if (chest.getItem() instanceof TechArmorItem armor && armor.kind == 2) flight(player, chest, TechArmorNetwork.boost(player));
        }
    }

    /**
     * Scans a box inflated by 4, then keeps only items within a radius of 4 (squared 16) that are
     * alive, past their pickup delay and in sight.
     */
    public static void magnet(Player player, ItemStack chest) {
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(4))) {
            if (item.hasPickUpDelay() || !item.isAlive() || item.distanceToSqr(player) > 16 || !player.hasLineOfSight(item)) continue;
            // Ownership is read from the saved entity data, and items owned by another player are
            // skipped.
            CompoundTag data = item.saveWithoutId(new CompoundTag());
            if (data.hasUUID("Owner") && !data.getUUID("Owner").equals(player.getUUID())) continue;
            // Each pulled item costs 4 energy; the first failed spend ends the whole scan.
            if (!TechArmorItem.spend(chest, 4)) break;
            Vec3 delta = player.position().add(0.0D, 0.5D, 0.0D).subtract(item.position());
            // Sets a speed of 0.3 toward a point half a block above the feet; items within 0.2
            // blocks are left alone so a near-zero vector is never normalized.
            if (delta.lengthSqr() > 0.04D) item.setDeltaMovement(delta.normalize().scale(0.3D));
        }
    }

    public static void flight(Player player, ItemStack chest, boolean boost) {
        // Stored heat is clamped to 0..120 in case the data holds out-of-range values.
        CompoundTag tag = DrillItem.tag(chest); int heat = Math.clamp(tag.getInt("ArmorHeat"), 0, 120); boolean locked = tag.getBoolean("ArmorOverheated");
        boolean can = player.isAlive() && !player.isSpectator() && !player.isPassenger() && !player.isInWater() && is(chest, 2) && TechArmorItem.module(chest) == 1;
        // The 800-energy spend is tested last, so nothing is charged when boost is off, the lock
        // is set or the player is not eligible.
        boolean flying = can && boost && !locked && TechArmorItem.spend(chest, 800);
        if (flying) {
            // Heat rises by 1 per powered tick; from 0, 120 continuous ticks set the lock.
            heat = Math.min(120, heat + 1);
            if (heat == 120) locked = true;
            // The with call overrides the added Y, so new Y is min(0.35, oldY + 0.08): -0.5
            // becomes -0.42, and 0.3 becomes 0.35.
            player.setDeltaMovement(player.getDeltaMovement().add(0, 0.08, 0).with(Direction.Axis.Y, Math.min(0.35, player.getDeltaMovement().y + 0.08)));
            player.fallDistance = 0.0F;
        } else {
            // Cools by 2 per tick, and the lock clears only at 0; from 120 that takes 60 unpowered
            // ticks.
            heat = Math.max(0, heat - 2);
            if (heat == 0) locked = false;
            // Glide mode caps descent at 0.12 per tick for 40 energy. It counts as flying, so
            // motion packets and the airborne-counter reset still apply.
            if (can && !player.onGround() && player.getDeltaMovement().y < -0.12D && TechArmorItem.spend(chest, 40)) {
                player.setDeltaMovement(player.getDeltaMovement().with(Direction.Axis.Y, -0.12D));
                player.fallDistance = 0.0F;
                flying = true;
            }
        }
        // Custom data is rewritten only when heat or lock changed, which avoids replacing the
        // stack component every tick.
        if (tag.getInt("ArmorHeat") != heat || tag.getBoolean("ArmorOverheated") != locked) {
            tag.putInt("ArmorHeat", heat); tag.putBoolean("ArmorOverheated", locked); chest.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        if (flying && player instanceof ServerPlayer server) {
            if (player.level().getGameTime() % 4L == 0L) server.connection.send(new ClientboundSetEntityMotionPacket(player));
            // Zeroed on every flying tick; a reflection failure becomes an unchecked exception
            // rather than being ignored.
            try { FLOAT_TICKS.setInt(server.connection, 0); } catch (IllegalAccessException exception) { throw new IllegalStateException("Cannot acknowledge powered armor flight", exception); }
        }
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof Player player) {
            ItemStack legs = player.getItemBySlot(EquipmentSlot.LEGS);
            // Both sides check for 400 energy, but only the server spends it. The client still
            // adds the 0.22 upward boost, so its predicted jump matches the server's.
            if (is(legs, 2) && TechArmorItem.energy(legs) >= 400) {
                if (!player.level().isClientSide) TechArmorItem.spend(legs, 400);
                player.setDeltaMovement(player.getDeltaMovement().add(0, 0.22, 0));
            }
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide) {
            ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
            // Falls over 3 blocks cost ceil(distance × 100), so 7.5 blocks costs 750. Damage is
            // then scaled by 0.75 for kind 0, 0.5 for kind 1 and 0.25 otherwise.
            if (TechArmorItem.active(boots) && event.getDistance() > 3.0F && TechArmorItem.spend(boots, (int) Math.ceil(event.getDistance() * 100.0F)))
                event.setDamageMultiplier(event.getDamageMultiplier() * (((TechArmorItem) boots.getItem()).kind == 0 ? 0.75F : ((TechArmorItem) boots.getItem()).kind == 1 ? 0.50F : 0.25F));
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide) {
            ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
            // Ignores inactive chests, non-positive damage and damage that bypasses
            // invulnerability or armor.
            if (!TechArmorItem.active(chest) || event.getAmount() <= 0.0F || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY) || event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) return;
            float fraction = is(chest, 0) && event.getSource().is(DamageTypes.LIGHTNING_BOLT) ? 0.50F : is(chest, 2) && TechArmorItem.module(chest) == 2 ? 0.30F : 0.0F;
            // Costs ceil(amount × fraction × 1000): 6 lightning damage on kind 0 costs 3000 energy
            // and leaves 3 damage. If the spend fails, the damage is unchanged.
            if (fraction > 0.0F && TechArmorItem.spend(chest, (int) Math.ceil(event.getAmount() * fraction * 1000.0F))) event.setAmount(event.getAmount() * (1.0F - fraction));
        }
    }

    @SubscribeEvent
    public static void speed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        ItemStack legs = player.getItemBySlot(EquipmentSlot.LEGS);
        // Only checks energy; the 100 per block is charged in mined, once the break goes ahead.
        if (is(legs, 1) && TechArmorItem.energy(legs) >= 100 && player.getMainHandItem().is(SyrofenTechnology.DRILL.get()) && DrillItem.tag(player.getMainHandItem()).getBoolean("Powered"))
            event.setNewSpeed(event.getNewSpeed() * 1.35F);
    }

    /**
     * LOWEST priority lets other handlers cancel first, so energy is charged only for breaks that
     * stand and that DrillItem.canMine allows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mined(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        ItemStack legs = player.getItemBySlot(EquipmentSlot.LEGS);
        if (!event.isCanceled() && is(legs, 1) && player.getMainHandItem().is(SyrofenTechnology.DRILL.get()) && DrillItem.canMine(player.getMainHandItem(), player, event.getState(), event.getPos()))
            TechArmorItem.spend(legs, 100);
    }

    @SubscribeEvent
    public static void broken(PlayerDestroyItemEvent event) {
        // The destroyed stack can arrive with count 0, which counts as empty. Its count is raised
        // to 1 while contents are read and cleared, and the finally block restores it.
        ItemStack original = event.getOriginal(); if (event.getEntity().level().isClientSide || original == ItemStack.EMPTY) return;
        int count = original.getCount(); NonNullList<ItemStack> contents = null;
        try {
            if (count == 0) original.setCount(1);
            // Stored contents are replaced with 11 empty slots, so they cannot be recovered twice.
            if (original.getItem() instanceof TechArmorItem) { contents = TechArmorItem.contents(original); TechArmorItem.contents(original, NonNullList.withSize(11, ItemStack.EMPTY)); }
        } finally { original.setCount(count); }
        // Each stored stack goes into the inventory, or is dropped at the player when it does not
        // fit.
        if (contents != null) for (ItemStack stack : contents) if (!stack.isEmpty() && !event.getEntity().getInventory().add(stack)) event.getEntity().drop(stack, false);
    }

    /**
     * Drops per-player network state keyed by UUID when the player leaves.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { TechArmorNetwork.clear(event.getEntity().getUUID()); }

    /**
     * True when any stored slot of a TechArmorItem holds something.
     */
    public static boolean loaded(ItemStack armor) { return armor.getItem() instanceof TechArmorItem && TechArmorItem.contents(armor).stream().anyMatch(stack -> !stack.isEmpty()); }

    /**
     * Cancelling removes the anvil result whenever the right slot holds loaded armor.
     */
    @SubscribeEvent
    public static void anvil(AnvilUpdateEvent event) { if (loaded(event.getRight())) event.setCanceled(true); }

    @SubscribeEvent
    public static void grindstone(GrindstoneEvent.OnPlaceItem event) {
        // Only blocks the grindstone when both slots are filled and at least one holds loaded
        // armor.
        if (!event.getTopItem().isEmpty() && !event.getBottomItem().isEmpty() && (loaded(event.getTopItem()) || loaded(event.getBottomItem()))) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity().level().isClientSide) return;
        // Every crafting-grid slot is checked, and loaded armor has its contents emptied into the
        // player's inventory or dropped.
        for (int i = 0; i < event.getInventory().getContainerSize(); i++) {
            ItemStack armor = event.getInventory().getItem(i);
            if (loaded(armor)) {
                NonNullList<ItemStack> contents = TechArmorItem.contents(armor); TechArmorItem.contents(armor, NonNullList.withSize(11, ItemStack.EMPTY));
                for (ItemStack stack : contents) if (!stack.isEmpty() && !event.getEntity().getInventory().add(stack)) event.getEntity().drop(stack, false);
            }
        }
    }
}

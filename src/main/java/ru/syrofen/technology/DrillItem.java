/*
 * Ties a pickaxe-tier drill to a BackpackEntity so that it mines only while the pack is reachable,
 * enabled, cabled, in range and holds at least COST energy. The stack's custom data stores the
 * link (DrillId, PackId, PackDimension, PackPos) and cached readings (DrillStatus, Powered,
 * PackCharge, CableLength, DistanceTenths). updateCache refreshes those readings on each inventory
 * tick and after connect, disconnect, mining and use. Speed, tooltip, bar and animation read only
 * the cached values, while canMine and status recompute from the live pack each call.
 */
package ru.syrofen.technology;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DrillItem extends Item implements GeoItem {
    /**
     * Energy taken from the pack per mined block and the minimum charge for status 6; the tooltip
     * shows half of it (200 shown as 100), as it does for pack charge.
     */
    public static final int COST = 200;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DrillItem() {
        super(new Properties().stacksTo(1).component(DataComponents.TOOL,
                Tiers.DIAMOND.createToolProperties(BlockTags.MINEABLE_WITH_PICKAXE)));
    }

    /**
     * Returns a copy, so edits to the result reach the stack only through the private tag(stack,
     * tag) overload; a stack without custom data yields an empty tag.
     */
    public static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Replaces the whole custom data component with the given tag.
     */
    private static void tag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Null until connect has stored an id on this stack.
     */
    public static UUID identity(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.hasUUID("DrillId") ? tag.getUUID("DrillId") : null;
    }

    /**
     * Resolves the pack only when every stored field still matches: same dimension, loaded chunk,
     * a BackpackEntity at PackPos whose identity equals PackId, and a pack that reports being
     * bound to this drill and player; any mismatch gives null.
     */
    public static BackpackEntity linkedPack(ItemStack stack, Player player) {
        CompoundTag tag = tag(stack);
        Level level = player.level();
        if (!tag.hasUUID("PackId") || !tag.hasUUID("DrillId")
                || !level.dimension().location().toString().equals(tag.getString("PackDimension"))) return null;
        BlockPos position = BlockPos.of(tag.getLong("PackPos"));
        // The loaded-chunk test comes first, so a pack in an unloaded area counts as unreachable.
        if (!level.hasChunkAt(position)
                || !(level.getBlockEntity(position) instanceof BackpackEntity pack)
                || !pack.identity().equals(tag.getUUID("PackId"))
                || !pack.boundTo(tag.getUUID("DrillId"), player.getUUID())) return null;
        return pack;
    }

    // 0 unlinked, 1 pack unreachable, 2 disabled, 3 no cable, 4 out of range, 5 low energy, 6 ready
    public static int status(ItemStack stack, Player player) {
        CompoundTag tag = tag(stack);
        if (!tag.hasUUID("PackId")) return 0;
        if (!player.level().dimension().location().toString().equals(tag.getString("PackDimension"))) return 1;
        BackpackEntity pack = linkedPack(stack, player);
        if (pack == null) return 1;
        if (!pack.enabled()) return 2;
        if (pack.length() == 0) return 3;
        if (!pack.inRange(player)) return 4;
        if (pack.energy() < COST) return 5;
        return 6;
    }

    /**
     * Beyond status 6, the block must be pickaxe-mineable, must not have negative hardness
     * (unbreakable), and if it requires a correct tool, the drill's diamond-tier tool component
     * must qualify.
     */
    public static boolean canMine(ItemStack stack, Player player, BlockState state, BlockPos position) {
        return status(stack, player) == 6
                && state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                && state.getDestroySpeed(player.level(), position) >= 0.0F
                && (!state.requiresCorrectToolForDrops() || stack.isCorrectToolForDrops(state));
    }

    /**
     * Reuses an existing DrillId so packs keep recognising the same drill, and creates a random
     * one for a fresh stack. The stack is written only after bind succeeds, so a busy pack leaves
     * the old link intact.
     */
    public static boolean connect(ItemStack stack, Player player, BackpackEntity pack) {
        if (!stack.is(SyrofenTechnology.DRILL.get()) || !pack.stillValid(player)) return false;
        CompoundTag tag = tag(stack);
        UUID drill = tag.hasUUID("DrillId") ? tag.getUUID("DrillId") : UUID.randomUUID();
        // Looked up before the tag is rewritten, because afterwards the stored fields point at the
        // new pack.
        BackpackEntity previous = linkedPack(stack, player);
        if (!pack.bind(drill, player.getUUID())) {
            player.displayClientMessage(Component.translatable("gui.lectoriatechnology.pack_busy"), true);
            return false;
        }
        // Skipped when relinking to the same pack so the fresh binding is not undone.
        if (previous != null && previous != pack) previous.disconnect();
        tag.putUUID("DrillId", drill);
        tag.putUUID("PackId", pack.identity());
        tag.putString("PackDimension", player.level().dimension().location().toString());
        tag.putLong("PackPos", pack.getBlockPos().asLong());
        tag(stack, tag);
        updateCache(stack, player);
        player.displayClientMessage(Component.translatable(
                "gui.lectoriatechnology.drill_connected", pack.length()), true);
        return true;
    }

    /**
     * The pack is resolved before the link fields are removed, since linkedPack needs them;
     * DrillId stays so a later connect reuses it.
     */
    public static void disconnect(ItemStack stack, Player player) {
        BackpackEntity pack = linkedPack(stack, player);
        if (pack != null) pack.disconnect();
        CompoundTag tag = tag(stack);
        for (String key : new String[] {"PackId", "PackDimension", "PackPos"}) tag.remove(key);
        tag(stack, tag);
        updateCache(stack, player);
    }

    /**
     * Builds the readings on a copy and writes back only if something changed. DistanceTenths
     * example: 7.34 blocks becomes 73.4, rounds to 73, and the tooltip shows 7.3.
     */
    private static void updateCache(ItemStack stack, Player player) {
        CompoundTag tag = tag(stack);
        int status = status(stack, player);
        BackpackEntity pack = linkedPack(stack, player);
        tag.putInt("DrillStatus", status);
        tag.putBoolean("Powered", status == 6);
        tag.putInt("PackCharge", pack == null ? 0 : pack.energy());
        tag.putInt("CableLength", pack == null ? 0 : pack.length());
        tag.putInt("DistanceTenths", pack == null ? 0 : (int) Math.round(
                player.position().distanceTo(Vec3.atCenterOf(pack.getBlockPos())) * 10.0));
        if (!tag.equals(tag(stack))) tag(stack, tag);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Gives the stack a GeckoLib id on the server so its animation state can be tracked per
        // stack.
        if (level instanceof ServerLevel serverLevel) GeoItem.getOrAssignId(stack, serverLevel);
        if (entity instanceof Player player) updateCache(stack, player);
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Uses the cached Powered flag, so speed follows the pack only as fast as updateCache
        // runs; unpowered means speed 0.
        return tag(stack).getBoolean("Powered") && state.is(BlockTags.MINEABLE_WITH_PICKAXE) ? 8.0F : 0.0F;
    }

    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos position, Player player) {
        // Returning true cancels the break; creative players bypass every check, otherwise a
        // refusal shows the current status.
        if (player.isCreative()) return false;
        if (canMine(stack, player, player.level().getBlockState(position), position)) return false;
        player.displayClientMessage(Component.translatable(
                "gui.lectoriatechnology.drill_status." + status(stack, player)), true);
        return true;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos position, LivingEntity miner) {
        if (!level.isClientSide && miner instanceof Player player && !player.isCreative()) {
            BackpackEntity pack = linkedPack(stack, player);
            // Energy is charged only when canMine still holds at break time; the cache is then
            // refreshed so the new charge is stored on the stack.
            if (canMine(stack, player, state, position) && pack != null) pack.consume(COST);
            updateCache(stack, player);
        }
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            // Sneaking unlinks; a plain use refreshes the cache and reports the live status.
            if (player.isShiftKeyDown()) disconnect(stack, player);
            else {
                updateCache(stack, player);
                player.displayClientMessage(Component.translatable(
                        "gui.lectoriatechnology.drill_status." + status(stack, player)), true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CompoundTag tag = tag(stack);
        // Reads the cached status, so a stack never ticked shows status 0 because missing ints
        // read as 0.
        tooltip.add(Component.translatable("gui.lectoriatechnology.drill_status." + tag.getInt("DrillStatus")));
        if (tag.hasUUID("PackId")) {
            BlockPos position = BlockPos.of(tag.getLong("PackPos"));
            tooltip.add(Component.translatable("gui.lectoriatechnology.drill_pack_pos",
                    position.getX(), position.getY(), position.getZ()));
            tooltip.add(Component.translatable("gui.lectoriatechnology.drill_distance",
                    tag.getInt("DistanceTenths") / 10.0D, tag.getInt("CableLength")));
            // Halved for display, matching the cost line below.
            tooltip.add(Component.translatable("gui.lectoriatechnology.drill_energy",
                    tag.getInt("PackCharge") / 2));
        }
        tooltip.add(Component.translatable("gui.lectoriatechnology.drill_cost", COST / 2));
        tooltip.add(Component.translatable("gui.lectoriatechnology.drill_help"));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return tag(stack).hasUUID("PackId");
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Full width 13 at 200000 charge; for example 100000 gives 1300000 / 200000 = 6. Long
        // arithmetic keeps charge times 13 from overflowing, and the clamp caps charge above
        // 200000.
        return Math.clamp(
                (int) (tag(stack).getInt("PackCharge") * 13L / 200000L), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Colour follows the cached Powered flag only.
        return tag(stack).getBoolean("Powered") ? 0x64D4B1 : 0xE87562;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean isPerspectiveAware() {
        return true;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops the work animation only while powered and held; GUI, ground and item-frame views
        // stop it, as does a missing stack.
        controllers.add(new AnimationController<>(this, "drill", 0, state -> {
            ItemStack stack = state.getData(DataTickets.ITEMSTACK);
            ItemDisplayContext mode = state.getData(DataTickets.ITEM_RENDER_PERSPECTIVE);
            if (stack == null || !tag(stack).getBoolean("Powered")
                    || mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.GROUND
                    || mode == ItemDisplayContext.FIXED) return PlayState.STOP;
            return state.setAndContinue(RawAnimation.begin().thenLoop("animation.drill.work"));
        }));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // Created on first request and reused afterwards.
            private ru.syrofen.technology.client.DrillRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) renderer = new ru.syrofen.technology.client.DrillRenderer();
                return renderer;
            }
        });
    }
}

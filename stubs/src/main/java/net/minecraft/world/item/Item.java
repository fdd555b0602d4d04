// Stand-in for Minecraft's Item: default components from its properties and the overridable item behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    final Map<DataComponentType<?>, Object> components;
    @Nullable private final Item craftingRemainingItem;

    public Item(Properties properties) { components = Map.copyOf(properties.components); craftingRemainingItem = properties.craftingRemainingItem; }

    @Override public Item asItem() { return this; }
    public String getDescriptionId() { var id = ForgeRegistries.ITEMS.getKey(this); return "item." + id.getNamespace() + "." + id.getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public boolean hasCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem != null; }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}
    public boolean isBarVisible(ItemStack stack) { return stack.getDamageValue() > 0; }
    public int getBarWidth(ItemStack stack) { return Math.clamp(Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage()), 0, 13); }
    /**
     * Always green here; the game shifts the colour from green to red as damage grows.
     */
    public int getBarColor(ItemStack stack) { return 0x00FF00; }

    public float getDestroySpeed(ItemStack stack, BlockState state) { Tool tool = stack.get(DataComponents.TOOL); return tool == null ? 1.0F : tool.getMiningSpeed(state); }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { Tool tool = stack.get(DataComponents.TOOL); return tool != null && tool.isCorrectForDrops(state); }
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        if (!stack.has(DataComponents.TOOL)) return false;
        // Always costs 1 durability here; the game uses the tool's damage-per-block value and
        // skips the cost when it is zero.
        if (!level.isClientSide && state.getDestroySpeed(level, pos) != 0) stack.hurtAndBreak(1, miner, EquipmentSlot.MAINHAND);
        return true;
    }
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) { return false; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    public interface TooltipContext { @Nullable HolderLookup.Provider registries(); }

    public static class Properties {
        /**
         * Starts empty here; the game's properties start from common default components such as a
         * max stack size of 64.
         */
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        @Nullable private Item craftingRemainingItem;

        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }
        public Properties durability(int max) { return component(DataComponents.MAX_DAMAGE, max).component(DataComponents.MAX_STACK_SIZE, 1).component(DataComponents.DAMAGE, 0); }
        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }
    }
}

// Stand-in for Minecraft's ItemStack: an item, a count and a component map, with vanilla split/merge and NBT form.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerDestroyItemEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new HashMap<>());
    private static final List<NbtForm<?>> FORMS = List.of(
            new NbtForm<>("minecraft:custom_data", DataComponents.CUSTOM_DATA, (out, key, v, r) -> out.put(key, v.copyTag()), (in, key, r) -> CustomData.of(in.getCompound(key))),
            new NbtForm<>("minecraft:block_entity_data", DataComponents.BLOCK_ENTITY_DATA, (out, key, v, r) -> out.put(key, v.copyTag()), (in, key, r) -> CustomData.of(in.getCompound(key))),
            new NbtForm<>("minecraft:damage", DataComponents.DAMAGE, (out, key, v, r) -> out.putInt(key, v), (in, key, r) -> in.getInt(key)),
            new NbtForm<>("minecraft:container", DataComponents.CONTAINER, (out, key, v, r) -> out.put(key, v.save(r)), (in, key, r) -> ItemContainerContents.load(in.getCompound(key), r)));

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item.asItem(), count, new HashMap<>(item.asItem().components)); }
    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> components) { this.item = item; this.count = count; this.components = components; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item item) { return getItem() == item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }

    public ItemStack split(int n) {
        ItemStack part = copyWithCount(Math.min(n, getCount()));
        shrink(part.getCount());
        return part;
    }
    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, new HashMap<>(components)); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentMap map) { for (var type : map.keySet()) set((DataComponentType<Object>) type, map.get(type)); }

    /**
     * A stack with no MAX_STACK_SIZE component counts as stacking to 64 here, while Minecraft
     * falls back to 1.
     */
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || getDamageValue() == 0); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /**
     * The UNBREAKABLE component is not checked, so a stack with MAX_DAMAGE and DAMAGE counts as
     * damageable here even when unbreakable, unlike Minecraft.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0 && has(DataComponents.DAMAGE); }
    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }

    /**
     * Damage is applied on either side and taken in full. Unlike Minecraft, no Unbreaking or other
     * enchantment lowers it, and an entity in a client-side level wears the stack too.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || entity instanceof Player p && p.isCreative() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage < getMaxDamage()) return;
        shrink(1);
        if (entity instanceof Player player) MinecraftForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, this, slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND));
    }

    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : getItem().getDescription(); }
    public boolean hasCraftingRemainingItem() { return getItem().hasCraftingRemainingItem(this); }
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) { getItem().mineBlock(this, level, state, pos, player); }
    public boolean onBlockStartBreak(BlockPos pos, Player player) { return !isEmpty() && getItem().onBlockStartBreak(this, pos, player); }
    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) { getItem().inventoryTick(this, level, entity, slot, selected); }

    /**
     * Only the four component types in FORMS are written, and only where they differ from the
     * item's defaults, and parseOptional reads back only those four. Any other component, such as
     * a custom name, is lost on save, whereas Minecraft saves every changed component.
     */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", ForgeRegistries.ITEMS.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        for (NbtForm<?> form : FORMS) form.write(this, saved, registries);
        if (!saved.getAllKeys().isEmpty()) tag.put("components", saved);
        return tag;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.contains("id")) return EMPTY;
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(tag.getString("id")));
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag saved = tag.getCompound("components");
        for (NbtForm<?> form : FORMS) form.read(stack, saved, registries);
        return stack;
    }

    @Override public String toString() { return getCount() + " " + ForgeRegistries.ITEMS.getKey(getItem()); }

    private record NbtForm<T>(String key, DataComponentType<T> type, Writer<T> writer, Reader<T> reader) {
        interface Writer<T> { void write(CompoundTag out, String key, T value, HolderLookup.Provider registries); }
        interface Reader<T> { T read(CompoundTag in, String key, HolderLookup.Provider registries); }

        void write(ItemStack stack, CompoundTag out, HolderLookup.Provider registries) {
            T value = stack.get(type);
            if (value != null && !value.equals(stack.item.components.get(type))) writer.write(out, key, value, registries);
        }
        void read(ItemStack stack, CompoundTag in, HolderLookup.Provider registries) { if (in.contains(key)) stack.set(type, reader.read(in, key, registries)); }
    }
}

// Stand-in for Minecraft's ItemContainerContents: an immutable copy of a container's stacks, as an item component.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /**
     * Keeps trailing empty stacks, unlike Minecraft, which trims them and gives EMPTY for an
     * all-empty list.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) { return new ItemContainerContents(items.stream().map(ItemStack::copy).toList()); }
    public void copyInto(NonNullList<ItemStack> list) { for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY); }

    /**
     * Minecraft encodes this component through its codec and has no such NBT methods.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        var list = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        copyInto(list);
        return ContainerHelper.saveAllItems(new CompoundTag(), list, registries);
    }
    public static ItemContainerContents load(CompoundTag tag, HolderLookup.Provider registries) {
        int size = 0;
        for (var item : tag.getList("Items", 10)) size = Math.max(size, (((CompoundTag) item).getByte("Slot") & 255) + 1);
        var list = NonNullList.withSize(size, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        return new ItemContainerContents(List.copyOf(list));
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            ItemStack a = items.get(i), b = other.items.get(i);
            if (a.getCount() != b.getCount() || !ItemStack.isSameItemSameComponents(a, b)) return false;
        }
        return true;
    }
    @Override public int hashCode() { return items.stream().mapToInt(s -> s.getCount() * 31 + s.getItem().hashCode()).sum(); }
}

// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour slots and the offhand, as one container.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    private NonNullList<ItemStack> list(int slot) {
        for (NonNullList<ItemStack> list : compartments) { if (slot < list.size()) return list; slot -= list.size(); }
        return null;
    }
    private int local(int slot) { return slot >= 40 ? slot - 40 : slot >= 36 ? slot - 36 : slot; }

    @Override public int getContainerSize() { return 41; }
    @Override public boolean isEmpty() { return compartments.stream().allMatch(l -> l.stream().allMatch(ItemStack::isEmpty)); }
    @Override public ItemStack getItem(int slot) { var list = list(slot); return list == null ? ItemStack.EMPTY : list.get(local(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { var list = list(slot); if (list != null) list.set(local(slot), stack); }
    @Override public ItemStack removeItem(int slot, int amount) { var list = list(slot); return list == null ? ItemStack.EMPTY : ContainerHelper.removeItem(list, local(slot), amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { var list = list(slot); return list == null ? ItemStack.EMPTY : ContainerHelper.takeItem(list, local(slot)); }
    /**
     * Empty here; the game counts inventory changes.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player.isAlive() && player.distanceToSqr(this.player) <= 64; }
    @Override public void clearContent() { compartments.forEach(List::clear); }

    public int countItem(Item item) {
        int n = 0;
        for (var list : compartments) for (ItemStack s : list) if (s.is(item)) n += s.getCount();
        return n;
    }
    public boolean contains(ItemStack stack) {
        for (var list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            int slot = slotWithRemainingSpace(stack);
            if (slot < 0) slot = freeSlot();
            if (slot >= 0) addResource(slot, stack);
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.isCreative()) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }

    private int freeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }

    private boolean hasSpace(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.getMaxStackSize() > 1 && existing.getCount() < getMaxStackSize(existing);
    }
    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasSpace(getSelected(), stack)) return selected;
        if (hasSpace(offhand.get(0), stack)) return 40;
        for (int i = 0; i < items.size(); i++) if (hasSpace(items.get(i), stack)) return i;
        return -1;
    }
    private void addResource(int slot, ItemStack stack) {
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) { existing = stack.copyWithCount(0); setItem(slot, existing); }
        int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
        existing.grow(moved);
        stack.shrink(moved);
    }

    public void tick() {
        // Flags selected only in the main list here; the game passes selected == i for every
        // compartment, so an armour or offhand slot with that index is flagged too.
        for (var list : compartments) for (int i = 0; i < list.size(); i++)
            if (!list.get(i).isEmpty()) list.get(i).inventoryTick(player.level(), player, i, selected == i && list == items);
    }
}

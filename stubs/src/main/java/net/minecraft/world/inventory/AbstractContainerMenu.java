// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, the carried stack, clicks and shift-moves.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final List<DataRef> dataSlots = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    // The stand-in client's copy of this server menu: broadcastChanges brings its slots and data in step, as the game's packets do
    public AbstractContainerMenu remote;

    private record DataRef(ContainerData data, int index) {}

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    /**
     * Returns null for a menu built without a type; the game throws UnsupportedOperationException
     * instead.
     */
    public MenuType<?> getType() { return menuType; }

    public abstract boolean stillValid(Player player);
    public abstract ItemStack quickMoveStack(Player player, int index);
    public boolean clickMenuButton(Player player, int id) { return false; }

    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) dataSlots.add(new DataRef(data, i)); }
    public Slot getSlot(int index) { return slots.get(index); }
    public void setData(int id, int value) { var ref = dataSlots.get(id); ref.data().set(ref.index(), value); }
    public void broadcastChanges() {
        if (remote == null) return;
        for (int i = 0; i < Math.min(slots.size(), remote.slots.size()); i++) remote.slots.get(i).set(slots.get(i).getItem().copy());
        for (int i = 0; i < dataSlots.size(); i++) remote.setData(i, dataSlots.get(i).data().get(dataSlots.get(i).index()));
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
    }
    protected static void checkContainerDataCount(ContainerData data, int count) {
        if (data.getCount() < count) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    public void removed(Player player) {
        if (carried.isEmpty()) return;
        // Runs on either side here and ignores death or disconnect; the game returns the carried
        // stack only for a server player, dropping it when that player is dead or gone.
        if (!player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }

    /**
     * Handles only outside drops, left or right pickup and throw; the game also handles
     * shift-clicks, hotbar swaps, pickup-all, cloning and drag-splitting.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.PICKUP && slotId == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
        } else if (slotId < 0) {
            return;
        } else if (type == ClickType.PICKUP) {
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (inSlot.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    slot.tryRemove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2, Integer.MAX_VALUE, player)
                            .ifPresent(s -> { carried = s; slot.onTake(player, s); });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(inSlot, carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack held = carried; carried = inSlot; slot.setByPlayer(held); }
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                            .ifPresent(s -> { carried.grow(s.getCount()); slot.onTake(player, s); });
                }
            }
            slot.setChanged();
        } else if (type == ClickType.THROW && carried.isEmpty()) {
            Slot slot = slots.get(slotId);
            player.drop(slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player), true);
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack existing = slot.getItem();
                if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(stack, existing)) continue;
                int max = slot.getMaxStackSize(existing), total = existing.getCount() + stack.getCount();
                if (total <= max) { stack.setCount(0); existing.setCount(total); slot.setChanged(); moved = true; }
                else if (existing.getCount() < max) { stack.shrink(max - existing.getCount()); existing.setCount(max); slot.setChanged(); moved = true; }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}

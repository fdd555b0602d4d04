/*
 * Menu for a dock, made of nine cargo slots that can only be emptied, the player's inventory, and
 * 22 synced data shorts read back as 11 ints. The server builds it around a DockEntity and its
 * data. The client builds it from the buffer with placeholder cargo and data and no entity, and
 * normal slot and data syncing fills them in.
 */
package ru.syrofen.technology;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DockMenu extends AbstractContainerMenu {
    private final DockEntity entity;
    private final ContainerData data;

    public DockMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(9), new SimpleContainerData(22), null);
        // Reads the block position that DockBlock.open writes, so the buffer is consumed in the
        // order it was written.
        buffer.readBlockPos();
    }

    public DockMenu(int id, Inventory inventory, DockEntity dock) {
        this(id, inventory, dock, dock.data, dock);
    }

    private DockMenu(int id, Inventory inventory, Container cargo, ContainerData data, DockEntity entity) {
        super(SyrofenTechnology.DOCK_MENU.get(), id);
        this.entity = entity;
        this.data = data;
        // Both checks throw if the container or the data is smaller than the slot layout below
        // needs.
        checkContainerSize(cargo, 9);
        checkContainerDataCount(data, 22);

        // Unloaded cargo can only be taken out
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                this.addSlot(new Slot(cargo, col + row * 3, 248 + col * 18, 53 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }
                });
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Slot indices are 0-8 cargo, 9-35 main inventory and 36-44 hotbar; quickMoveStack
                // relies on these ranges.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 90 + col * 18, 154 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, 90 + col * 18, 212));
        }
        this.addDataSlots(data);
    }

    // Rebuilds a value from its two synced 16-bit halves.
    public int value(int i) {
        // Masking with 65535 strips the sign extension of each synced half; halves 4660 and 1 give
        // 4660 | 65536 = 70196.
        return (this.data.get(i * 2) & 65535) | ((this.data.get(i * 2 + 1) & 65535) << 16);
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client there is no entity, so validity is left to the server-side menu.
        return this.entity == null || this.entity.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Client menus have no entity and refuse every button. On the server, 0 calls
        // toggleCharge, 1 toggleUnload and 2 release, and broadcastChanges pushes the new data at
        // once.
        if (this.entity == null || !this.stillValid(player)) {
            return false;
        }
        if (button == 0) {
            this.entity.toggleCharge();
        } else if (button == 1) {
            this.entity.toggleUnload();
        } else if (button == 2) {
            this.entity.release();
        } else {
            return false;
        }
        this.broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only cargo slots move. Shift-clicking a player slot gives nothing, since cargo slots
        // refuse placement.
        if (index < 0 || index >= 9) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Cargo goes into the player slots, filling from the hotbar end backwards.
        if (!this.moveItemStackTo(stack, 9, 45, true)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the repeated shift-click transfer.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        return copy;
    }
}

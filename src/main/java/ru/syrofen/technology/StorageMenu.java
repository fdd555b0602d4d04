/*
 * Menu for a storage block, made of five single-item slots that accept only the kind's cell item,
 * the player inventory, and 36 synced data shorts read back as 18 ints. The kind comes from the
 * entity on the server and from the buffer on the client, where the cells and data are
 * placeholders without an entity. Button presses reach the entity only on the server.
 */
package ru.syrofen.technology;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class StorageMenu extends AbstractContainerMenu {
    private final StorageEntity entity;
    private final ContainerData data;
    public final StorageKind kind;

    public StorageMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // kind(buffer) is static, so it can run as an argument before the delegated constructor.
        this(id, inventory, new SimpleContainer(5), new SimpleContainerData(36), kind(buffer), null);
    }

    public StorageMenu(int id, Inventory inventory, StorageEntity storage) {
        this(id, inventory, storage, storage.data, storage.kind(), storage);
    }

    private static StorageKind kind(FriendlyByteBuf buffer) {
        buffer.readBlockPos();
        // The unsigned byte, 0..255, indexes StorageKind.values() directly, so it must match an
        // ordinal written by StorageBlock.open.
        return StorageKind.values()[buffer.readUnsignedByte()];
    }

    private StorageMenu(int id, Inventory inventory, Container cells, ContainerData data, StorageKind kind, StorageEntity entity) {
        super(SyrofenTechnology.STORAGE_MENU.get(), id);
        this.entity = entity;
        this.data = data;
        this.kind = kind;
        checkContainerSize(cells, 5);
        checkContainerDataCount(data, 36);

        for (int i = 0; i < 5; i++) {
            this.addSlot(new Slot(cells, i, 25 + i * 44, 63) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The check uses this menu's kind, so a cell of another kind is refused.
                    return stack.is(kind.cell());
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Slot indices are 0-4 cells, 5-31 main inventory and 32-40 hotbar;
                // quickMoveStack's ranges follow this order.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 43 + col * 18, 210 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, 43 + col * 18, 268));
        }
        this.addDataSlots(data);
    }

    // Rebuilds a value from its two synced 16-bit halves.
    public int value(int i) {
        // With halves 65535 and 65535 the result is -1, because the shift sets bit 31.
        return (this.data.get(i * 2) & 65535) | ((this.data.get(i * 2 + 1) & 65535) << 16);
    }

    @Override
    public boolean stillValid(Player player) {
        return this.entity == null || this.entity.stillValid(player);
    }

    // Button 0 toggles the storage, 1-6 cycle the mode of the side Direction.values()[button - 1], 90 opens the device controls.
    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (this.entity == null || !this.stillValid(player)) {
            return false;
        }
        // Button 90 is checked first and returns without broadcastChanges; for a player that is
        // not a ServerPlayer it falls to the final else and is refused.
        if (button == 90 && player instanceof ServerPlayer server) {
            DeviceControls.open(server, this.entity);
            return true;
        }
        if (button == 0) {
            this.entity.toggle();
        } else if (button >= 1 && button <= 6) {
            // For example, button 3 gives Direction.values()[2], which is NORTH, since the enum
            // order is DOWN, UP, NORTH, SOUTH, WEST, EAST.
            this.entity.cycleSide(Direction.values()[button - 1]);
        } else {
            return false;
        }
        this.broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 5) {
            // Cells go back to the player, filling from the hotbar end first.
            if (!this.moveItemStackTo(stack, 5, 41, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(this.kind.cell())) {
            // A matching cell from anywhere in the player inventory goes only to the cell slots.
            if (!this.moveItemStackTo(stack, 0, 5, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 32) {
            // Other items from the main inventory move to the hotbar.
            if (!this.moveItemStackTo(stack, 32, 41, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 5, 32, false)) {
            // Other items from the hotbar move to the main inventory.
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

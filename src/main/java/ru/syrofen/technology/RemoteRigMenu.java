/*
 * Menu for a remote rig entity, made of five single-battery slots, a 27-slot hold, the player
 * inventory and 22 synced data shorts read back as 11 ints. The server side wraps the rig's own
 * container and data. The client side wraps empty placeholders with no rig, so buttons and
 * validity are decided on the server.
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

public final class RemoteRigMenu extends AbstractContainerMenu {
    private final RemoteRigEntity rig;
    private final ContainerData data;

    // The rig is an entity, so the buffer carries its entity id
    public RemoteRigMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(32), new SimpleContainerData(22), null);
        buffer.readInt();
    }

    public RemoteRigMenu(int id, Inventory inventory, RemoteRigEntity rig) {
        this(id, inventory, rig, rig.data, rig);
    }

    private RemoteRigMenu(int id, Inventory inventory, Container items, ContainerData data, RemoteRigEntity rig) {
        super(SyrofenTechnology.REMOTE_RIG_MENU.get(), id);
        this.rig = rig;
        this.data = data;
        checkContainerSize(items, 32);
        checkContainerDataCount(data, 22);

        // Slot indices are 0-4 batteries, 5-31 hold, 32-58 main inventory and 59-67 hotbar;
        // quickMoveStack's ranges follow this order.
        for (int i = 0; i < 5; i++) {
            this.addSlot(new Slot(items, i, 14 + i * 36, 52) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Only LARGE_BATTERY is accepted, and getMaxStackSize below limits each slot
                    // to one.
                    return stack.is(SyrofenTechnology.LARGE_BATTERY.get());
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                this.addSlot(new Slot(items, 5 + x + y * 9, 222 + x * 18, 52 + y * 18));
            }
        }

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                this.addSlot(new Slot(inventory, x + y * 9 + 9, 129 + x * 18, 174 + y * 18));
            }
        }
        for (int x = 0; x < 9; x++) {
            this.addSlot(new Slot(inventory, x, 129 + x * 18, 232));
        }
        this.addDataSlots(data);
    }

    // Rebuilds a value from its two synced 16-bit halves.
    public int value(int i) {
        // Each half is masked to 16 bits before joining; halves 0 and 2 give 2 << 16 = 131072.
        return (this.data.get(i * 2) & 65535) | ((this.data.get(i * 2 + 1) & 65535) << 16);
    }

    @Override
    public boolean stillValid(Player player) {
        return this.rig == null || this.rig.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Without a rig (the client) every button is refused; 0 calls toggle and 1 calls unlink.
        if (this.rig == null || !this.stillValid(player)) {
            return false;
        }
        if (button == 0) {
            this.rig.toggle();
        } else if (button == 1) {
            this.rig.unlink();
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
        if (index < 32) {
            // Rig slots empty into the player inventory, filling from the hotbar end backwards.
            if (!this.moveItemStackTo(stack, 32, 68, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(SyrofenTechnology.LARGE_BATTERY.get())) {
            // Batteries fill the battery slots first and only then the cargo hold
            if (!this.moveItemStackTo(stack, 0, 5, false) && !this.moveItemStackTo(stack, 5, 32, false)) {
                // Reached only when neither range takes a battery. With three batteries and one
                // free battery slot, the first move places one and returns true, so the rest wait
                // for the repeated shift-click call, which sends them to the hold.
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 5, 32, false)) {
            // Any other item from the player goes only into the hold, never into a battery slot.
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved stops the shift-click loop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        return copy;
    }
}

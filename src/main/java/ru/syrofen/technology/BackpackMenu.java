/*
 * Lays out the backpack screen: menu slots 0 to 5 mirror the backpack, 6 to 32 the main player
 * inventory and 33 to 41 the hotbar, followed by the 22 synced data ints. The server constructor
 * wraps a real entity and its data, while the client constructor uses a fresh SimpleContainer and
 * SimpleContainerData filled by sync and has no entity. Buttons 0 and 1 toggle or disconnect the
 * pack, and shift-clicks are routed by item type.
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

public final class BackpackMenu extends AbstractContainerMenu {
    private final BackpackEntity entity;
    private final ContainerData data;

    public BackpackMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(6), new SimpleContainerData(22), null);
        // The position is read from the opening buffer but not used, so the client menu never acts
        // on an entity.
        buffer.readBlockPos();
    }

    public BackpackMenu(int id, Inventory inventory, BackpackEntity pack) {
        this(id, inventory, pack, pack.data, pack);
    }

    private BackpackMenu(int id, Inventory inventory, Container items, ContainerData data, BackpackEntity entity) {
        super(SyrofenTechnology.BACKPACK_MENU.get(), id);
        this.entity = entity;
        this.data = data;
        // Both checks throw if the container has fewer than 6 slots or the data fewer than 22
        // ints.
        checkContainerSize(items, 6);
        checkContainerDataCount(data, 22);

        for (int i = 0; i < 5; i++) {
            // Five cell slots sit 44 pixels apart, and mayPlace matches the entity's canPlaceItem
            // rule for slots 0 to 4.
            this.addSlot(new Slot(items, i, 25 + i * 44, 63) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.is(SyrofenTechnology.ACCUMULATOR.get());
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        this.addSlot(new Slot(items, 5, 25, 111) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof CableSpoolItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 become menu slots 6 to 32.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 43 + col * 18, 184 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 become menu slots 33 to 41.
            this.addSlot(new Slot(inventory, col, 43 + col * 18, 242));
        }
        this.addDataSlots(data);
    }

    // Rebuilds a value from its two synced 16-bit halves.
    public int value(int i) {
        // For example, a low half of 0x0D40 and a high half of 0x0003 rebuild 0x30D40, which is
        // 200000.
        return (this.data.get(i * 2) & 65535) | ((this.data.get(i * 2 + 1) & 65535) << 16);
    }

    @Override
    public boolean stillValid(Player player) {
        // A client menu has no entity and is always valid; a server menu defers to the entity's
        // range check.
        return this.entity == null || this.entity.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only a server menu with a live entity in range acts; any other button number returns
        // false.
        if (this.entity == null || !this.stillValid(player)) {
            return false;
        }
        if (button == 0) {
            this.entity.toggle();
        } else if (button == 1) {
            this.entity.disconnect();
        } else {
            return false;
        }
        // Sends the new data at once instead of waiting for the next sync.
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
        // Backpack items go to player slots 6 to 41, filled from the end so the hotbar is tried
        // first.
        if (index < 6) {
            if (!this.moveItemStackTo(stack, 6, 42, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(SyrofenTechnology.ACCUMULATOR.get())) {
            if (!this.moveItemStackTo(stack, 0, 5, false)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof CableSpoolItem) {
            if (!this.moveItemStackTo(stack, 5, 6, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 33) {
            if (!this.moveItemStackTo(stack, 33, 42, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 6, 33, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved, and returning EMPTY stops repeated shift-click
        // moves.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }

        slot.onTake(player, stack);
        return copy;
    }
}

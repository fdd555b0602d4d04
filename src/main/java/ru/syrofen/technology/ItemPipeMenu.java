/*
 * Provides both sides of the pipe settings screen. On the server the menu wraps the real pipe:
 * nine ghost slots read and write its filter, and eight data slots publish the side codes (0-5),
 * the priority (6) and the blacklist flag (7). On the client, the menu is built from the position
 * in the open packet, and plain containers receive those synced values. Filter slots change only
 * through clicked, which copies one of the carried item without taking it, while clickMenuButton
 * maps button ids 0-9 to the pipe's setters; slots 9-44 hold the player's inventory for
 * shift-clicks.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ItemPipeMenu extends AbstractContainerMenu {
    private final ItemPipeEntity entity;
    private final Container ghost;
    private final ContainerData data;
    public final BlockPos pos;

    public ItemPipeMenu(int containerId, Inventory inv, FriendlyByteBuf buf) {
        // Client side: entity stays null, so stillValid always passes here and clicks never write
        // filters locally.
        this(containerId, inv, buf.readBlockPos(), null, new SimpleContainer(9), new SimpleContainerData(8));
    }

    public ItemPipeMenu(int containerId, Inventory inv, ItemPipeEntity entity) {
        this(containerId, inv, entity.getBlockPos(), entity, new SimpleContainer(9) {
            @Override
            public ItemStack getItem(int slot) {
                return entity.filter(slot);
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                entity.filter(slot, stack);
            }
        }, new ContainerData() {
            @Override
            public int getCount() {
                return 8;
            }

            // Left empty because values flow only from the server to the client, and the server
            // copy always reads the pipe live.
            @Override
            public void set(int index, int value) {
            }

            @Override
            public int get(int index) {
                // Indices 0-5 follow Direction.values() order, 6 is the priority, and 7 is 1 for
                // blacklist or 0 for whitelist.
                return index < 6 ? entity.direction(Direction.values()[index]) : index == 6 ? entity.priority() : entity.blacklist() ? 1 : 0;
            }
        });
    }

    private ItemPipeMenu(
            int containerId, Inventory inv, BlockPos pos, ItemPipeEntity entity, Container ghost, ContainerData data
    ) {
        super(SyrofenTechnology.ITEM_PIPE_MENU.get(), containerId);
        this.entity = entity;
        this.pos = pos;
        this.ghost = ghost;
        this.data = data;
        addDataSlots(data);
        for (int i = 0; i < 9; i++) {
            // Placing and picking up are refused, so vanilla click handling can never move a real
            // item into or out of a filter slot.
            addSlot(new Slot(ghost, i, 38 + i * 20, 48) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 9-35 show inventory slots 9-35 (the main rows); menu slots 36-44
                // below show hotbar slots 0-8.
                addSlot(new Slot(inv, 9 + row * 9 + col, 61 + col * 18, 208 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 61 + col * 18, 266));
        }
    }

    public int value(int index) {
        return data.get(index);
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server, the pipe must still be the live block entity at pos, and the player must
        // be within 8 blocks (64 squared).
        return entity == null || !entity.isRemoved() && entity.getLevel().getBlockEntity(pos) == entity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        if (!stillValid(player)) {
            return;
        }
        // In a filter slot, a left click (button 0) sets the filter to one of the carried item, or
        // clears it when the hand is empty, and a right click clears it. Other click types change
        // nothing, and the carried stack is never reduced.
        if (slot >= 0 && slot < 9) {
            if (entity != null && type == ClickType.PICKUP && button >= 0 && button <= 1) {
                ghost.setItem(slot, button == 1 ? ItemStack.EMPTY : getCarried().copyWithCount(getCarried().isEmpty() ? 0 : 1));
            }
            // Resyncs even when nothing changed, so the client's predicted slot state is
            // corrected.
            broadcastChanges();
            return;
        }
        super.clicked(slot, button, type, player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client has no entity, so buttons act only on the server.
        if (entity == null || !stillValid(player)) {
            return false;
        }
        // Ids 0-5 cycle the side with that Direction ordinal, 6 toggles blacklist, 7 and 8 lower
        // and raise the priority, and 9 clears all nine filters; any other id is rejected.
        if (id >= 0 && id < 6) {
            entity.cycleDirection(Direction.values()[id]);
        } else if (id == 6) {
            entity.toggleFilter();
        } else if (id == 7) {
            entity.priority(-1);
        } else if (id == 8) {
            entity.priority(1);
        } else if (id == 9) {
            for (int i = 0; i < 9; i++) {
                entity.filter(i, ItemStack.EMPTY);
            }
        } else {
            return false;
        }
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves only between the main inventory (9-35) and the hotbar (36-44); filter
        // slots and out-of-range indices return EMPTY.
        if (!stillValid(player) || index < 9 || index >= 45) {
            return ItemStack.EMPTY;
        }
        Slot s = slots.get(index);
        if (!s.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack item = s.getItem();
        ItemStack copy = item.copy();
        if (index < 36 ? !moveItemStackTo(item, 36, 45, false) : !moveItemStackTo(item, 9, 36, false)) {
            return ItemStack.EMPTY;
        }
        if (item.isEmpty()) {
            s.setByPlayer(ItemStack.EMPTY);
        } else {
            s.setChanged();
        }
        // Returns the pre-move copy; when nothing could move, EMPTY was already returned above.
        return copy;
    }
}

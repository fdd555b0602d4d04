/*
 * Menu for a chunk anchor with one expansion slot, the player's 36 inventory slots and 18 synced
 * data entries that value reads back as nine ints. The server builds it around the anchor entity,
 * which supplies both the container and the data. The client builds empty local copies that the
 * server then fills through syncing. Button clicks act only when the container is the real anchor,
 * so the client-side menu refuses them.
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

public final class ChunkAnchorMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;

    public ChunkAnchorMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // The client has no anchor to hold, so the block position written by the server is read
        // off the buffer and not kept.
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(18));
        buffer.readBlockPos();
    }

    public ChunkAnchorMenu(int id, Inventory inventory, ChunkAnchorEntity anchor) {
        this(id, inventory, anchor, anchor.data);
    }

    private ChunkAnchorMenu(int id, Inventory inventory, Container container, ContainerData data) {
        super(SyrofenTechnology.CHUNK_ANCHOR_MENU.get(), id);
        this.container = container;
        this.data = data;
        // Both checks throw if the container has fewer than one slot or the data has fewer than 18
        // entries.
        checkContainerSize(container, 1);
        checkContainerDataCount(data, 18);
        addDataSlots(data);
        // This becomes menu slot 0. It takes only anchor expansions, one at a time.
        addSlot(new Slot(container, 0, 250, 40) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(SyrofenTechnology.ANCHOR_EXPANSION.get()); }
            @Override public int getMaxStackSize() { return 1; }
        });
        // Inventory indices 9 to 35 (the main rows) become menu slots 1 to 27, and hotbar indices
        // 0 to 8 become slots 28 to 36.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 61 + col * 18, 200 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 61 + col * 18, 258));
    }

    /**
     * Data slots sync as 16-bit shorts, so each half is masked before being joined. For example,
     * value(2) takes entry 4 as the low half and entry 5 as the high half: 0x0010 and 0x0001 give
     * 0x10010, which is 65552.
     */
    public int value(int index) { return (data.get(index * 2) & 65_535) | ((data.get(index * 2 + 1) & 65_535) << 16); }
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    // Button 0 toggles the anchor, 1-3 choose the 1x1, 3x3 or 5x5 area.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client the container is a SimpleContainer, so every button is refused there.
        if (!stillValid(player) || !(container instanceof ChunkAnchorEntity anchor)) return false;
        if (id == 0) {
            anchor.toggle();
            return true;
        }
        // Ids 1 to 3 map to choose(0) through choose(2). Any other id returns false, and so does a
        // choice the anchor rejects.
        return id >= 1 && id <= 3 && anchor.choose(id - 1);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // From slot 0, the stack moves into player slots 1 to 36, trying from the hotbar end
        // first. From the player slots, only anchor expansions move, and only into slot 0.
        boolean moved = index == 0
                ? moveItemStackTo(stack, 1, 37, true)
                : stack.is(SyrofenTechnology.ANCHOR_EXPANSION.get()) && moveItemStackTo(stack, 0, 1, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}

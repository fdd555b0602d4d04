/*
 * Menu for the cistern with only the player's 36 inventory slots plus six synced data entries,
 * which value reads back as three ints. On the server it holds the cistern entity. On the client
 * the tank is null, so stillValid always passes there and button 0 is refused. Shift-clicking
 * moves nothing.
 */
package ru.syrofen.technology;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CisternMenu extends AbstractContainerMenu {
    private final CisternEntity tank;
    private final ContainerData data;

    public CisternMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The client has no tank. The six local entries are filled by syncing, and the block
        // position is read off the buffer and not kept.
        this(id, inv, null, new SimpleContainerData(6));
        buf.readBlockPos();
    }

    public CisternMenu(int id, Inventory inv, CisternEntity tank) {
        this(id, inv, tank, tank.data);
    }

    private CisternMenu(int id, Inventory inv, CisternEntity tank, ContainerData data) {
        super(SyrofenTechnology.CISTERN_MENU.get(), id);
        this.tank = tank;
        this.data = data;
        checkContainerDataCount(data, 6);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 43 + col * 18, 143 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 43 + col * 18, 201));
        addDataSlots(data);
    }

    // joins the two 16-bit halves of value n back into one int
    public int value(int n) {
        // By operator precedence, the << is applied before &, and & before |. So value(1) is entry
        // 2 masked as the low half, OR entry 3 masked and shifted up 16 bits.
        return data.get(n * 2) & 65535 | (data.get(n * 2 + 1) & 65535) << 16;
    }

    @Override
    public boolean stillValid(Player p) {
        return tank == null || tank.valid(p);
    }

    // Button 0 switches the front port between input and output
    @Override
    public boolean clickMenuButton(Player p, int id) {
        if (tank == null || !stillValid(p) || id != 0)
            return false;
        tank.toggleOutput();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        // Returning EMPTY makes shift-clicking a slot do nothing.
        return ItemStack.EMPTY;
    }
}

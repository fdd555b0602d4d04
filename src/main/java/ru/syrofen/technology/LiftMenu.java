/*
 * Menu for the lift drive with no item slots, only synced data values. The server instance wraps
 * the drive and its data. The client instance gets a null drive and a 44-slot SimpleContainerData
 * that is filled by data-slot sync and read through value(). Button 100 toggles the drive, and any
 * other id picks a floor by its index in the current scan.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class LiftMenu extends AbstractContainerMenu {
    private final LiftDriveEntity drive;
    private final ContainerData data;

    /**
     * Client side: the block position is read from the buffer and not kept. With a null drive,
     * stillValid returns true and clickMenuButton returns false.
     */
    public LiftMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, null, new SimpleContainerData(44));
        buf.readBlockPos();
    }

    public LiftMenu(int id, Inventory inv, LiftDriveEntity drive) {
        this(id, drive, drive.data);
    }

    private LiftMenu(int id, LiftDriveEntity drive, ContainerData data) {
        super(SyrofenTechnology.LIFT_MENU.get(), id);
        this.drive = drive;
        this.data = data;
        addDataSlots(data);
    }

    // joins the two 16-bit halves of value n back into one int
    public int value(int n) {
        // Masks both halves, so negative values survive. Example: -5 is sent as low 0xFFFB and
        // high 0xFFFF, and joining them gives back -5.
        return data.get(n * 2) & 65535 | (data.get(n * 2 + 1) & 65535) << 16;
    }

    @Override
    public boolean stillValid(Player p) {
        return drive == null || drive.valid(p);
    }

    /**
     * Checks validity again before acting. A floor index outside the current list returns false.
     */
    @Override
    public boolean clickMenuButton(Player p, int id) {
        if (drive == null || !stillValid(p))
            return false;
        if (id == 100) {
            drive.toggle();
            return true;
        }
        List<Integer> stops = drive.floors();
        return stops != null && id >= 0 && id < stops.size() && drive.request(stops.get(id));
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        return ItemStack.EMPTY;
    }
}

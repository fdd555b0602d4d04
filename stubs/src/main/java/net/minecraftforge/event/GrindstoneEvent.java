// Stand-in for Forge's GrindstoneEvent: an item was put into a grindstone; cancelling leaves no output
package net.minecraftforge.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class GrindstoneEvent extends Event {
    private final ItemStack top, bottom;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom) { this.top = top; this.bottom = bottom; }

    public ItemStack getTopItem() { return top; }
    public ItemStack getBottomItem() { return bottom; }

    public static class OnPlaceItem extends GrindstoneEvent {
        public OnPlaceItem(ItemStack top, ItemStack bottom, int xp) { super(top, bottom); }
    }
}

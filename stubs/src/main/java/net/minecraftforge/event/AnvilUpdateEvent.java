// Stand-in for Forge's AnvilUpdateEvent: the anvil's inputs changed; cancelling leaves no output
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class AnvilUpdateEvent extends Event {
    private final ItemStack right;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, Player player) { this.right = right; }

    public ItemStack getRight() { return right; }
}

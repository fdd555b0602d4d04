// Stand-in for Forge's PlayerDestroyItemEvent: a player's item broke (the stack may already be empty)
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDestroyItemEvent extends PlayerEvent {
    private final ItemStack original;

    /**
     * The hand is dropped in this stub; Forge's event returns it from getHand.
     */
    public PlayerDestroyItemEvent(Player player, ItemStack original, InteractionHand hand) { super(player); this.original = original; }

    public ItemStack getOriginal() { return original; }
}

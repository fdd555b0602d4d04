// Stand-in for Minecraft's ItemUtils: swapping a used item for its filled result.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result) {
        if (player.isCreative()) {
            if (!player.getInventory().contains(result)) player.getInventory().add(result);
            return held;
        }
        held.shrink(1);
        if (held.isEmpty()) return result;
        if (!player.getInventory().add(result)) player.drop(result, false);
        return held;
    }
}

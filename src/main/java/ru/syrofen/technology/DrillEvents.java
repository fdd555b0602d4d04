/*
 * Two Forge event handlers keep a non-creative player holding the drill in the main hand from
 * mining blocks that DrillItem.canMine rejects. The speed handler stops mining progress, and the
 * break handler cancels the break itself.
 */
package ru.syrofen.technology;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lectoriatechnology")
public final class DrillEvents {
    @SubscribeEvent public static void speed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        ItemStack stack = player.getMainHandItem();
        // With no block position in the event, canMine cannot be asked, so the speed is zeroed
        // outright.
        if (stack.is(SyrofenTechnology.DRILL.get()) && !player.isCreative() && (event.getPosition().isEmpty()
                || !DrillItem.canMine(stack, player, event.getState(), event.getPosition().get()))) event.setNewSpeed(0);
    }

    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        ItemStack stack = player.getMainHandItem();
        // Cancelling the event keeps the block in place.
        if (stack.is(SyrofenTechnology.DRILL.get()) && !player.isCreative()
                && !DrillItem.canMine(stack, player, event.getState(), event.getPos())) event.setCanceled(true);
    }
}

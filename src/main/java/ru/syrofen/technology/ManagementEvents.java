/*
 * Sends right-clicks on blocks made while holding the engineering tablet to the tablet's configure
 * logic.
 */
package ru.syrofen.technology;

import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lectoriatechnology")
public final class ManagementEvents {

    @SubscribeEvent
    public static void tablet(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getItemStack().is(SyrofenTechnology.ENGINEERING_TABLET.get())) {
            return;
        }
        InteractionResult result = EngineeringTabletItem.configure(event.getLevel(), event.getPos(), event.getEntity());
        // Only a consuming result cancels the event, so other clicks still reach normal block
        // interaction.
        if (result.consumesAction()) {
            event.setCancellationResult(result);
            event.setCanceled(true);
        }
    }

}

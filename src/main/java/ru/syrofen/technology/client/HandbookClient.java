/*
 * Opens the handbook screen on the client in two ways: pressing the H key mapping or
 * right-clicking with the engineering tablet. Both paths go through open(), which does nothing
 * unless a world and player are loaded. The nested Keys class registers the key mapping on the mod
 * bus, which must happen before clicks can be consumed on the game-bus tick.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ru.syrofen.technology.SyrofenTechnology;

@Mod.EventBusSubscriber(modid = "lectoriatechnology", value = Dist.CLIENT)
public final class HandbookClient {
    public static final KeyMapping OPEN = new KeyMapping("key.lectoriatechnology.handbook", GLFW.GLFW_KEY_H, "key.categories.lectoriatechnology");

    public static void open() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.player != null) minecraft.setScreen(new HandbookScreen());
    }

    /**
     * Every queued press is drained each tick, so presses made while another screen is open are
     * discarded rather than opening the handbook later.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent.Post event) {
        while (OPEN.consumeClick()) if (Minecraft.getInstance().screen == null) open();
    }

    @SubscribeEvent public static void tablet(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide && event.getItemStack().is(SyrofenTechnology.ENGINEERING_TABLET.get())) {
            open();
            // Cancelling with SUCCESS stops the usual item use and lets the hand swing, so the
            // tablet does nothing else on right-click.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @Mod.EventBusSubscriber(modid = "lectoriatechnology", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        @SubscribeEvent public static void register(RegisterKeyMappingsEvent event) {
            event.register(OPEN);
        }
    }
}

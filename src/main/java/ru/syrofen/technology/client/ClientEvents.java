/*
 * Registers this mod's client-side rendering on the mod event bus, and only on the client
 * distribution. Renderer registration pairs each registered block entity or entity type with a
 * renderer constructor. Screen registration binds each menu type to the screen class that opens
 * for it. The screen bindings go through enqueueWork, so they run on the main thread after the
 * parallel setup phase rather than on a loading worker thread.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import ru.syrofen.technology.SyrofenTechnology;

@Mod.EventBusSubscriber(modid = "lectoriatechnology", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Block entity renderers and entity renderers use separate register calls; both take a
        // type from the mod's registry objects, which must already be registered when this event
        // fires.
        event.registerBlockEntityRenderer(SyrofenTechnology.CHUNK_ANCHOR_ENTITY.get(), ChunkAnchorRenderer::new);
        event.registerBlockEntityRenderer(SyrofenTechnology.TELEPORTER_ENTITY.get(), TeleporterRenderer::new);
        event.registerBlockEntityRenderer(SyrofenTechnology.PRODUCTION_ENTITY.get(), ProductionRenderer::new);
        event.registerEntityRenderer(SyrofenTechnology.REMOTE_RIG.get(), RemoteRigRenderer::new);
        event.registerEntityRenderer(SyrofenTechnology.LIFT_PLATFORM.get(), LiftRenderer::new);
        // The machine block entity type is drawn by the crusher renderer, so every block using
        // that entity type gets that renderer.
        event.registerBlockEntityRenderer(SyrofenTechnology.MACHINE_ENTITY.get(), CrusherRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Grouping several registrations into one work item or splitting them into separate calls
        // makes no difference, because every queued task runs on the main thread before setup
        // finishes.
        event.enqueueWork(() -> {
            MenuScreens.register(SyrofenTechnology.ITEM_PIPE_MENU.get(), ItemPipeScreen::new);
            MenuScreens.register(SyrofenTechnology.SETTINGS_MENU.get(), DeviceSettingsScreen::new);
            MenuScreens.register(SyrofenTechnology.FACTORY_PANEL_MENU.get(), FactoryPanelScreen::new);
        });
        event.enqueueWork(() -> MenuScreens.register(SyrofenTechnology.CHUNK_ANCHOR_MENU.get(), ChunkAnchorScreen::new));
        event.enqueueWork(() -> MenuScreens.register(SyrofenTechnology.TELEPORTER_MENU.get(), TeleporterScreen::new));
        event.enqueueWork(() -> MenuScreens.register(SyrofenTechnology.PRODUCTION_MENU.get(), ProductionScreen::new));
        event.enqueueWork(() -> MenuScreens.register(SyrofenTechnology.LIFT_MENU.get(), LiftScreen::new));
        event.enqueueWork(() -> MenuScreens.register(SyrofenTechnology.CISTERN_MENU.get(), CisternScreen::new));
        event.enqueueWork(() -> {
            MenuScreens.register(SyrofenTechnology.MACHINE_MENU.get(), MachineScreen::new);
            MenuScreens.register(SyrofenTechnology.STORAGE_MENU.get(), StorageScreen::new);
            MenuScreens.register(SyrofenTechnology.BACKPACK_MENU.get(), BackpackScreen::new);
            MenuScreens.register(SyrofenTechnology.REMOTE_RIG_MENU.get(), RemoteRigScreen::new);
            MenuScreens.register(SyrofenTechnology.DOCK_MENU.get(), DockScreen::new);
        });
    }
}

/*
 * Client hooks for the tech armor: key bindings, a tick loop that sends open, boost and inspect
 * requests to the server, and a HUD layer. The HUD shows armor charge, chest heat and the last
 * inspect reply. Replies arrive through info, which stores them with a 1.5-second expiry that hud
 * checks; logout clears that state. The nested Setup class listens on the mod bus and registers
 * the keys, the armor model layers, the HUD layer and the menu screen.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

import ru.syrofen.technology.DrillItem;
import ru.syrofen.technology.EnergyTier;
import ru.syrofen.technology.TechArmorContent;
import ru.syrofen.technology.TechArmorEvents;
import ru.syrofen.technology.TechArmorItem;
import ru.syrofen.technology.TechArmorMenu;
import ru.syrofen.technology.TechArmorNetwork;

@Mod.EventBusSubscriber(modid = "lectoriatechnology", value = Dist.CLIENT)
public final class TechArmorClient {
    public static final KeyMapping OPEN = new KeyMapping("key.lectoriatechnology.armor", GLFW.GLFW_KEY_G, "key.categories.lectoriatechnology");
    public static final KeyMapping BOOST = new KeyMapping("key.lectoriatechnology.armor_boost", GLFW.GLFW_KEY_V, "key.categories.lectoriatechnology");
    /**
     * info holds the latest inspect reply, until is its wall-clock expiry in milliseconds, and
     * lastBoost is the boost state most recently sent.
     */
    private static TechArmorNetwork.Info info;
    private static long until;
    private static boolean lastBoost;

    /**
     * Each reply stays visible for 1500 ms unless a newer one replaces it.
     */
    public static void info(TechArmorNetwork.Info value) { info = value; until = System.currentTimeMillis() + 1500; }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        while (OPEN.consumeClick()) if (mc.screen == null) TechArmorNetwork.requestOpen();
        // Boost counts only with no screen open, the window focused and the key held, so switching
        // windows releases it.
        boolean boost = mc.screen == null && mc.isWindowActive() && BOOST.isDown();
        // Sends on every change of boost state, and also every fourth tick while the chest piece's
        // module is 1, so the server keeps getting the current state while that module is fitted.
        if (boost != lastBoost || mc.player.tickCount % 4 == 0 && TechArmorItem.module(mc.player.getItemBySlot(EquipmentSlot.CHEST)) == 1) {
            TechArmorNetwork.controls(boost);
            lastBoost = boost;
        }
        // Every tenth tick with no screen open, if the helmet passes is(..., 0) and the crosshair
        // is on a block, asks the server about that block; the reply returns through info.
        if (mc.screen == null && mc.player.tickCount % 10 == 0
                && TechArmorEvents.is(mc.player.getItemBySlot(EquipmentSlot.HEAD), 0)
                && mc.hitResult instanceof BlockHitResult hit) TechArmorNetwork.inspect(hit.getBlockPos());
    }

    /**
     * Resets so a stale reading and boost state do not carry into the next connection.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { info = null; lastBoost = false; }

    private static void hud(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn when the GUI is hidden or a screen is open.
        if (mc.player == null || mc.options.hideGui || mc.screen != null) return;
        int y = 10;
        for (EquipmentSlot slot : TechArmorMenu.EQUIPMENT) {
            ItemStack stack = mc.player.getItemBySlot(slot);
            if (!(stack.getItem() instanceof TechArmorItem)) continue;
            // Each worn TechArmorItem gets one line with its energy halved into EU, drawn orange
            // when empty.
            String text = stack.getHoverName().getString() + ": " + TechArmorItem.energy(stack) / 2 + " EU";
            g.drawString(mc.font, text, 10, y, TechArmorItem.energy(stack) > 0 ? 0xFFDCE8EF : 0xFFFF9966);
            y += 11;
        }
        ItemStack chest = mc.player.getItemBySlot(EquipmentSlot.CHEST);
        if (TechArmorItem.module(chest) == 1) {
            // Heat is shown as a percentage of 120, so 60 reads as 50.
            int heat = DrillItem.tag(chest).getInt("ArmorHeat");
            g.drawString(mc.font, Component.translatable("gui.lectoriatechnology.armor_heat", heat * 100 / 120), 10, y, 0xFFFFBC66);
            y += 11;
        }
        // The reply panel appears only while the reply is fresh, the helmet still qualifies and
        // the crosshair is on the block the reply describes.
        if (info != null && System.currentTimeMillis() < until
                && TechArmorEvents.is(mc.player.getItemBySlot(EquipmentSlot.HEAD), 0)
                && mc.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(info.pos())) {
            // The panel ends at x 290, or 8 pixels short of the scaled window width if that is
            // narrower.
            g.fill(8, y + 4, Math.min(mc.getWindow().getGuiScaledWidth() - 8, 290), y + 31, 0xCC26343F);
            // The tier index is clamped to 0 to 2 before indexing EnergyTier.values().
            g.drawString(mc.font, Component.literal(info.energy() / 2 + " / " + info.capacity() / 2 + " EU · " + EnergyTier.values()[Math.clamp(info.tier(), 0, 2)]), 12, y + 8, FactoryGui.WHITE);
            g.drawString(mc.font, FactoryPanelScreen.status(info.status()), 12, y + 20, FactoryGui.WHITE);
        }
    }

    @Mod.EventBusSubscriber(modid = "lectoriatechnology", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) { event.register(OPEN); event.register(BOOST); }
        @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // Registers two layer definitions, one with false and one with true, for each of three
            // indices; n is copied so each supplier keeps its own index.
            for (int i = 0; i < 3; i++) { int n = i; event.registerLayerDefinition(TechArmorModels.layer(i, false), () -> TechArmorModels.mesh(n, false)); event.registerLayerDefinition(TechArmorModels.layer(i, true), () -> TechArmorModels.mesh(n, true)); }
        }
        @SubscribeEvent public static void hud(AddGuiOverlayLayersEvent event) {
            event.getLayeredDraw().add(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", "tech_armor"), (g, dt) -> TechArmorClient.hud(g));
        }
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            // enqueueWork defers the screen registration to the main thread.
            event.enqueueWork(() -> MenuScreens.register(TechArmorContent.MENU.get(), (menu, inventory, title) -> new TechArmorScreen(menu, inventory, title)));
        }
    }
}

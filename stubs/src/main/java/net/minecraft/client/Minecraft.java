// Stand-in for Minecraft's Minecraft: the client singleton holding the player, level, game mode and current screen; it joins a server player, ticks, takes keys and paints frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.SimpleChannel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Options options = new Options();
    public final Font font = new Font();
    public File gameDirectory = new File(System.getProperty("java.io.tmpdir"), "standin-minecraft");
    // The HUD layers, filled by AddGuiOverlayLayersEvent
    public final LayeredDraw layers = new LayeredDraw();
    private final Window window = new Window(640, 360);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    private Entity cameraEntity;
    // The latest message the server sent the player, and whether it goes on the action bar rather than in the chat
    private Component message;
    private boolean actionBar;

    public static Minecraft getInstance() { return INSTANCE; }

    // Joins the server as the given player: the client's level, player and game mode stand for it, it sends the client's
    // messages, and the menus the server opens for it open here from the same extra data
    public void join(ServerPlayer server) {
        setScreen(null);
        var connection = new ClientPacketListener(server);
        level = new ClientLevel(server.serverLevel());
        player = new LocalPlayer(level, connection);
        gameMode = new MultiPlayerGameMode(this, connection);
        SimpleChannel.clientSender = () -> server;
        ServerPlayer.clientOpen = (target, title, data) -> {
            if (target != server) return;
            target.containerMenu.remote = MenuScreens.create(target.containerMenu.getType(), this, target.containerMenu.containerId, title, data);
            target.containerMenu.broadcastChanges();
        };
        ServerPlayer.clientMessage = (target, message, actionBar) -> {
            if (target != server) return;
            this.message = message;
            this.actionBar = actionBar;
        };
        message = null;
        receive();
    }

    // What the server sent arrives: the player's place, view and inventory, the open menu's slots and data, or its closing;
    // then the crosshair target is picked
    private void receive() {
        if (player != null) {
            var server = player.connection.server;
            player.setPos(server.position());
            player.setYRot(server.getYRot());
            player.setXRot(server.getXRot());
            player.tickCount++;
            for (int i = 0; i < server.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, server.getInventory().getItem(i).copy());
            player.getInventory().selected = server.getInventory().selected;
            if (server.containerMenu.remote == player.containerMenu) server.containerMenu.broadcastChanges();
            else if (player.containerMenu != player.inventoryMenu) {
                player.containerMenu = player.inventoryMenu;
                if (screen instanceof AbstractContainerScreen) setScreen(null);
            }
            var eye = server.getEyePosition();
            hitResult = server.level().clip(new ClipContext(eye, eye.add(server.getLookAngle().scale(4.5)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, server));
        }
    }

    // One client tick: the server's news, then the screen and the mod's client tick
    public void tick() {
        receive();
        if (screen != null) screen.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    // A key goes to the open screen, or else to the key mappings
    public void key(int key, boolean press) {
        if (screen != null && press) screen.keyPressed(key, 0, 0);
        else if (screen != null) screen.keyReleased(key, 0, 0);
        else KeyMapping.set(key, press);
    }

    // One frame: the HUD layers and the latest message, then the open screen
    public BufferedImage render(int mouseX, int mouseY) {
        var graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        for (var layer : layers.layers.values()) layer.render(graphics, DeltaTracker.ZERO);
        int width = window.getGuiScaledWidth(), height = window.getGuiScaledHeight();
        if (message != null && actionBar) graphics.drawCenteredString(font, message, width / 2, height - 68, 0xFFFFFFFF);
        else if (message != null) graphics.drawString(font, message, 2, height - 48, 0xFFFFFFFF);
        if (screen != null) screen.render(graphics, mouseX, mouseY, 0);
        return graphics.image();
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void setCameraEntity(Entity entity) { cameraEntity = entity; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public boolean isWindowActive() { return true; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public Window getWindow() { return window; }
    public EntityModelSet getEntityModels() { return entityModels; }
}

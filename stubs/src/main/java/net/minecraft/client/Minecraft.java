// Stand-in for Minecraft's Minecraft: the client singleton holding the player, level, game mode and current screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Options options = new Options();
    public final Font font = new Font();
    public final File gameDirectory = new File(System.getProperty("java.io.tmpdir"), "standin-minecraft");
    private final Window window = new Window(640, 360);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    private Entity cameraEntity;

    public static Minecraft getInstance() { return INSTANCE; }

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

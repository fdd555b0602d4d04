/*
 * Full-screen remote control that turns held keys into rig movement input, sent through
 * RemoteRigClient every second tick. It also draws a HUD of the rig's energy, cargo slots,
 * distance and status over the world view. Closing by Escape or by removal of the screen hands
 * control back through RemoteRigClient.exit.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import ru.syrofen.technology.RemoteRigEntity;

public final class RemoteRigControlScreen extends Screen {
    /**
     * Held state of each direction key, set on press and cleared on release.
     */
    private boolean up;
    private boolean down;
    private boolean left;
    private boolean right;
    /**
     * Drilling toggle flipped by Space; space records whether Space is still held, so key repeat
     * doesn't flip it again.
     */
    private boolean bore;
    private boolean space;
    private int ticks;

    public RemoteRigControlScreen() {
        super(Component.translatable("gui.lectoriatechnology.rig_control"));
    }

    /**
     * Returns false so the game keeps ticking while the rig is driven.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        // Sends on every other tick. Forward is W minus S and sideways is D minus A, so W alone
        // gives 1 and holding both W and S gives 0.
        if (++ticks % 2 == 0) {
            RemoteRigClient.send((up ? 1 : 0) - (down ? 1 : 0),
                    (right ? 1 : 0) - (left ? 1 : 0), bore);
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        if (key == GLFW.GLFW_KEY_W) up = true;
        else if (key == GLFW.GLFW_KEY_S) down = true;
        else if (key == GLFW.GLFW_KEY_A) left = true;
        else if (key == GLFW.GLFW_KEY_D) right = true;
        else if (key == GLFW.GLFW_KEY_SPACE) {
            if (!space) bore = !bore;
            space = true;
        }
        // Every key is reported as handled, so none falls through to the default screen handling.
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_W) up = false;
        else if (key == GLFW.GLFW_KEY_S) down = false;
        else if (key == GLFW.GLFW_KEY_A) left = false;
        else if (key == GLFW.GLFW_KEY_D) right = false;
        else if (key == GLFW.GLFW_KEY_SPACE) space = false;
        return true;
    }

    /**
     * Both exit paths release control, so Escape and replacement by another screen end the session
     * the same way.
     */
    @Override public void onClose() { RemoteRigClient.exit(true); }

    @Override public void removed() { RemoteRigClient.exit(true); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        RemoteRigEntity rig = RemoteRigClient.rig();
        // Without a rig, nothing is drawn for the frame.
        if (rig == null) return;

        FactoryGui.panel(graphics, 8, 8, width - 16, 57);
        graphics.drawString(font, title, 18, 16, FactoryGui.WHITE, false);
        graphics.drawString(font, Component.translatable(
                        "gui.lectoriatechnology.rig_hud", rig.energy() / 2, rig.cargoSlots(),
                        String.format("%.1f", minecraft.player.distanceTo(rig))),
                18, 32, FactoryGui.ENERGY, false);
        graphics.drawString(font, Component.translatable(
                "gui.lectoriatechnology.rig_status." + rig.status()), 18, 48, FactoryGui.BLUE, false);

        Component keys = Component.translatable("gui.lectoriatechnology.rig_keys");
        int lines = font.split(keys, width - 36).size();
        // The help panel grows with wrapped lines but is at least 38 pixels tall: one line gives
        // 25 + 9 = 34, raised to 38, and three lines give 52.
        int help = Math.max(38, 25 + lines * 9);
        int helpY = height - help - 8;
        FactoryGui.panel(graphics, 8, helpY, width - 16, help);
        graphics.fill(13, helpY + 5, width - 13, helpY + 8 + lines * 9, FactoryGui.BLUE);
        graphics.drawWordWrap(font, keys, 18, helpY + 6, width - 36, FactoryGui.WHITE);
        graphics.drawString(font, Component.translatable(bore
                        ? "gui.lectoriatechnology.rig_drill_on"
                        : "gui.lectoriatechnology.rig_drill_off"), 18,
                height - 19, FactoryGui.PROGRESS, false);
        // Two crossing strips at the screen centre form a crosshair.
        graphics.fill(width / 2 - 4, height / 2, width / 2 + 5, height / 2 + 1, FactoryGui.ENERGY);
        graphics.fill(width / 2, height / 2 - 4, width / 2 + 1, height / 2 + 5, FactoryGui.ENERGY);
    }
}

/*
 * Draws the dock screen, with an energy buffer bar, a docked rig's energy bar, a status line, a
 * 3x3 cargo grid and the player inventory. Three buttons send click ids 0 for charge, 1 for unload
 * and 2 for release to the server. The charge and unload labels are refreshed each tick from
 * synced values 5 and 6. The other synced values drive the rest: 0 is the buffer, 1 and 2 are the
 * rig's energy and maximum, 7 is a status code, and 8 is 1 when a rig is present.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.DockEntity;
import ru.syrofen.technology.DockMenu;

public final class DockScreen extends FactoryContainerScreen<DockMenu> {
    private Button charge;
    private Button unload;

    public DockScreen(DockMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 340;
        imageHeight = 244;
        titleLabelX = 12;
        titleLabelY = 9;
        inventoryLabelX = 90;
        inventoryLabelY = 142;
    }

    private Component text(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.dock_" + key, args);
    }

    /**
     * Drops the click when there is no game mode, such as when the client is not connected.
     */
    private void action(int id) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        // Initial labels are placeholders; containerTick overwrites both from synced values on the
        // first tick.
        charge = addRenderableWidget(
                FactoryButton.builder(text("charge_on"), b -> action(0)).bounds(leftPos + 12,
                        topPos + 116, 106, 20).build());
        unload = addRenderableWidget(FactoryButton
                .builder(text("unload_on"), b -> action(1))
                .bounds(leftPos + 124, topPos + 116, 108, 20)
                .build());
        // Release has a fixed label because it is a one-shot action, with no state to reflect.
        addRenderableWidget(FactoryButton.builder(text("release"), b -> action(2))
                .bounds(leftPos + 238, topPos + 116, 90, 20).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        charge.setMessage(text(menu.value(5) == 1 ? "charge_on" : "charge_off"));
        unload.setMessage(text(menu.value(6) == 1 ? "unload_on" : "unload_off"));
    }

    private void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, FactoryGui.EDGE);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, FactoryGui.SLOT);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // Two panels sit side by side: the energy and status area on the left, and the cargo area
        // on the right, which holds the 3x3 grid starting at x 248.
        graphics.fill(leftPos + 8, topPos + 27, leftPos + 232, topPos + 111, FactoryGui.PANEL);
        graphics.fill(leftPos + 238, topPos + 27, leftPos + 329, topPos + 111, FactoryGui.PANEL);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++)
                slot(graphics, 248 + col * 18, 53 + row * 18);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++)
                slot(graphics, 90 + col * 18, 154 + row * 18);
        }
        for (int col = 0; col < 9; col++)
            slot(graphics, 90 + col * 18, 212);
        graphics.fill(leftPos + 12, topPos + 49, leftPos + 224, topPos + 54, FactoryGui.SLOT);
        // The buffer bar scales value 0 against DockEntity.CAPACITY across 212 pixels, using long
        // arithmetic to avoid int overflow; a half-full buffer gives 106 pixels.
        graphics.fill(leftPos + 12, topPos + 49,
                leftPos + 12 + (int) (menu.value(0) * 212L / DockEntity.CAPACITY),
                topPos + 54, FactoryGui.ENERGY);

        graphics.fill(leftPos + 12, topPos + 76, leftPos + 224, topPos + 81, FactoryGui.SLOT);
        // The rig's maximum is zero when no rig is docked, and this check avoids dividing by it.
        // For example, 300 of 600 fills 106 of 212 pixels.
        if (menu.value(2) > 0) {
            graphics.fill(leftPos + 12, topPos + 76,
                    leftPos + 12 + (int) (menu.value(1) * 212L / menu.value(2)), topPos + 81,
                    FactoryGui.PROGRESS);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        // Energy is halved for display, the same as the rig figures below.
        graphics.drawString(font, text("buffer", menu.value(0) / 2), 12, 32, FactoryGui.ENERGY, false);
        // The rig line depends on value 8 rather than on the maximum, so a docked rig with zero
        // energy still shows its numbers.
        graphics.drawString(font,
                menu.value(8) == 1
                        ? text("rig_energy", menu.value(1) / 2, menu.value(2) / 2)
                        : text("no_rig"),
                12, 60, FactoryGui.MUTED, false);
        // The status code is appended to the translation key, so each code value needs its own
        // "status." entry; the text wraps at 210 pixels to stay inside the left panel.
        graphics.drawWordWrap(font, text("status." + menu.value(7)), 12, 87, 210, FactoryGui.BLUE);
        graphics.drawString(font, text("cargo"), 248, 34, FactoryGui.MUTED, false);
        graphics.drawString(font, playerInventoryTitle, 90, 142, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}

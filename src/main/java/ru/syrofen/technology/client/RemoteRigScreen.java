/*
 * Container screen for a rig's inventory, with five battery slots that show charge bars, a 3 by 9
 * cargo grid and the player's inventory. Its two buttons send toggle and unlink ids to the server.
 * Every figure comes from the menu's synced values, read fresh each frame, and the toggle label is
 * refreshed on each container tick.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.RemoteRigMenu;

public final class RemoteRigScreen
        extends FactoryContainerScreen<RemoteRigMenu> {
    private Button toggle;

    public RemoteRigScreen(RemoteRigMenu menu, Inventory inventory,
                           Component title) {
        super(menu, inventory, title);
        this.imageWidth = 410;
        this.imageHeight = 265;
        this.titleLabelX = 12;
        this.titleLabelY = 9;
        this.inventoryLabelX = 129;
        this.inventoryLabelY = 163;
    }

    private Component text(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology." + key, args);
    }

    private void action(int id) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Sends id 0; the label starts as disable, and containerTick replaces it on the first
        // tick.
        toggle = addRenderableWidget(FactoryButton.builder(text("disable"),
                b -> action(0)).bounds(leftPos + 12, topPos + 120, 86, 20).build());
        // Sends id 1 through the same container button channel.
        addRenderableWidget(FactoryButton.builder(text("rig_unlink"),
                b -> action(1)).bounds(leftPos + 104, topPos + 120, 98, 20).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Value 4 equal to 1 shows the disable label; any other value shows enable.
        toggle.setMessage(text(menu.value(4) == 1 ? "disable" : "enable"));
    }

    /**
     * Draws a one-pixel border and a 16-pixel slot face at an offset from the panel's corner.
     */
    private void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1,
                leftPos + x + 17, topPos + y + 17, FactoryGui.EDGE);
        graphics.fill(leftPos + x, topPos + y,
                leftPos + x + 16, topPos + y + 16, FactoryGui.SLOT);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 8, topPos + 45,
                leftPos + 204, topPos + 114, FactoryGui.PANEL);
        graphics.fill(leftPos + 216, topPos + 45,
                leftPos + 390, topPos + 114, FactoryGui.PANEL);
        // Battery slots sit 36 pixels apart. Under each, a 16-pixel bar scales value 6 + i against
        // 400000, so 200000 fills 8 pixels; the long cast prevents int overflow.
        for (int i = 0; i < 5; i++) {
            slot(graphics, 14 + i * 36, 52);
            graphics.fill(leftPos + 14 + i * 36, topPos + 72,
                    leftPos + 30 + i * 36, topPos + 75, FactoryGui.SLOT);
            graphics.fill(leftPos + 14 + i * 36, topPos + 72,
                    leftPos + 14 + i * 36 + (int) (16L
                            * menu.value(6 + i) / 400000L),
                    topPos + 75, FactoryGui.PROGRESS);
        }
        // Frames come from fixed offsets, not menu.slots, so they line up only while the menu
        // keeps its slots at these positions: cargo starts at 222,52 and the player rows at
        // 129,174.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                slot(graphics, 222 + x * 18, 52 + y * 18);
                slot(graphics, 129 + x * 18, 174 + y * 18);
            }
        }
        // The hotbar sits at 232, four pixels below where the last inventory row ends at 228.
        for (int x = 0; x < 9; x++) {
            slot(graphics, 129 + x * 18, 232);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, FactoryGui.WHITE, false);
        // Stored energy and capacity are both halved and grouped with the default locale's
        // separators.
        graphics.drawString(font, Component.literal(String.format("%,d / %,d EU",
                        menu.value(0) / 2, menu.value(1) / 2)), 12, 23, FactoryGui.ENERGY, false);
        graphics.drawString(font, text("rig_batteries"), 12, 35, FactoryGui.MUTED, false);
        graphics.drawString(font, text("rig_cargo", menu.value(2)), 222, 35, FactoryGui.MUTED, false);
        // The status key suffix comes from value 5 and wraps within 180 pixels.
        graphics.drawWordWrap(font, text("rig_status." + menu.value(5)),
                12, 86, 180, FactoryGui.BLUE);
        // Health is shown as value 3, unscaled.
        graphics.drawString(font, text("rig_health", menu.value(3)), 222, 124, FactoryGui.MUTED, false);
        graphics.drawString(font, playerInventoryTitle,
                inventoryLabelX, inventoryLabelY, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}

/*
 * Client screen for the backpack menu, drawn only with filled rectangles from FactoryGui and
 * driven by integers read through menu.value(index). Two buttons send ids 0 and 1 to the
 * server-side menu. containerTick refreshes their label and enabled state from the synced values
 * each tick. The background draws an energy bar, five slots each with a progress bar, one more
 * slot and the player inventory grid. The labels show energy halved as EU, per-slot percentages,
 * the radius and a status text.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.BackpackMenu;

public final class BackpackScreen extends FactoryContainerScreen<BackpackMenu> {
    private Button toggle;
    private Button disconnect;

    public BackpackScreen(BackpackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Size and label positions are set in the constructor because the base screen derives
        // leftPos and topPos from imageWidth and imageHeight during init.
        imageWidth = 248;
        imageHeight = 274;
        titleLabelX = 12;
        titleLabelY = 9;
        inventoryLabelX = 43;
        inventoryLabelY = 173;
    }

    private Component text(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology." + key, args);
    }
    private void action(int id) {
        // Does nothing while gameMode is null. Otherwise the id reaches the server menu's button
        // handler.
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        toggle = addRenderableWidget(FactoryButton.builder(text("disable"), b -> action(0))
            .bounds(leftPos + 164, topPos + 140, 72, 20).build());
        disconnect = addRenderableWidget(FactoryButton.builder(text("pack_disconnect"), b -> action(1))
            .bounds(leftPos + 12, topPos + 140, 146, 20).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Value 3 equal to 1 shows "disable" and any other value shows "enable". Disconnect is
        // clickable only while value 5 is 1.
        toggle.setMessage(text(menu.value(3) == 1 ? "disable" : "enable"));
        disconnect.active = menu.value(5) == 1;
    }

    private void slot(GuiGraphics g, int x, int y) {
        // An 18×18 edge fill overdrawn by a 16×16 inner fill, leaving a one-pixel border around
        // the item area.
        g.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, FactoryGui.EDGE);
        g.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, FactoryGui.SLOT);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.fill(leftPos + 8, topPos + 49, leftPos + 240, topPos + 136, FactoryGui.PANEL);
        g.fill(leftPos + 12, topPos + 36, leftPos + 236, topPos + 44, FactoryGui.SLOT);
        // The bar is skipped when value 1 is 0, which avoids dividing by zero. The width is scaled
        // to 224 px with a long multiply, so 500 of 1,000 gives 112 px.
        if (menu.value(1) > 0)
            g.fill(leftPos + 12, topPos + 36, leftPos + 12 + (int) (menu.value(0) * 224L / menu.value(1)),
                topPos + 44, FactoryGui.ENERGY);
        for (int i = 0; i < 5; i++) {
            int x = 25 + i * 44;
            slot(g, x, 63);
            g.fill(leftPos + x, topPos + 83, leftPos + x + 16, topPos + 86, FactoryGui.SLOT);
            // Progress is scaled against a fixed 40000 over 16 px: 20000 gives 8 px. The value is
            // not clamped.
            g.fill(leftPos + x, topPos + 83, leftPos + x + (int) (menu.value(6 + i) * 16L / 40000), topPos + 86, FactoryGui.PROGRESS);
        }
        slot(g, 25, 111);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) slot(g, 43 + col * 18, 184 + row * 18);
        // The hotbar sits at y=242, four pixels below the three inventory rows that end at
        // 184+3×18=238.
        for (int col = 0; col < 9; col++) slot(g, 43 + col * 18, 242);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, FactoryGui.WHITE, false);
        // Both synced energy values are halved before display as EU.
        g.drawString(font, Component.literal(String.format("%,d / %,d EU", menu.value(0) / 2, menu.value(1) / 2)),
            12, 23, FactoryGui.ENERGY, false);
        for (int i = 0; i < 5; i++)
            g.drawCenteredString(font, menu.slots.get(i).hasItem() ? menu.value(6 + i) * 100 / 40000 + "%" : "—", 33 + i * 44, 90, FactoryGui.MUTED);
        g.drawString(font, text("pack_radius", menu.value(2)), 54, 108, FactoryGui.BLUE, false);
        // The status text key is built from the number in value 4.
        g.drawWordWrap(font, text("status." + menu.value(4)), 54, 121, 177, FactoryGui.TEXT);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, FactoryGui.MUTED, false);
        g.drawString(font, text("pack_pickup_help"), 12, 261, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderContent(g, mouseX, mouseY, partialTick);
        // Drawn after the content so the tooltip appears on top.
        renderTooltip(g, mouseX, mouseY);
    }
}

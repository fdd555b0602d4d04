/*
 * Client screen for an energy storage menu, drawn entirely from values synced in the menu. It
 * shows a charge bar, five cells with fill bars and percentages, flow and status text, and the
 * player inventory grid. Every button sends a numeric id to the server through the game mode's
 * inventory button click: 0 for the on/off toggle, 1 to 6 for the side buttons and 90 for
 * settings. containerTick rewrites the toggle and side labels each tick from menu values 4 and 11
 * to 16, so the buttons must already exist from init.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.StorageMenu;

public final class StorageScreen extends FactoryContainerScreen<StorageMenu> {
    private Button toggle;
    private final Button[] sides = new Button[6];

    /**
     * Sets a 248 by 300 panel; the inventory label at y 199 sits just above the grid that renderBg
     * starts at y 210.
     */
    public StorageScreen(StorageMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); imageWidth = 248; imageHeight = 300; inventoryLabelX = 43; inventoryLabelY = 199; titleLabelX = 12; titleLabelY = 9; }

    private Component text(String key, Object... args) { return Component.translatable("gui.lectoriatechnology." + key, args); }
    private void action(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }
    /**
     * Joins the Direction at this ordinal with the mode number in menu value 11 + index, so index
     * 2 reads value 13; index must stay within 0 to 5.
     */
    private Component sideLabel(int index) {
        return text("storage_side", text("direction." + Direction.values()[index].getSerializedName()), text("side_mode." + menu.value(11 + index)));
    }

    @Override protected void init() {
        super.init();
        addRenderableWidget(FactoryButton.builder(text("manage_settings_short"), b -> action(90)).bounds(leftPos + 182, topPos + 285, 54, 13).build());
        toggle = addRenderableWidget(FactoryButton.builder(text("disable"), b -> action(0)).bounds(leftPos + 164, topPos + 121, 72, 20).build());
        for (int i = 0; i < 6; i++) {
            final int index = i;
            // The copy in index gives each lambda its own id, i + 1. Buttons form two rows of
            // three: i = 4 lands at x offset 12 + 1 * 76 = 88 and y offset 148 + 22 = 170.
            sides[i] = addRenderableWidget(FactoryButton.builder(sideLabel(i), b -> action(index + 1))
                    .bounds(leftPos + 12 + i % 3 * 76, topPos + 148 + i / 3 * 22, 72, 20).build());
        }
    }

    @Override public void containerTick() {
        super.containerTick();
        // Only a value of exactly 1 shows "disable"; any other value shows "enable".
        toggle.setMessage(text(menu.value(4) == 1 ? "disable" : "enable"));
        for (int i = 0; i < 6; i++) sides[i].setMessage(sideLabel(i));
    }

    private void slot(GuiGraphics g, int x, int y) {
        g.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, FactoryGui.EDGE);
        g.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, FactoryGui.SLOT);
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.fill(leftPos + 8, topPos + 49, leftPos + 240, topPos + 143, FactoryGui.PANEL);
        g.fill(leftPos + 12, topPos + 36, leftPos + 236, topPos + 44, FactoryGui.SLOT);
        int capacity = menu.value(1);
        int energy = menu.value(0);
        // The bar is skipped at zero capacity so nothing divides by zero, and the long cast keeps
        // energy * 224 from overflowing int; energy 500 of capacity 1000 fills 112 of the 224
        // pixels.
        if (capacity > 0) g.fill(leftPos + 12, topPos + 36, leftPos + 12 + (int) ((long) energy * 224 / capacity), topPos + 44, FactoryGui.ENERGY);
        for (int i = 0; i < 5; i++) {
            int x = 25 + i * 44;
            slot(g, x, 63);
            g.fill(leftPos + x, topPos + 83, leftPos + x + 16, topPos + 86, FactoryGui.SLOT);
            // Cell value 6 + i is scaled into 16 pixels against twice cellCapacity, the same
            // halved scale formatHalf shows in the tooltip; a value equal to cellCapacity fills 8
            // pixels.
            g.fill(leftPos + x, topPos + 83, leftPos + x + (int) ((long) menu.value(6 + i) * 16 / (menu.kind.cellCapacity * 2)), topPos + 86, FactoryGui.PROGRESS);
        }
        // Three rows of nine main inventory slots, then the hotbar at y 268, four pixels below the
        // last row.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) slot(g, 43 + col * 18, 210 + row * 18);
        for (int col = 0; col < 9; col++) slot(g, 43 + col * 18, 268);
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, FactoryGui.WHITE, false);
        // Values 0 and 1 are halved for EU display, and %,d adds thousands separators.
        g.drawString(font, Component.literal("%,d / %,d EU".formatted(menu.value(0) / 2, menu.value(1) / 2)), 12, 23, FactoryGui.ENERGY, false);
        g.drawString(font, Component.literal(menu.kind.tier.name()), 216, 23, FactoryGui.BLUE, false);
        for (int i = 0; i < 5; i++) {
            // An empty slot shows a dash; otherwise a value of 300 with cellCapacity 300 gives 300
            // * 100 / 600 = 50%.
            String percent = menu.slots.get(i).hasItem() ? menu.value(6 + i) * 100L / (menu.kind.cellCapacity * 2) + "%" : "—";
            g.drawCenteredString(font, percent, 33 + i * 44, 90, FactoryGui.MUTED);
        }
        g.drawString(font, text("storage_flow", formatHalf(menu.value(2)), formatHalf(menu.value(3))), 12, 105, FactoryGui.PROGRESS, false);
        g.drawWordWrap(font, text("status." + menu.value(5)), 12, 122, 148, FactoryGui.TEXT);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, FactoryGui.MUTED, false);
        g.drawString(font, text("storage_rating", menu.kind.tier.euPerTick), 12, 288, FactoryGui.MUTED, false);
    }

    /**
     * Turns a half-unit count into text: 8 gives "4" and 7 gives "3.5".
     */
    private String formatHalf(int value) { return value % 2 == 0 ? Integer.toString(value / 2) : value / 2 + ".5"; }

    @Override public void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderContent(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        for (int i = 0; i < 5; i++) {
            int x = leftPos + 25 + i * 44;
            // Each cell's hover box is 22 by 20 pixels and covers its fill bar and the percent
            // label below it.
            if (mouseX >= x - 2 && mouseX < x + 20 && mouseY >= topPos + 82 && mouseY < topPos + 102) {
                g.renderTooltip(font, text("cell_charge", formatHalf(menu.value(6 + i)), menu.kind.cellCapacity), mouseX, mouseY);
            }
        }
    }
}

/*
 * Client screen for the chunk anchor menu. Three size buttons (1×1, 3×3, 5×5) send ids 1 to 3, and
 * a toggle sends id 0; containerTick refreshes the toggle label and which size buttons are enabled
 * from synced values. The background frames every menu slot, draws an energy bar scaled to
 * ChunkAnchorEntity.CAPACITY and draws a 5×5 grid of cells with a marked centre. Value 1 picks how
 * many cells around the centre are highlighted, and value 2 picks their colour. Labels and hover
 * tooltips turn synced values into text, and the coordinates of the hovered cell are offsets from
 * the centre held in values 5 and 6.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import ru.syrofen.technology.ChunkAnchorEntity;
import ru.syrofen.technology.ChunkAnchorMenu;

public final class ChunkAnchorScreen extends FactoryContainerScreen<ChunkAnchorMenu> {
    private Button toggle;
    private Button large;
    /**
     * Index i matches the value-1 setting it selects, and the side length shown on the button is
     * 2i+1.
     */
    private final Button[] modes = new Button[3];

    private Component t(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.anchor_" + key, args);
    }

    public ChunkAnchorScreen(ChunkAnchorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 284;
        imageHeight = 282;
    }

    private void send(int buttonId) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Side length 2i+1 gives 1, 3 and 5 for i = 0, 1, 2. The button sends id i+1, which
            // keeps 0 free for the toggle.
            int side = i * 2 + 1;
            modes[i] = addRenderableWidget(FactoryButton.builder(Component.literal(side + "×" + side),
                    b -> send(n + 1)).bounds(leftPos + 130 + i * 48, topPos + 72, 44, 20).build());
        }
        large = modes[2];
        toggle = addRenderableWidget(FactoryButton.builder(t("on"), b -> send(0))
            .bounds(leftPos + 130, topPos + 155, 140, 20).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        toggle.setMessage(t(menu.value(3) == 1 ? "on" : "off"));
        for (int i = 0; i < 3; i++) {
            // A size button is disabled while its setting is already active. The 5×5 button
            // additionally needs value 8 to be 1, so with value 1 = 1 and value 8 = 0 only the 1×1
            // button is enabled.
            modes[i].active = menu.value(1) != i && (i < 2 || menu.value(8) == 1);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot s : menu.slots) {
            g.fill(leftPos + s.x - 1, topPos + s.y - 1, leftPos + s.x + 17, topPos + s.y + 17, FactoryGui.EDGE);
            g.fill(leftPos + s.x, topPos + s.y, leftPos + s.x + 16, topPos + s.y + 16, FactoryGui.SLOT);
        }
        g.fill(leftPos + 12, topPos + 28, leftPos + 234, topPos + 33, FactoryGui.SLOT);
        // Energy is scaled to 222 px with a long multiply, so large stored values cannot overflow
        // an int.
        g.fill(leftPos + 12, topPos + 28, leftPos + 12
            + (int) (menu.value(0) * 222L / ChunkAnchorEntity.CAPACITY), topPos + 33, FactoryGui.ENERGY);
        for (int a = 0; a < 5; a++) {
            for (int b = 0; b < 5; b++) {
                // A cell is highlighted when both of its offsets from the centre cell (2,2) are
                // within value 1. A value of 1 therefore lights the middle 3×3 block.
                boolean selected = Math.abs(a - 2) <= menu.value(1) && Math.abs(b - 2) <= menu.value(1);
                // Highlighted cells are blue when value 2 is 0 and edge-coloured otherwise. Cells
                // that are not highlighted use the slot colour.
                int color = selected
                    ? (menu.value(2) == 0 ? FactoryGui.BLUE : FactoryGui.EDGE) : FactoryGui.SLOT;
                int xx = leftPos + 13 + a * 20; int yy = topPos + 72 + b * 20;
                g.fill(xx, yy, xx + 18, yy + 18, color);
                // A small energy-coloured square marks the centre cell.
                if (a == 2 && b == 2) {
                    g.fill(xx + 6, yy + 6, xx + 12, yy + 12, FactoryGui.ENERGY);
                }
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        g.drawString(font, t("energy", menu.value(0) / 2), 12, 40, FactoryGui.ENERGY, false);
        g.drawString(font, t("center", menu.value(5), menu.value(6)), 12, 57, FactoryGui.MUTED, false);
        // The cost is computed on the client from the selected setting and halved like the energy
        // figure.
        g.drawString(font, t("cost", ChunkAnchorEntity.consumption(menu.value(1)) / 2), 130, 99, FactoryGui.MUTED, false);
        int seconds = menu.value(7);
        // Seconds are split into minutes and seconds, so 125 shows as 2 and 5.
        g.drawString(font, t("time", seconds / 60, seconds % 60), 130, 114, FactoryGui.MUTED, false);
        g.drawString(font, t("chunks", menu.value(4)), 130, 129, FactoryGui.BLUE, false);
        g.drawString(font, t("status." + menu.value(2)), 12, 176, FactoryGui.MUTED, false);
        g.drawString(font, playerInventoryTitle, 61, 188, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderContent(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // The mouse position is made relative to the grid origin at (13,72). Each cell spans 20 px
        // (an 18 px cell plus a 2 px gap), so gx=45 gives column 2, which is offset 0 from the
        // centre. Gap pixels count towards the cell before them.
        int gx = mouseX - leftPos - 13; int gy = mouseY - topPos - 72;
        if (gx >= 0 && gx < 100 && gy >= 0 && gy < 100) {
            g.renderTooltip(font, t("cell", menu.value(5) + gx / 20 - 2,
                menu.value(6) + gy / 20 - 2), mouseX, mouseY);
        }
        // A hint appears only while slot 0 is empty and the mouse is over the 16×16 area at
        // (250,40).
        if (menu.getSlot(0).getItem().isEmpty()
            && mouseX >= leftPos + 250 && mouseX < leftPos + 266
            && mouseY >= topPos + 40 && mouseY < topPos + 56) {
            g.renderTooltip(font, t("expansion"), mouseX, mouseY);
        }
    }
}

/*
 * Screen for the armor menu. Four part buttons send ids 0 to 3, the toggle sends 4, and six
 * numbered buttons send 100 to 105. The numbered buttons are visible only when the menu's kind is
 * 0 and its part is 1. The background frames active slots only, and the labels read energy, cargo
 * and the enabled state from the menu.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import ru.syrofen.technology.TechArmorMenu;

public final class TechArmorScreen extends FactoryContainerScreen<TechArmorMenu> {
    private Button toggle;
    private final Button[] tools = new Button[6];

    public TechArmorScreen(TechArmorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title); imageWidth = 294; imageHeight = 278;
    }

    private Component text(String key, Object... args) { return Component.translatable("gui.lectoriatechnology.armor_" + key, args); }
    private void send(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    @Override protected void init() {
        super.init();
        for (int i = 0; i < 4; i++) {
            final int part = i;
            // Part buttons are 66 pixels wide, spaced every 69 pixels from x 10.
            addRenderableWidget(FactoryButton.builder(text("part_" + i), b -> send(part)).bounds(leftPos + 10 + i * 69, topPos + 29, 66, 20).build());
        }
        toggle = addRenderableWidget(FactoryButton.builder(text("toggle"), b -> send(4)).bounds(leftPos + 202, topPos + 100, 82, 20).build());
        for (int i = 0; i < 6; i++) {
            int n = i;
            tools[i] = addRenderableWidget(FactoryButton.builder(Component.literal("" + (i + 1)), b -> send(100 + n)).bounds(leftPos + 66 + i * 18, topPos + 159, 16, 18).build());
            // Visibility is set only here; containerTick does not update it.
            tools[i].visible = menu.kind == 0 && menu.part == 1;
        }
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            // Inactive slots get no frame, so slots the menu switches off leave no empty boxes.
            if (!slot.isActive()) continue;
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, FactoryGui.EDGE);
            g.fill(leftPos + slot.x, topPos + slot.y, leftPos + slot.x + 16, topPos + slot.y + 16, FactoryGui.SLOT);
        }
    }

    @Override public void containerTick() {
        super.containerTick();
        // Shows "pause" while the menu reports enabled and "resume" otherwise.
        toggle.setMessage(Component.translatable("gui.lectoriatechnology.manage_" + (menu.enabled() ? "pause" : "resume")));
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, text("title"), 10, 9, FactoryGui.WHITE, false);
        g.drawString(font, text("battery_" + menu.kind), 12, 58, FactoryGui.TEXT, false);
        // The module label appears only for kind 2 on part 1.
        if (menu.kind == 2 && menu.part == 1) g.drawString(font, text("module"), 180, 58, FactoryGui.TEXT, false);
        // Stored energy is halved for display.
        g.drawString(font, text("charge", menu.energy() / 2), 12, 104, FactoryGui.ENERGY, false);
        g.drawString(font, text("cargo", menu.cargo()), 12, 124, FactoryGui.MUTED, false);
        g.drawString(font, playerInventoryTitle, 66, 180, FactoryGui.MUTED, false);
    }

    @Override public void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) { super.renderContent(g, mouseX, mouseY, partialTick); renderTooltip(g, mouseX, mouseY); }
}

/*
 * Shows the lift drive's control screen from integers synced through menu.value and sends clicks
 * to the server as numbered inventory-button actions. init builds a run toggle, eight floor
 * buttons and two page arrows, and update rewrites their labels and active flags on every
 * container tick. Floors are listed in at most two pages of eight.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.LiftDriveEntity;
import ru.syrofen.technology.LiftMenu;

public final class LiftScreen extends FactoryContainerScreen<LiftMenu> {
    /**
     * Only ever 0 or 1, and update resets it to 0 whenever value 4 is eight or less.
     */
    private int page;
    private Button toggle;
    private Button previous;
    private Button next;
    private final Button[] floors = new Button[8];

    private Component text(String key, Object... args) { return Component.translatable("gui.lectoriatechnology.lift_" + key, args); }
    /**
     * Ids 0 to 15 pick a floor and 100 toggles the drive; nothing is sent while gameMode is null.
     */
    private void action(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    public LiftScreen(LiftMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 248;
        imageHeight = 244;
    }

    @Override protected void init() {
        super.init();
        toggle = addRenderableWidget(FactoryButton.builder(text("pause"), b -> action(100)).bounds(leftPos + 12, topPos + 91, 224, 20).build());
        for (int i = 0; i < 8; i++) {
            int floor = i;
            // page is read when the button is clicked, not when it is built, so the second button
            // on page 1 sends 1*8+1 = 9.
            floors[i] = addRenderableWidget(FactoryButton.builder(Component.empty(), b -> action(page * 8 + floor)).bounds(leftPos + 12 + i % 2 * 114, topPos + 119 + i / 2 * 24, 110, 20).build());
        }
        previous = addRenderableWidget(FactoryButton.builder(Component.literal("◀"), b -> { page = 0; update(); }).bounds(leftPos + 12, topPos + 218, 34, 18).build());
        next = addRenderableWidget(FactoryButton.builder(Component.literal("▶"), b -> { page = 1; update(); }).bounds(leftPos + 202, topPos + 218, 34, 18).build());
        update();
    }

    private void update() {
        if (menu.value(4) <= 8) page = 0;
        toggle.setMessage(text(menu.value(5) == 1 ? "pause" : "resume"));
        previous.active = page > 0;
        next.active = page == 0 && menu.value(4) > 8;
        for (int i = 0; i < 8; i++) {
            int floor = page * 8 + i;
            // Indices past the floor count in value 4 are disabled and show a dash; with 11
            // floors, page 1 fills only indices 8 to 10.
            floors[i].active = floor < menu.value(4);
            floors[i].setMessage(floor < menu.value(4) ? text("floor", floor + 1, menu.value(6 + floor)) : Component.literal("—"));
        }
    }

    @Override public void containerTick() { super.containerTick(); update(); }

    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 12, topPos + 27, leftPos + 236, topPos + 85, FactoryGui.PANEL);
        graphics.fill(leftPos + 20, topPos + 44, leftPos + 228, topPos + 51, FactoryGui.SLOT);
        // The long multiply keeps value 0 times 208 from overflowing int, and a value equal to
        // CAPACITY fills all 208 px.
        graphics.fill(leftPos + 20, topPos + 44, leftPos + 20 + (int) (menu.value(0) * 208L / LiftDriveEntity.CAPACITY), topPos + 51, FactoryGui.ENERGY);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        graphics.drawString(font, Component.literal(menu.value(0) / 2 + " / 20000 EU • LV"), 20, 31, FactoryGui.ENERGY, false);
        // Value 2 is printed divided by 100, so 1250 shows as 12.5.
        graphics.drawString(font, text("position", menu.value(2) / 100.0, menu.value(3)), 20, 56, FactoryGui.TEXT, false);
        // Clamping keeps the key within status.0 to status.9 whatever value 1 holds.
        graphics.drawString(font, text("status." + Math.clamp(menu.value(1), 0, 9)), 20, 70, FactoryGui.BLUE, false);
        graphics.drawCenteredString(font, text("page", page + 1, menu.value(4) > 8 ? 2 : 1), 124, 222, FactoryGui.MUTED);
    }

    @Override public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
    }
}

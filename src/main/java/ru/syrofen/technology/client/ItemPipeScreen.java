/*
 * Shows the configuration menu of an item pipe: six side buttons, a filter-mode toggle, a clear
 * button and a pair of − / + buttons, placed around the menu's slots. No button changes local
 * state; each one sends its numeric id to the server through the menu, and the labels are
 * refreshed every tick from the menu's synced values, so they show whatever the server last
 * reported.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import ru.syrofen.technology.ItemPipeMenu;

public final class ItemPipeScreen extends FactoryContainerScreen<ItemPipeMenu> {
    private final Button[] sides = new Button[6];
    private Button filter;

    public ItemPipeScreen(ItemPipeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 284;
        imageHeight = 292;
    }

    private Component t(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.manage_" + key, args);
    }

    /**
     * Sends the id as a container button click; ids 0 to 5 are the sides, 6 the filter toggle, 7
     * and 8 the − and + buttons, and 9 clear.
     */
    private void send(int n) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, n);
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < 6; i++) {
            // A copy of `i` for the lambda, because the loop variable is not effectively final.
            int n = i;
            sides[i] = addRenderableWidget(FactoryButton.builder(Component.empty(), b -> send(n))
                    .bounds(leftPos + 12 + (i % 2) * 132, topPos + 92 + (i / 2) * 25, 128, 22).build());
        }
        filter = addRenderableWidget(FactoryButton.builder(Component.empty(), b -> send(6))
                .bounds(leftPos + 12, topPos + 70, 170, 20).build());
        addRenderableWidget(FactoryButton.builder(t("clear"), b -> send(9))
                .bounds(leftPos + 188, topPos + 70, 84, 20).build());
        addRenderableWidget(FactoryButton.builder(Component.literal("−"), b -> send(7))
                .bounds(leftPos + 188, topPos + 170, 36, 20).build());
        addRenderableWidget(FactoryButton.builder(Component.literal("+"), b -> send(8))
                .bounds(leftPos + 236, topPos + 170, 36, 20).build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Value 7 set to 1 shows blacklist, and any other value shows whitelist.
        filter.setMessage(t(menu.value(7) == 1 ? "blacklist" : "whitelist"));
        // Button i is labelled with `Direction.values()[i]` and the mode in value i, so button,
        // direction and value share one index.
        for (int i = 0; i < 6; i++)
            sides[i].setMessage(Component.translatable(
                            "gui.lectoriatechnology.direction." + Direction.values()[i].getSerializedName())
                    .append(": ").append(t("pipe_mode." + menu.value(i))));
    }

    @Override
    protected void renderBg(GuiGraphics g, float dt, int x, int y) {
        FactoryGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // Each slot gets a 1-pixel border around a 16x16 cell at the slot's own position, so the
        // background follows the menu's layout.
        for (Slot s : menu.slots) {
            g.fill(leftPos + s.x - 1, topPos + s.y - 1,
                    leftPos + s.x + 17, topPos + s.y + 17, FactoryGui.EDGE);
            g.fill(leftPos + s.x, topPos + s.y,
                    leftPos + s.x + 16, topPos + s.y + 16, FactoryGui.SLOT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {
        // These coordinates are relative to the panel's top-left corner.
        g.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        g.drawString(font, t("ghost_hint"), 12, 30, FactoryGui.MUTED, false);
        g.drawString(font, t("priority", menu.value(6)), 12, 176, FactoryGui.BLUE, false);
        g.drawString(font, playerInventoryTitle, 61, 196, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics g, int x, int y, float dt) {
        super.renderContent(g, x, y, dt);
        // Tooltips are drawn after the content so they appear above it.
        renderTooltip(g, x, y);
    }
}

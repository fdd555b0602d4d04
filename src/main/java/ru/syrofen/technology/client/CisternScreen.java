/*
 * Draws the cistern's container screen: a stored-fluid bar, amount and percentage labels, the
 * fluid's name, the player inventory slot frames, and one button that switches the port mode. All
 * displayed values are read from the menu's synced data slots: index 0 is the amount, index 1 the
 * fluid kind ordinal, and index 2 the mode. The button only sends button id 0 to the server, and
 * each tick the label is rebuilt from index 2, so it changes only after the server's state comes
 * back.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import ru.syrofen.technology.CisternEntity;
import ru.syrofen.technology.CisternMenu;
import ru.syrofen.technology.FluidKind;

public final class CisternScreen extends FactoryContainerScreen<CisternMenu> {
    private Button mode;

    public CisternScreen(CisternMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 248;
        imageHeight = 233;
    }

    /**
     * Builds a translation key from the shared cistern prefix, so every label here follows the
     * same naming scheme.
     */
    private Component text(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.cistern_" + key, args);
    }

    @Override
    protected void init() {
        super.init();
        // The button starts out labelled "input"; containerTick replaces the label from synced
        // data on every tick.
        mode = addRenderableWidget(FactoryButton
                .builder(text("input"), b -> {
                    // gameMode can be null when there is no connection, so the click is dropped
                    // instead of throwing.
                    if (minecraft.gameMode != null)
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                })
                .bounds(leftPos + 12, topPos + 99, 224, 20)
                .build());
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Any mode value other than 1 shows as "input", including unsynced or unexpected values.
        mode.setMessage(text(menu.value(2) == 1 ? "output" : "input"));
    }

    /**
     * The 18x18 fill gives a one-pixel border around the 16x16 slot area, so x and y are the inner
     * item position.
     */
    private void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, FactoryGui.EDGE);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, FactoryGui.SLOT);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        FactoryGui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 12, topPos + 29, leftPos + 236, topPos + 91, FactoryGui.PANEL);
        graphics.fill(leftPos + 20, topPos + 60, leftPos + 228, topPos + 76, FactoryGui.SLOT);
        // The bar fills at most 206 of the 208 inner pixels. The long multiplier keeps amount
        // times 206 from overflowing int. Half of CAPACITY gives 103 pixels. Lava gets a fixed
        // orange colour and every other kind uses the progress colour.
        graphics.fill(leftPos + 21, topPos + 61, leftPos + 21 + (int)(menu.value(0) * 206L / CisternEntity.CAPACITY),
                topPos + 75, menu.value(1) == FluidKind.LAVA.ordinal() ? 0xFFBB6424 : FactoryGui.PROGRESS);
        // The 3x9 main inventory and the hotbar below it use an 18-pixel pitch; the hotbar sits 58
        // pixels below the first row.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) slot(graphics, 43 + col*18, 143 + row*18);
        for (int col = 0; col < 9; col++) slot(graphics, 43 + col*18, 201);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 12, 9, FactoryGui.WHITE, false);
        graphics.drawString(font, text("amount", menu.value(0), CisternEntity.CAPACITY), 20, 34, FactoryGui.TEXT, false);
        graphics.drawString(font, Component.translatable("gui.lectoriatechnology.fluid."
                +FluidKind.values()[Math.clamp(menu.value(1), 0, 2)].getSerializedName()), 20, 48, FactoryGui.BLUE, false);
        // Integer division truncates, so the percentage rounds down; for example, any amount below
        // one percent of CAPACITY shows 0%.
        graphics.drawString(font, Component.literal(menu.value(0)*100/CisternEntity.CAPACITY+"%"), 20, 79, FactoryGui.MUTED, false);
        graphics.drawString(font, playerInventoryTitle, 43, 131, FactoryGui.MUTED, false);
        graphics.drawString(font, text("port"), 12, 220, FactoryGui.MUTED, false);
    }

    @Override
    public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}

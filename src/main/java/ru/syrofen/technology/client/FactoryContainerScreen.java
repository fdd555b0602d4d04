/*
 * Abstract base for container screens in which render calls renderContent and the default
 * renderContent runs the standard container rendering. A subclass can override renderContent to
 * draw around a call to super.renderContent while keeping the normal screen, slots and labels.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Base of the mod's container screens: subclasses paint in renderBg/renderLabels and add overlays in renderContent. */
public abstract class FactoryContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    protected FactoryContainerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Routing render through renderContent gives subclasses a single override point for the
        // whole frame.
        renderContent(graphics, mouseX, mouseY, partialTick);
    }

    public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}

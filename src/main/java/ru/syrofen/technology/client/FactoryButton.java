/*
 * Button drawn as flat filled rectangles in FactoryGui colours instead of the vanilla texture. Its
 * Builder extends the vanilla builder but keeps its own copy of the label, the press action and
 * the bounds, because the parent's build would make a plain Button. Only those values, plus the
 * default narration, reach the built button.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Flat button in the FactoryGui palette, built like a vanilla button. */
public final class FactoryButton extends Button {
    private FactoryButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing a frame-coloured rectangle and then one inset by a pixel leaves a one-pixel
        // border.
        int x = getX(), y = getY(), right = x + getWidth(), bottom = y + getHeight();
        graphics.fill(x, y, right, bottom, FactoryGui.FRAME);
        // The fill is EDGE when the button is inactive, PROGRESS when it is hovered or focused,
        // and BLUE otherwise.
        graphics.fill(x + 1, y + 1, right - 1, bottom - 1, !active ? FactoryGui.EDGE : isHoveredOrFocused() ? FactoryGui.PROGRESS : FactoryGui.BLUE);
        // The text is about 8 pixels tall, so (height - 8) / 2 centres it vertically. A 20-pixel
        // button draws its label 6 pixels down.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + getWidth() / 2, y + (getHeight() - 8) / 2,
                active ? FactoryGui.WHITE : FactoryGui.PANEL);
    }

    public static final class Builder extends Button.Builder {
        private final Component message;
        private final OnPress onPress;
        /**
         * All four bounds stay 0 unless bounds is called before build.
         */
        private int x, y, width, height;

        private Builder(Component message, OnPress onPress) {
            super(message, onPress);
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * The bounds are stored here so that build can pass them to the FactoryButton constructor.
         */
        @Override
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        @Override
        public FactoryButton build() {
            return new FactoryButton(x, y, width, height, message, onPress);
        }
    }
}

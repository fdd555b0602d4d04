// Stand-in for Minecraft's GuiGraphics: the GUI drawing calls; all text goes through one drawString and all areas through fill (plain: nothing is painted yet).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (var line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += 9;
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) { renderTooltip(font, List.of(text), Optional.empty(), x, y); }
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { renderTooltip(font, stack.getHoverName(), x, y); }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x + 12, y - 12 + i * 10, 0xFFFFFFFF);
    }

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
}

// Stand-in for Minecraft's GuiGraphics: the GUI drawing calls, painted into an image (fills, text in a 6-pixel monospaced font, items as their names) that can be saved as PNG.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final BufferedImage image;
    private final Graphics2D painter;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        image = new BufferedImage(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        painter = image.createGraphics();
        painter.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public BufferedImage image() { return image; }
    public PoseStack pose() { return pose; }
    /**
     * Only the translation of the top pose moves drawing here, so scale and rotation have no
     * effect; Minecraft's GuiGraphics applies the whole matrix.
     */
    private int dx() { return (int) pose.last().pose().m30(); }
    private int dy() { return (int) pose.last().pose().m31(); }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        painter.setColor(new Color(color, true));
        painter.fillRect(Math.min(x1, x2) + dx(), Math.min(y1, y2) + dy(), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * The shadow flag is ignored here; Minecraft draws a darker offset copy of the text when it is
     * true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        painter.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        painter.drawString(text, x + dx(), y + dy() + 8);
        return x + font.width(text);
    }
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

    /**
     * Draws only the lines, with no background box, and ignores the image; Minecraft's tooltip
     * also paints its frame.
     */
    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x + 12, y - 12 + i * 10, 0xFFFFFFFF);
    }

    /**
     * The item is shown as its name clipped to 16 by 16 pixels, not as its model as in Minecraft.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        var clip = painter.getClip();
        painter.clipRect(x + dx(), y + dy(), 16, 16);
        drawString(Minecraft.getInstance().font, stack.getHoverName().getString(), x, y + 4, 0xFFFFFFFF);
        painter.setClip(clip);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) drawString(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) { painter.setClip(x1 + dx(), y1 + dy(), x2 - x1, y2 - y1); }
    public void disableScissor() { painter.setClip(null); }
}

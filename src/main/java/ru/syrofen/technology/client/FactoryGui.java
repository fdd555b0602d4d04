/*
 * Holds the opaque ARGB palette shared by the mod's factory screens, plus a helper that paints a
 * framed panel. Each colour has an alpha byte of 0xFF, so fills fully cover whatever lies beneath
 * them.
 */
package ru.syrofen.technology.client;

import net.minecraft.client.gui.GuiGraphics;

public final class FactoryGui {
    public static final int FRAME = 0xFF536675;
    public static final int BODY = 0xFFE0E5E5;
    public static final int PANEL = 0xFFC9D3D6;
    public static final int SLOT = 0xFF26343F;
    public static final int EDGE = 0xFF82949E;
    public static final int TEXT = 0xFF253C4C;
    public static final int MUTED = 0xFF456171;
    public static final int BLUE = 0xFF275779;
    public static final int WHITE = 0xFFF1F4EF;
    public static final int ENERGY = 0xFF8B570E;
    public static final int PROGRESS = 0xFF287997;

    /**
     * Fills are painted in order, each over the last: a 2-pixel frame outside the rectangle, the
     * body, a top highlight line, a blue title band from y+5 to y+21, a bottom edge line, and four
     * 2×2 corner studs with a 1-pixel white highlight. The band assumes a height of at least about
     * 24.
     */
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, FRAME);
        graphics.fill(x, y, x + width, y + height, BODY);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, WHITE);
        graphics.fill(x + 5, y + 5, x + width - 5, y + 21, BLUE);
        graphics.fill(x + 6, y + height - 3, x + width - 6, y + height - 2, EDGE);
        for (int[] corner : new int[][]{{x + 2, y + 2}, {x + 2, y + height - 4}, {x + width - 4, y + 2}, {x + width - 4, y + height - 4}}) {
            graphics.fill(corner[0], corner[1], corner[0] + 2, corner[1] + 2, FRAME);
            graphics.fill(corner[0], corner[1], corner[0] + 1, corner[1] + 1, WHITE);
        }
    }
}

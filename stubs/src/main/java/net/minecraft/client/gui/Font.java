// Stand-in for Minecraft's Font: a fixed-width font (6 pixels a character) that measures, trims and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(String text) { return text.length() * 6; }

    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.clamp(width / 6, 0, text.length())); }

    /**
     * Styles are lost here because only getString() is read, and a word wider than the limit stays
     * whole on its own line; Minecraft's Font keeps styles and breaks such a word mid-word.
     */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        var lines = new ArrayList<FormattedCharSequence>();
        for (var paragraph : text.getString().split("\n", -1)) {
            var line = new StringBuilder();
            for (var word : paragraph.split(" ")) {
                if (!line.isEmpty() && width(line + " " + word) > width) {
                    lines.add(line.toString()::toString);
                    line.setLength(0);
                }
                line.append(line.isEmpty() ? "" : " ").append(word);
            }
            lines.add(line.toString()::toString);
        }
        return lines;
    }
}

// Stand-in for Minecraft's KeyMapping: a named key binding that counts clicks and holds its down state, set by key presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name, category;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) { this.name = name; this.key = key; this.category = category; ALL.add(this); }

    public static void click(int key) { for (var mapping : ALL) if (mapping.key == key) mapping.clickCount++; }
    // A key goes down (one click) or up
    public static void set(int key, boolean down) {
        for (var mapping : ALL) if (mapping.key == key) mapping.down = down;
        if (down) click(key);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
}

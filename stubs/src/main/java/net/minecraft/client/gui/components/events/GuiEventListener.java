// Stand-in for Minecraft's GuiEventListener: a GUI element that takes keys and focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}

// Stand-in for Minecraft's ClickType: the kind of slot click a menu handles.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, THROW }

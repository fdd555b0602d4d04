// Stand-in for Minecraft's TooltipFlag: tooltip detail level (passed through only).
package net.minecraft.world.item;

public interface TooltipFlag {}

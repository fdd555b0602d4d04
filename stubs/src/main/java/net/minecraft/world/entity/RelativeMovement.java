// Stand-in for Minecraft's RelativeMovement: which teleport coordinates are relative (the mod passes none).
package net.minecraft.world.entity;

public enum RelativeMovement {}

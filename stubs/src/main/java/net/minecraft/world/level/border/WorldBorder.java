// Stand-in for Minecraft's WorldBorder: a square around a centre that bounds the world.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }

    /**
     * Not clamped here, while Minecraft clamps the border edges to its absolute maximum world
     * size.
     */
    private double minX() { return centerX - size / 2; }
    private double maxX() { return centerX + size / 2; }
    private double minZ() { return centerZ - size / 2; }
    private double maxZ() { return centerZ + size / 2; }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() >= minX() && pos.getX() < maxX() && pos.getZ() >= minZ() && pos.getZ() < maxZ();
    }

    public boolean isWithinBounds(AABB box) { return box.maxX > minX() && box.minX < maxX() && box.maxZ > minZ() && box.minZ < maxZ(); }
}

// Stand-in for Minecraft's VoxelShape: a shape held as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private static final Direction[][] FACES = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public List<AABB> toAabbs() { return boxes; }
    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * Returns this same shape, where Minecraft's optimize builds a new shape with adjoining boxes
     * merged.
     */
    public VoxelShape optimize() { return this; }
    public double min(Direction.Axis axis) { return boxes.stream().mapToDouble(b -> b.min(axis)).min().orElse(Double.POSITIVE_INFINITY); }
    public double max(Direction.Axis axis) { return boxes.stream().mapToDouble(b -> b.max(axis)).max().orElse(Double.NEGATIVE_INFINITY); }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        var X = Direction.Axis.X; var Y = Direction.Axis.Y; var Z = Direction.Axis.Z;
        return new AABB(min(X), min(Y), min(Z), max(X), max(Y), max(Z));
    }

    /**
     * A ray that starts inside a box gets no hit from that box here; Minecraft's clip reports a
     * hit just past the start, marked as inside.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.MAX_VALUE;
        Direction face = null;
        boxes:
        for (AABB box : boxes) {
            double enter = 0, exit = 1;
            Direction hit = null;
            for (Direction.Axis axis : Direction.Axis.values()) {
                double o = axis.choose(from.x - pos.getX(), from.y - pos.getY(), from.z - pos.getZ());
                double d = axis.choose(to.x - from.x, to.y - from.y, to.z - from.z);
                if (d == 0) { if (o <= box.min(axis) || o >= box.max(axis)) continue boxes; continue; }
                double t1 = ((d > 0 ? box.min(axis) : box.max(axis)) - o) / d, t2 = ((d > 0 ? box.max(axis) : box.min(axis)) - o) / d;
                if (t1 > enter) { enter = t1; hit = FACES[axis.ordinal()][d > 0 ? 0 : 1]; }
                exit = Math.min(exit, t2);
                if (enter > exit) continue boxes;
            }
            if (hit != null && enter < best) { best = enter; face = hit; }
        }
        return face == null ? null : new BlockHitResult(from.add(to.subtract(from).scale(best)), face, pos, false);
    }
}

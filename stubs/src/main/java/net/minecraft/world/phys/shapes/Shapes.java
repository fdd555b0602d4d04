// Stand-in for Minecraft's Shapes: builds and compares box-list shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // A box whose second corner lies below its first on any axis gives the empty shape here,
        // unlike Minecraft, which throws IllegalArgumentException for such bounds.
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        return a.isEmpty() ? b : b.isEmpty() ? a : new VoxelShape(Stream.concat(a.toAabbs().stream(), b.toAabbs().stream()).toList());
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) { return anyCell(a.toAabbs(), b.toAabbs(), op, 0); }

    // Splits space into slabs along each axis in turn at every box edge; a cell is in a shape if a box covers all its slabs.
    private static boolean anyCell(List<AABB> a, List<AABB> b, BooleanOp op, int axisIndex) {
        if (axisIndex == 3) return op.apply(!a.isEmpty(), !b.isEmpty());
        if (a.isEmpty() && b.isEmpty()) return false;
        var axis = Direction.Axis.values()[axisIndex];
        double[] cuts = Stream.concat(a.stream(), b.stream()).flatMapToDouble(x -> DoubleStream.of(x.min(axis), x.max(axis))).sorted().distinct().toArray();
        for (int i = 0; i + 1 < cuts.length; i++) {
            double m = (cuts[i] + cuts[i + 1]) / 2;
            if (anyCell(a.stream().filter(x -> x.min(axis) < m && m < x.max(axis)).toList(),
                    b.stream().filter(x -> x.min(axis) < m && m < x.max(axis)).toList(), op, axisIndex + 1)) return true;
        }
        return false;
    }
}

/*
 * Builds all 64 collision shapes for a pipe, one for each combination of its six connection flags,
 * and looks up the right one through a bit mask read from the PipeBlock connection properties.
 * shapes takes the core's bounds in pixels, so CableShapes reuses it with a thinner core.
 */
package ru.syrofen.technology;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Pipe core with an arm to every connected face; also serves item pipes, which share the connection properties. */
public final class PipeShapes {
    private static final VoxelShape[] SHAPES = shapes(5, 11);

    public static VoxelShape get(BlockState state) {
        return SHAPES[mask(state)];
    }

    static int mask(BlockState state) {
        int mask = 0;
        // Each connected side sets the bit of its Direction ordinal: DOWN 0, UP 1, NORTH 2, SOUTH
        // 3, WEST 4, EAST 5. For example, UP plus NORTH gives the mask 0b000110, which is 6.
        for (Direction side : Direction.values()) if (state.getValue(PipeBlock.connection(side))) mask |= 1 << side.ordinal();
        return mask;
    }

    // Indexed by the bit mask of connected Direction ordinals.
    static VoxelShape[] shapes(double min, double max) {
        VoxelShape[] arms = new VoxelShape[6];
        for (Direction side : Direction.values()) {
            double[] x = span(side.getStepX(), min, max);
            double[] y = span(side.getStepY(), min, max);
            double[] z = span(side.getStepZ(), min, max);
            arms[side.ordinal()] = Block.box(x[0], y[0], z[0], x[1], y[1], z[1]);
        }
        VoxelShape[] result = new VoxelShape[64];
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = Block.box(min, min, min, max, max, max);
            for (int side = 0; side < 6; side++) if ((mask & 1 << side) != 0) shape = Shapes.or(shape, arms[side]);
            result[mask] = shape.optimize();
        }
        return result;
    }

    private static double[] span(int step, double min, double max) {
        // A negative step gives 0 to min, a positive step gives max to 16, and zero gives the core
        // span. With 5 and 11, the EAST arm spans x 11 to 16 and y and z 5 to 11.
        return step < 0 ? new double[]{0, min} : step > 0 ? new double[]{max, 16} : new double[]{min, max};
    }
}

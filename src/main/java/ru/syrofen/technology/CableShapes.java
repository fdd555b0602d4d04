package ru.syrofen.technology;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Thinner core and arms than a pipe; the tripped flag does not change the shape. */
public final class CableShapes {
    private static final VoxelShape[] SHAPES = PipeShapes.shapes(6, 10);

    public static VoxelShape get(BlockState state) {
        return SHAPES[PipeShapes.mask(state)];
    }
}

/*
 * Post block whose outline follows the AXIS state inherited from RotatedPillarBlock: a bar four
 * pixels square through the block centre, running the full 16 pixels along that axis.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Thin structural post along a chosen axis. */
public final class DecorPostBlock extends RotatedPillarBlock {
    public DecorPostBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Each bar spans pixels 6 to 10 on the two cross axes and 0 to 16 along its own axis.
     */
    private static final VoxelShape X = box(0, 6, 6, 16, 10, 10);
    private static final VoxelShape Y = box(6, 0, 6, 10, 16, 10);
    private static final VoxelShape Z = box(6, 6, 0, 10, 10, 16);

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The switch covers all three axes, so every state maps to one of the static shapes.
        return switch (state.getValue(AXIS)) {
            case X -> X;
            case Y -> Y;
            case Z -> Z;
        };
    }
}

// Stand-in for Minecraft's FenceBlock: connects to neighbouring fences and sturdy faces, waterloggable.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceBlock extends Block {
    private static final BooleanProperty[] SIDES = {null, null, BlockStateProperties.NORTH, BlockStateProperties.SOUTH,
            BlockStateProperties.WEST, BlockStateProperties.EAST};

    public FenceBlock(Properties properties) {
        super(properties);
        var state = defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false);
        for (int i = 2; i < 6; i++) state = state.setValue(SIDES[i], false);
        registerDefaultState(state);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIDES[2], SIDES[3], SIDES[4], SIDES[5], BlockStateProperties.WATERLOGGED);
    }

    @Override protected BlockState updateShape(BlockState state, Direction side, BlockState adjacent, LevelAccessor level, BlockPos pos,
                                               BlockPos neighbor) {
        if (SIDES[side.ordinal()] == null) return state;
        return state.setValue(SIDES[side.ordinal()], adjacent.getBlock() instanceof FenceBlock
                || adjacent.isFaceSturdy(level, neighbor, side.getOpposite()));
    }
}

// Stand-in for Minecraft's FenceBlock: a post that connects to blocks of the fences tag and sturdy faces, waterloggable.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    private static final BooleanProperty[] SIDES = {null, null, BlockStateProperties.NORTH, BlockStateProperties.SOUTH,
            BlockStateProperties.WEST, BlockStateProperties.EAST};
    private static final VoxelShape[] SHAPES = {box(6, 0, 6, 10, 16, 10), null, box(7, 0, 0, 9, 16, 6), box(7, 0, 10, 9, 16, 16),
            box(0, 0, 7, 6, 16, 9), box(10, 0, 7, 16, 16, 9)};

    public FenceBlock(Properties properties) {
        super(properties);
        var state = defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false);
        for (int i = 2; i < 6; i++) state = state.setValue(SIDES[i], false);
        registerDefaultState(state);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIDES[2], SIDES[3], SIDES[4], SIDES[5], BlockStateProperties.WATERLOGGED);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        var state = defaultBlockState();
        var pos = context.getClickedPos();
        for (int i = 2; i < 6; i++) {
            var side = Direction.values()[i];
            state = updateShape(state, side, context.getLevel().getBlockState(pos.relative(side)), context.getLevel(), pos, pos.relative(side));
        }
        // Unlike Minecraft, placement never sets WATERLOGGED from the fluid already at the
        // position, so a fence placed in water starts out dry.
        return state;
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        var shape = SHAPES[0];
        for (int i = 2; i < 6; i++) if (state.getValue(SIDES[i])) shape = Shapes.or(shape, SHAPES[i]);
        return shape;
    }

    @Override protected BlockState updateShape(BlockState state, Direction side, BlockState adjacent, LevelAccessor level, BlockPos pos,
                                               BlockPos neighbor) {
        if (SIDES[side.ordinal()] == null) return state;
        // Minecraft also connects fences to fence gates, keeps wooden and nether brick fences
        // apart and excludes some blocks such as leaves; this stub checks only the fences tag and
        // a sturdy face.
        return state.setValue(SIDES[side.ordinal()], adjacent.is(BlockTags.FENCES)
                || adjacent.isFaceSturdy(level, neighbor, side.getOpposite()));
    }
}

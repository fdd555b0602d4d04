/*
 * Gives the table's non-slab, non-stair, non-post, non-fence decorative blocks a horizontal facing
 * and a per-kind outline. The constructor precomputes four shapes from the kind's north-facing
 * boxes, and getShape picks one by FACING, which placement points at the player and which rotate
 * and mirror keep in step with structure transforms.
 */
package ru.syrofen.technology;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Horizontally facing decorative block whose shape depends on its kind.
 * Every kind except FULL is non-occluding.
 */
public final class DecorBlock extends HorizontalDirectionalBlock {

    private final DecorContent.Kind kind;
    private final VoxelShape[] shapes;

    public DecorBlock(DecorContent.Kind kind, BlockBehaviour.Properties properties) {
        // Kinds other than FULL leave gaps in the cube, so they are marked non-occluding and
        // neighbouring faces stay rendered; FULL keeps the properties as given.
        super(kind == DecorContent.Kind.FULL ? properties : properties.noOcclusion());
        this.kind = kind;
        // Built once per instance and indexed 0 north, 1 east, 2 south, 3 west, the same order
        // getShape uses.
        this.shapes = shapes(kind);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The decoded properties carry no kind, so the rebuilt block reuses this instance's kind.
        return simpleCodec(props -> new DecorBlock(this.kind, props));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north places a block facing south, front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it applies to the current facing, which then goes
        // through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // NORTH, and any value not listed, falls to index 0, the unrotated shape.
        return shapes[switch (state.getValue(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        }];
    }

    // Boxes are given for the default (north) facing and rotated for the other three.
    private static VoxelShape[] shapes(DecorContent.Kind kind) {
        // Boxes are in pixels from 0 to 16, ordered x1, y1, z1, x2, y2, z2; FULL and any kind
        // without its own case get one full cube.
        double[][] boxes = switch (kind) {
            case CRATE -> new double[][]{
                    {1, 0, 1, 15, 14, 15},
                    {0, 0, 0, 16, 2, 16},
                    {0, 12, 0, 16, 15, 16}
            };
            case VENT -> new double[][]{
                    {1, 0, 1, 15, 14, 15},
                    {0, 0, 0, 16, 2, 16},
                    {0, 14, 0, 16, 16, 16}
            };
            case CONSOLE -> new double[][]{
                    {1, 0, 2, 15, 10, 14},
                    {2, 10, 5, 14, 15, 13},
                    {0, 0, 1, 16, 2, 15}
            };
            case MESH -> new double[][]{
                    {0, 0, 7, 16, 2, 9},
                    {0, 14, 7, 16, 16, 9},
                    {0, 2, 7, 2, 14, 9},
                    {14, 2, 7, 16, 14, 9},
                    {4, 2, 7, 5, 14, 9},
                    {7, 2, 7, 8, 14, 9},
                    {10, 2, 7, 11, 14, 9},
                    {13, 2, 7, 14, 14, 9},
                    {2, 4, 7, 14, 5, 9},
                    {2, 7, 7, 14, 8, 9},
                    {2, 10, 7, 14, 11, 9},
                    {2, 13, 7, 14, 14, 9}
            };
            default -> new double[][]{{0, 0, 0, 16, 16, 16}};
        };
        VoxelShape[] result = new VoxelShape[4];
        for (int facing = 0; facing < 4; facing++) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                double x1 = box[0];
                double z1 = box[2];
                double x2 = box[3];
                double z2 = box[5];
                // Only x and z turn about the block centre, and y passes through. Facing 1 is a
                // quarter turn, (x, z) to (16 - z, x): the console base x 0 to 16, z 1 to 15
                // becomes x 1 to 15, z 0 to 16. Facing 2 is a half turn and 3 the opposite quarter
                // turn; each case swaps ends so the first corner stays the minimum.
                double[] rotated = switch (facing) {
                    case 1 -> new double[]{16 - z2, x1, 16 - z1, x2};
                    case 2 -> new double[]{16 - x2, 16 - z2, 16 - x1, 16 - z1};
                    case 3 -> new double[]{z1, 16 - x2, z2, 16 - x1};
                    default -> new double[]{x1, z1, x2, z2};
                };
                shape = Shapes.or(shape, Block.box(rotated[0], box[1], rotated[1], rotated[2], box[4], rotated[3]));
            }
            // optimize merges the unioned boxes into a simpler shape for outline and collision
            // checks.
            result[facing] = shape.optimize();
        }
        return result;
    }
}

package ru.syrofen.technology;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Slices of the 3x3x5 horizontal tank, cut to each part's own cell. */
public final class CisternShapes {
    // Whole tank in pixels for the north facing, x across (0..48), y up (0..48), z back from the valve face (0..80):
    // three steps of the cylinder, the saddles over the two supports, the valve on the root's front face.
    private static final double[][] BOXES = {
            {2, 14, 2, 46, 34, 78},
            {6, 6, 2, 42, 42, 78},
            {14, 2, 2, 34, 46, 78},
            {4, 0, 19, 44, 8, 29},
            {4, 0, 51, 44, 8, 61},
            {20, 4, 0, 28, 12, 2}
    };
    private static final VoxelShape[][] SHAPES = shapes();

    public static VoxelShape get(BlockState state) {
        return SHAPES[state.getValue(CisternBlock.PART)][switch (state.getValue(CisternBlock.FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        }];
    }

    // Part index as in CisternBlock.position: part % 3 across, part / 3 % 3 up, part / 9 back.
    private static VoxelShape[][] shapes() {
        VoxelShape[][] result = new VoxelShape[45][4];
        for (int part = 0; part < 45; part++) {
            double x0 = part % 3 * 16;
            double y0 = part / 3 % 3 * 16;
            double z0 = part / 9 * 16;
            for (int facing = 0; facing < 4; facing++) {
                VoxelShape shape = Shapes.empty();
                for (double[] box : BOXES) {
                    double x1 = Math.max(box[0] - x0, 0);
                    double y1 = Math.max(box[1] - y0, 0);
                    double z1 = Math.max(box[2] - z0, 0);
                    double x2 = Math.min(box[3] - x0, 16);
                    double y2 = Math.min(box[4] - y0, 16);
                    double z2 = Math.min(box[5] - z0, 16);
                    if (x1 >= x2 || y1 >= y2 || z1 >= z2) continue;
                    double[] rotated = switch (facing) {
                        case 1 -> new double[]{16 - z2, x1, 16 - z1, x2};
                        case 2 -> new double[]{16 - x2, 16 - z2, 16 - x1, 16 - z1};
                        case 3 -> new double[]{z1, 16 - x2, z2, 16 - x1};
                        default -> new double[]{x1, z1, x2, z2};
                    };
                    shape = Shapes.or(shape, Block.box(rotated[0], y1, rotated[1], rotated[2], y2, rotated[3]));
                }
                result[part][facing] = shape.optimize();
            }
        }
        return result;
    }
}

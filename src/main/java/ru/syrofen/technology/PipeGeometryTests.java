/*
 * Game tests that build a short run of fluid or item pipes and check that the centre pipe's shape
 * grows and shrinks with its neighbours and its valve state. Both tests share one routine, and a
 * flag picks the pipe kind. The routine first builds a straight north-south line, then adds an
 * east neighbour to make a tee. It then closes the east side through the block entity and finally
 * removes the south neighbour.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class PipeGeometryTests {
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void fluidShapeFollowsNeighborsAndValve(GameTestHelper helper) {
        check(helper, false);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void itemShapeFollowsNeighborsAndValve(GameTestHelper helper) {
        check(helper, true);
    }

    /**
     * Tests a one-pixel cube at block-local pixel coordinates against the shape. For example,
     * (7,7,0) probes the north face centre, (7,7,15) the south, (15,7,7) the east, (0,7,7) the
     * west and (7,15,7) the top.
     */
    private static boolean overlaps(VoxelShape shape, double minX, double minY, double minZ) {
        return Shapes.joinIsNotEmpty(shape, Block.box(minX, minY, minZ, minX + 1, minY + 1, minZ + 1), BooleanOp.AND);
    }

    /**
     * The relative test position is converted to world coordinates before calling the block's
     * static refresh.
     */
    private static void refresh(GameTestHelper helper, BlockPos pos, boolean items) {
        if (items) ItemPipeBlock.refresh(helper.getLevel(), helper.absolutePos(pos));
        else PipeBlock.refresh(helper.getLevel(), helper.absolutePos(pos));
    }

    private static void check(GameTestHelper helper, boolean items) {
        Block pipe = items ? SyrofenTechnology.ITEM_PIPE.get() : SyrofenTechnology.IRON_PIPE.get();
        var pos = new BlockPos(3, 2, 3);
        helper.setBlock(pos, pipe);
        helper.setBlock(pos.north(), pipe);
        helper.setBlock(pos.south(), pipe);
        refresh(helper, pos, items);
        BlockState state = helper.getBlockState(pos);
        VoxelShape shape = state.getShape(helper.getLevel(), helper.absolutePos(pos));
        // With neighbours north and south, both end faces must be filled.
        helper.assertTrue(overlaps(shape, 7, 7, 0) && overlaps(shape, 7, 7, 15),
                "Straight line missing connected ends");
        helper.assertTrue(!overlaps(shape, 15, 7, 7) && !overlaps(shape, 0, 7, 7) && !overlaps(shape, 7, 15, 7),
                "Straight line has phantom side branches");

        helper.setBlock(pos.east(), pipe);
        refresh(helper, pos, items);
        state = helper.getBlockState(pos);
        shape = state.getShape(helper.getLevel(), helper.absolutePos(pos));
        helper.assertTrue(overlaps(shape, 15, 7, 7), "New neighbor did not create tee geometry");

        // No refresh follows the toggle, so the toggle alone must update the block state and
        // shape. The connection property is read through PipeBlock for both pipe kinds.
        if (items) ((ItemPipeEntity) helper.getBlockEntity(pos)).toggle(Direction.EAST);
        else ((PipeEntity) helper.getBlockEntity(pos)).toggle(Direction.EAST);
        state = helper.getBlockState(pos);
        shape = state.getShape(helper.getLevel(), helper.absolutePos(pos));
        helper.assertTrue(!state.getValue(PipeBlock.connection(Direction.EAST)) && !overlaps(shape, 15, 7, 7),
                "Closed side still has a branch");

        // Only the north neighbour remains, so the south end must vanish.
        helper.setBlock(pos.south(), Blocks.AIR);
        refresh(helper, pos, items);
        state = helper.getBlockState(pos);
        shape = state.getShape(helper.getLevel(), helper.absolutePos(pos));
        helper.assertTrue(overlaps(shape, 7, 7, 0) && !overlaps(shape, 7, 7, 15),
                "Removed neighbor left a phantom end");
        // Reached only when every preceding assertion held.
        helper.succeed();
    }
}

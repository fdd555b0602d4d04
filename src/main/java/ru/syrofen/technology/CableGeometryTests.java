/*
 * Game tests that place cables and a dock in an empty template, make the middle cable rebuild its
 * connections, and then check both its block-state flags and its shape. Shape checks go through
 * port, which probes a small box at the centre of one face, so a face counts as connected only if
 * the cable geometry reaches that face. GameTestHelper positions are relative to the test
 * structure, so CableBlock.refresh and getShape receive them converted with absolutePos.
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
public final class CableGeometryTests {

    /**
     * Returns true when shape overlaps a 2 by 2 by 1 pixel box centred on the given face; for
     * NORTH the probe spans x and y 7 to 9 at z 0 to 1, so only an arm reaching the north face
     * touches it.
     */
    private static boolean port(VoxelShape shape, Direction side) {
        VoxelShape probe = switch (side) {
            case NORTH -> Block.box(7, 7, 0, 9, 9, 1);
            case SOUTH -> Block.box(7, 7, 15, 9, 9, 16);
            case EAST -> Block.box(15, 7, 7, 16, 9, 9);
            case WEST -> Block.box(0, 7, 7, 1, 9, 9);
            case UP -> Block.box(7, 15, 7, 9, 16, 9);
            case DOWN -> Block.box(7, 0, 7, 9, 1, 9);
        };
        return Shapes.joinIsNotEmpty(shape, probe, BooleanOp.AND);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void mixedCablesChangeGeometryWithoutLosingFault(GameTestHelper helper) {
        var position = new BlockPos(3, 2, 3);
        // The cable starts tripped so the test can confirm that a reconnection keeps TRIPPED
        // instead of rebuilding the state from the default.
        helper.setBlock(position, SyrofenTechnology.CABLE.get().defaultBlockState().setValue(CableBlock.TRIPPED, true));
        helper.setBlock(position.north(), SyrofenTechnology.ALUMINIUM_CABLE.get());
        helper.setBlock(position.south(), SyrofenTechnology.SILVER_CABLE.get());
        // The neighbours are different cable blocks, so this checks that the middle cable joins
        // other metals; refresh is called directly instead of waiting for neighbour updates.
        CableBlock.refresh(helper.getLevel(), helper.absolutePos(position));

        var state = helper.getBlockState(position);
        var shape = state.getShape(helper.getLevel(), helper.absolutePos(position));
        helper.assertTrue(state.getValue(CableBlock.TRIPPED) && port(shape, Direction.NORTH) && port(shape, Direction.SOUTH),
                "Reconnection lost trip state or mixed-metal ends");
        // The down face is not probed; only up, east and west must stay empty for a straight
        // north-south run.
        helper.assertTrue(!port(shape, Direction.UP) && !port(shape, Direction.EAST) && !port(shape, Direction.WEST),
                "Straight cable has phantom branches");

        // Removing the south neighbour and adding one to the east should turn the straight run
        // into an elbow between north and east.
        helper.setBlock(position.south(), Blocks.AIR);
        helper.setBlock(position.east(), SyrofenTechnology.GOLD_CABLE.get());
        CableBlock.refresh(helper.getLevel(), helper.absolutePos(position));
        state = helper.getBlockState(position);
        shape = state.getShape(helper.getLevel(), helper.absolutePos(position));
        helper.assertTrue(port(shape, Direction.NORTH) && port(shape, Direction.EAST)
                        && !port(shape, Direction.SOUTH) && state.getValue(CableBlock.TRIPPED),
                "Cable elbow did not follow changed neighbors");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", batch = "cable_visual", timeoutTicks = 100)
    public static void devicePortsAndLegacyStateRebuild(GameTestHelper helper) {
        var position = new BlockPos(3, 2, 3);
        var device = position.east();
        helper.setBlock(device, SyrofenTechnology.DOCK.get().defaultBlockState()
                .setValue(DockBlock.FACING, Direction.EAST));
        helper.setBlock(position, SyrofenTechnology.ALUMINIUM_CABLE.get());

        // Nothing calls refresh before this point, so the check at tick 2 relies on the cable
        // having rebuilt its connections by itself after placement.
        helper.runAtTickTime(2L, () -> {
            var state = helper.getBlockState(position);
            helper.assertTrue(state.getValue(PipeBlock.connection(Direction.EAST)),
                    "Scheduled display rebuild missed existing device port");

            // Turning the dock to face WEST points its front at the cable, and the test expects
            // that side to refuse a connection.
            helper.setBlock(device, SyrofenTechnology.DOCK.get().defaultBlockState()
                    .setValue(DockBlock.FACING, Direction.WEST));
            CableBlock.refresh(helper.getLevel(), helper.absolutePos(position));
            state = helper.getBlockState(position);
            helper.assertTrue(!state.getValue(PipeBlock.connection(Direction.EAST)),
                    "Cable connected to closed front of dock");
            helper.succeed();
        });
    }

}

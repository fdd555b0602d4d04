/*
 * Forge game tests check the fluid pipe network by building tanks, pipes and machines in an empty
 * template and stepping time by hand. Each test places tanks with tank(), lays pipes, then calls
 * advance() to move the game time on and tick PipeNetwork from chosen source positions, asserting
 * exact amounts afterwards. Together they cover flow per material and lava filtering, a
 * per-network budget shared fairly among sources and branches, closable sides and how they are
 * saved and synced, separation of different fluids, full sinks, loops, broken lines, tank items
 * keeping their contents, and a pump drawing from lava and from waterlogged blocks.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class PipeTests {
    /**
     * A and B are the two ends of the straight run that line() lays along x = 2..4, so a tank at
     * each end touches the first and the last pipe.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);
    private static final BlockPos B = new BlockPos(5, 1, 1);

    /**
     * Setting air first replaces any block entity already at p, so each call yields a fresh tank
     * even when a test reuses a position. A non-positive amount leaves the tank empty. The out
     * flag toggles output mode, and the tests set it only on sources.
     */
    private static FluidTankEntity tank(GameTestHelper h, BlockPos p, FluidKind f, int a, boolean out) {
        h.setBlock(p, Blocks.AIR);
        h.setBlock(p, SyrofenTechnology.FLUID_TANK.get());
        var e = (FluidTankEntity)h.getLevel().getBlockEntity(h.absolutePos(p));
        if (a > 0) e.acceptFluid(f, a, false);
        if (out) e.toggleOutput();
        return e;
    }

    private static void advance(GameTestHelper h, BlockPos... s) {
        var l = h.getLevel();
        // Moving the overworld game time forward by one makes each call a new tick for any code
        // that reads getGameTime. The network is then ticked once from each given position, so
        // passing two sources ticks from both.
        l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 1);
        for (var p : s) PipeNetwork.tick(l, h.absolutePos(p));
    }

    private static void line(GameTestHelper h, PipeBlock p) {
        for (int x = 2; x <= 4; x++) h.setBlock(new BlockPos(x, 1, 1), p);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void materialSpeedsAndLava(GameTestHelper h) {
        // Every material reuses A and B: tank() resets both tanks, and line() overwrites the pipes
        // left by the previous round.
        for (var pipe : List.of(SyrofenTechnology.IRON_PIPE.get(), SyrofenTechnology.COPPER_PIPE.get(), SyrofenTechnology.CAST_IRON_PIPE.get(), SyrofenTechnology.STEEL_PIPE.get())) {
            var source = tank(h, A, FluidKind.WATER, 1000, true);
            var sink = tank(h, B, FluidKind.EMPTY, 0, false);
            line(h, pipe); advance(h, A);
            // One tick must move exactly the material's perTick, and the two tanks must still hold
            // 1000 between them.
            h.assertTrue(sink.fluidAmount() == pipe.material.perTick && source.fluidAmount() + sink.fluidAmount() == 1000, "Wrong water rate or loss: " + pipe.material);

            source = tank(h, A, FluidKind.LAVA, 1000, true);
            sink = tank(h, B, FluidKind.EMPTY, 0, false);
            // The lava round reuses the pipes just laid. A material that is not heatResistant must
            // move nothing.
            advance(h, A);
            int expected = pipe.material.heatResistant ? pipe.material.perTick : 0;
            h.assertTrue(sink.fluidAmount() == expected && source.fluidAmount() + sink.fluidAmount() == 1000, "Wrong lava filtering or loss: " + pipe.material);
        }
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void sharedBudgetAndFairSources(GameTestHelper h) {
        // The second source sits on top of the middle pipe. That pipe is replaced with iron, so
        // both sources feed through one narrower segment.
        var second = new BlockPos(3, 2, 1);
        var a = tank(h, A, FluidKind.WATER, 1000, true);
        var b = tank(h, second, FluidKind.WATER, 1000, true);
        var sink = tank(h, B, FluidKind.EMPTY, 0, false);
        line(h, SyrofenTechnology.STEEL_PIPE.get());
        h.setBlock(new BlockPos(3, 1, 1), SyrofenTechnology.IRON_PIPE.get());
        for (int i = 0; i < 40; i++) advance(h, A, second);
        // The expected 200 after 40 ticks is 5 per tick through the whole network, split evenly as
        // 100 from each source rather than drained from only one.
        h.assertTrue(sink.fluidAmount() == 200 && a.fluidAmount() == 900 && b.fluidAmount() == 900, "Multiple sources bypassed bottleneck or starved a source");
        h.assertTrue(a.fluidAmount() + b.fluidAmount() + sink.fluidAmount() == 2000, "Network duplicated water");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void branchesAndValves(GameTestHelper h) {
        // The junction pipe at x = 3 has a branch running south (positive z) to a second sink. The
        // iron pipe at x = 2, next to the source, limits the whole network.
        var branch = new BlockPos(3, 1, 3);
        var junction = new BlockPos(3, 1, 1);
        var source = tank(h, A, FluidKind.WATER, 1000, true);
        var east = tank(h, B, FluidKind.EMPTY, 0, false);
        var south = tank(h, branch, FluidKind.EMPTY, 0, false);
        line(h, SyrofenTechnology.STEEL_PIPE.get());
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.IRON_PIPE.get());
        h.setBlock(new BlockPos(3, 1, 2), SyrofenTechnology.STEEL_PIPE.get());
        for (int i = 0; i < 40; i++) advance(h, A);
        // 40 ticks at 5 per tick gives 200, shared as 100 to each sink, with the source losing
        // exactly that much.
        h.assertTrue(east.fluidAmount() == 100 && south.fluidAmount() == 100 && source.fluidAmount() == 800, "Branch allocation or common budget failed");

        var valve = (PipeEntity)h.getLevel().getBlockEntity(h.absolutePos(junction));
        // Closing the south side must stop the branch, so that tick's whole 5 goes east and gives
        // 105.
        valve.toggle(Direction.SOUTH);
        advance(h, A);
        h.assertTrue(east.fluidAmount() == 105 && south.fluidAmount() == 100, "Closed branch still received fluid");
        h.assertTrue(!valve.getBlockState().getValue(PipeBlock.connection(Direction.SOUTH)), "Closed side still rendered connected");
        // Saving and reloading the tag checks that the closed side survives a round trip. The
        // update tag and the update packet must carry the same Closed value so clients see it.
        var tag = valve.saveWithoutMetadata(h.getLevel().registryAccess());
        valve.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(!valve.open(Direction.SOUTH), "Closed side not persisted");
        h.assertTrue(valve.getUpdateTag(h.getLevel().registryAccess()).getInt("Closed") == tag.getInt("Closed")
            && valve.getUpdatePacket().getTag().getInt("Closed") == tag.getInt("Closed"), "Closed sides not sent to client");
        valve.toggle(Direction.SOUTH);
        advance(h, A);
        // After reopening, one more tick must add another 5 across the two sinks.
        h.assertTrue(east.fluidAmount() + south.fluidAmount() == 210, "Reopened valve did not resume flow");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void fluidSeparationAndFullTank(GameTestHelper h) {
        // Water from A and lava from the tank above the cast-iron middle pipe share one line. The
        // sink at B already holds lava, and the washer on the south branch takes water.
        var second = new BlockPos(3, 2, 1);
        var washerPos = new BlockPos(3, 1, 3);
        var water = tank(h, A, FluidKind.WATER, 1000, true);
        var lava = tank(h, second, FluidKind.LAVA, 1000, true);
        var sink = tank(h, B, FluidKind.LAVA, 1000, false);
        line(h, SyrofenTechnology.STEEL_PIPE.get());
        h.setBlock(new BlockPos(3, 1, 1), SyrofenTechnology.CAST_IRON_PIPE.get());
        h.setBlock(new BlockPos(3, 1, 2), SyrofenTechnology.STEEL_PIPE.get());
        h.setBlock(washerPos, SyrofenTechnology.WASHER.get());
        var washer = (MachineEntity)h.getLevel().getBlockEntity(h.absolutePos(washerPos));
        for (int i = 0; i < 40; i++) advance(h, A, second);
        // Each fluid must reach only its matching destination: 400 water in the washer and 400
        // lava added to the sink's 1000, which is 10 per tick for each fluid over 40 ticks.
        h.assertTrue(washer.fluidAmount() == 400 && sink.fluidAmount() == 1400 && sink.fluid() == FluidKind.LAVA, "Mixed fluids or shared capacity bypass");
        h.assertTrue(water.fluidAmount() + lava.fluidAmount() + washer.fluidAmount() + sink.fluidAmount() == 3000, "Mixed-fluid conservation failed");

        // Removing the lava tank and the washer leaves the pipes in place, so the setup becomes a
        // single line again.
        h.setBlock(second, Blocks.AIR); h.setBlock(washerPos, Blocks.AIR);
        var source = tank(h, A, FluidKind.WATER, 1000, true);
        // The sink starts 2 below the 16000 the assertion treats as full. The first tick may move
        // only 2 and the second nothing, and the surplus must stay in the source.
        sink = tank(h, B, FluidKind.WATER, 15998, false);
        advance(h, A); advance(h, A);
        h.assertTrue(source.fluidAmount() == 998 && sink.fluidAmount() == 16000, "Tank overflow consumed fluid");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void loopsAndBrokenLine(GameTestHelper h) {
        // Source and sink sit at z = 2. The iron entry pipe feeds two parallel steel rows at z = 1
        // and z = 3, which rejoin at the steel pipe next to the sink, forming a loop.
        var source = new BlockPos(1, 1, 2); var sink = new BlockPos(5, 1, 2); var entry = new BlockPos(2, 1, 2);
        var in = tank(h, source, FluidKind.WATER, 1000, true); var out = tank(h, sink, FluidKind.EMPTY, 0, false);
        h.setBlock(entry, SyrofenTechnology.IRON_PIPE.get());
        h.setBlock(new BlockPos(4, 1, 2), SyrofenTechnology.STEEL_PIPE.get());
        for (int x = 2; x <= 4; x++) {
            h.setBlock(new BlockPos(x, 1, 1), SyrofenTechnology.STEEL_PIPE.get());
            h.setBlock(new BlockPos(x, 1, 3), SyrofenTechnology.STEEL_PIPE.get());
        }
        for (int i = 0; i < 100; i++) advance(h, source);
        // 500 moved over 100 ticks is the iron entry's 5 per tick. It must not double from
        // counting both routes.
        h.assertTrue(in.fluidAmount() == 500 && out.fluidAmount() == 500, "Loop multiplied throughput or fluid");
        // With the entry pipe gone, the source has no pipe beside it, and a tick must move
        // nothing.
        h.setBlock(entry, Blocks.AIR);
        advance(h, source); h.assertTrue(in.fluidAmount() == 500 && out.fluidAmount() == 500, "Broken line drained source");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void tankItemAndPumpFluids(GameTestHelper h) {
        var level = h.getLevel();
        var t = tank(h, A, FluidKind.LAVA, 2000, true);
        // The block entity is passed to getDrops so the loot can copy its data into the dropped
        // item.
        var drops = Block.getDrops(t.getBlockState(), level, h.absolutePos(A), t);
        h.assertTrue(drops.size() == 1 && drops.getFirst().get(DataComponents.BLOCK_ENTITY_DATA) != null, "Tank loot did not preserve contents");
        var saved = drops.getFirst().get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
        h.assertTrue(saved.getInt("Amount") == 2000 && "lava".equals(saved.getString("Fluid")), "Tank item contents incorrect");
        h.setBlock(B, Blocks.AIR);
        var stack = drops.getFirst();
        var placePos = h.absolutePos(B);
        // Placing with a null player runs the same BlockItem path a player would use. The placed
        // tank must get back its amount, fluid and output mode.
        var context = new BlockPlaceContext(level, null, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atCenterOf(placePos), Direction.UP, placePos, false));
        ((BlockItem) stack.getItem()).place(context);
        var placed = (FluidTankEntity)level.getBlockEntity(placePos);
        h.assertTrue(placed != null && placed.fluidAmount() == 2000 && placed.fluid() == FluidKind.LAVA && placed.outputsFluid(), "Tank placement lost contents or mode");
        // Asking a lava tank for a water bucket must return 0 and take nothing.
        h.assertTrue(placed.fillBucket(FluidKind.WATER) == 0 && placed.fluidAmount() == 2000, "Bucket mixed fluids");
        h.setBlock(A, Blocks.AIR); h.setBlock(B, Blocks.AIR);

        var pumpPos = new BlockPos(1, 2, 1);
        var pumpAbs = h.absolutePos(pumpPos);
        h.setBlock(pumpPos, SyrofenTechnology.PUMP.get()); h.setBlock(pumpPos.below(), Blocks.LAVA);
        var p = (MachineEntity)level.getBlockEntity(pumpAbs);
        // Loading a tag that holds only Energy powers the pump without any other setup.
        var tag = new CompoundTag(); tag.putInt("Energy", 16000); p.loadWithComponents(tag, level.registryAccess());
        // Each of the 200 steps advances the game time before ticking the pump entity directly.
        for (int i = 0; i < 200; i++) { level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1); MachineEntity.tick(level, pumpAbs, p.getBlockState(), p); }
        h.assertTrue(p.fluid() == FluidKind.LAVA && p.fluidAmount() == 1000, "Pump did not extract lava");
        // Slot 0 takes the empty bucket, and after a single tick slot 1 must hold the filled one.
        p.setItem(0, new ItemStack(Items.BUCKET));
        MachineEntity.tick(level, pumpAbs, p.getBlockState(), p);
        h.assertTrue(p.getItem(1).is(Items.LAVA_BUCKET), "Pump bucket wrong fluid");

        // A waterlogged fence holds water without being a fluid block. The pump must take its
        // water and leave the fence in place, only no longer waterlogged.
        h.setBlock(pumpPos.below(), Blocks.OAK_FENCE.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true));
        var refill = new CompoundTag(); refill.putInt("Energy", 16000); p.loadWithComponents(refill, level.registryAccess());
        for (int i = 0; i < 200; i++) { level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1); MachineEntity.tick(level, pumpAbs, p.getBlockState(), p); }
        h.assertTrue(p.fluid() == FluidKind.WATER && p.fluidAmount() == 1000 && level.getBlockState(pumpAbs.below()).is(Blocks.OAK_FENCE)
            && !level.getBlockState(pumpAbs.below()).getValue(BlockStateProperties.WATERLOGGED), "Pump destroyed waterlogged block");
        h.succeed();
    }
}

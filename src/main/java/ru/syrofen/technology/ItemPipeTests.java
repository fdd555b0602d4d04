/*
 * Game tests that build short rows of chests, item pipes and extractors in an empty template and
 * check exact item counts after transfers. Blocks are placed through small helpers, and extractors
 * get their energy by rewriting their saved state. step then advances game time and runs one
 * network pass from the block at (2,1,1), and the test asserts on the counts that follow. The last
 * test does not call step: it forces its chunks loaded and waits for normal ticking to finish the
 * transfer.
 */
package ru.syrofen.technology;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class ItemPipeTests {
    /**
     * Places a chest at y=1 of the test area and returns its block entity, looked up by absolute
     * position, as a Container.
     */
    private static Container chest(GameTestHelper h, int x, int z) {
        BlockPos p = new BlockPos(x, 1, z);
        h.setBlock(p, Blocks.CHEST);
        return (Container) h.getLevel().getBlockEntity(h.absolutePos(p));
    }

    private static ItemPipeEntity pipe(GameTestHelper h, int x, int z) {
        BlockPos p = new BlockPos(x, 1, z);
        h.setBlock(p, SyrofenTechnology.ITEM_PIPE.get());
        return (ItemPipeEntity) h.getLevel().getBlockEntity(h.absolutePos(p));
    }

    /**
     * Places an extractor facing the given way and gives it energy with no setter. It saves the
     * entity's data, overwrites the "Energy" key and loads the tag back, so the other saved fields
     * pass through the round trip.
     */
    private static MachineEntity extractor(GameTestHelper h, int x, int z, Direction direction,
            int energy) {
        BlockPos pos = new BlockPos(x, 1, z);
        h.setBlock(pos, SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, direction));
        MachineEntity e = (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(pos));
        CompoundTag tag = e.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putInt("Energy", energy);
        e.loadWithComponents(tag, h.getLevel().registryAccess());
        return e;
    }

    /**
     * Moving the stored game time 8 ticks ahead before each pass means each call runs at a new
     * time. The repeated tick in transferCapacityAndValve runs without that advance and expects no
     * extra transfer, which shows that the budget is shared within one time value.
     */
    private static void step(GameTestHelper h) {
        ServerLevel l = h.getLevel();
        l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 8L);
        ItemPipeNetwork.tick(l, h.absolutePos(new BlockPos(2, 1, 1)));
    }

    /**
     * Adds up stack sizes across all slots whatever the item, so it checks that items are kept,
     * not where they are.
     */
    private static int count(Container c) {
        int n = 0;
        for (int s = 0; s < c.getContainerSize(); s++) {
            n += c.getItem(s).getCount();
        }
        return n;
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void transferCapacityAndValve(GameTestHelper h) {
        Container a = chest(h, 1, 1), b = chest(h, 5, 1);
        a.setItem(0, new ItemStack(Items.DIAMOND, 20));
        pipe(h, 2, 1);
        pipe(h, 3, 1);
        ItemPipeEntity end = pipe(h, 4, 1);
        // With only plain pipes and no extractor, the pass must take nothing from chest a.
        step(h);
        h.assertTrue(count(b) == 0, "Transit pipe extracted items");

        // The extractor replaces the pipe at (2,1,1), with chest a behind it and the pipes in
        // front. After 8 passes, 8 of the 20 diamonds have moved, so one item per pass: 20 - 8 =
        // 12 remain.
        MachineEntity extractor = extractor(h, 2, 1, Direction.EAST, 4000);
        for (int n = 0; n < 8; n++) {
            step(h);
        }
        h.assertTrue(count(a) == 12 && count(b) == 8, "Wrong speed or conservation");

        // A second pass at the same game time, started from another pipe of the same network, must
        // not add to the 8 already moved.
        ItemPipeNetwork.tick(h.getLevel(), h.absolutePos(new BlockPos(4, 1, 1)));
        h.assertTrue(count(b) == 8, "Repeated tick exceeded shared budget");

        // Closes the east face of the last pipe, the side that touches chest b, so the next pass
        // has nowhere to deliver.
        end.toggle(Direction.EAST);
        step(h);
        h.assertTrue(count(b) == 8, "Closed valve transferred items");

        // Saves, flips the extractor mode, then loads the saved tag. The mode must come back from
        // the tag.
        CompoundTag tag = extractor.saveWithoutMetadata(h.getLevel().registryAccess());
        extractor.toggle();
        extractor.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(extractor.extractorEnabled(), "Extractor mode lost after load");

        // Reopens the valve but fills every slot of b, so the pass has no room. Chest a must still
        // hold 12, which means no items are lost in transit.
        end.toggle(Direction.EAST);
        for (int s = 0; s < b.getContainerSize(); s++) {
            b.setItem(s, new ItemStack(Items.DIAMOND, 64));
        }
        step(h);
        h.assertTrue(count(a) == 12, "Full target lost items");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void branchesAndMachineSlots(GameTestHelper h) {
        // Chest c sits at (3,3), beside the branch pipe (3,2), so the path forks at (3,1). In 10
        // passes the 10 ingots split 5 and 5, and 10 stay in a.
        Container a = chest(h, 1, 1), b = chest(h, 5, 1), c = chest(h, 3, 3);
        a.setItem(0, new ItemStack(Items.IRON_INGOT, 20));
        extractor(h, 2, 1, Direction.EAST, 4000);
        pipe(h, 3, 1);
        pipe(h, 4, 1);
        pipe(h, 3, 2);
        for (int n = 0; n < 10; n++) {
            step(h);
        }
        h.assertTrue(count(b) == 5 && count(c) == 5 && count(a) == 10,
                "Branches unbalanced or duplicated");

        // A crusher replaces chest b. Filling c with stone blocks that branch. After one pass a
        // raw tin item sits in slot 0 and slot 1 stays empty, so machine input goes only to slot
        // 0.
        h.setBlock(new BlockPos(5, 1, 1), SyrofenTechnology.CRUSHER.get());
        MachineEntity machine =
                (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(new BlockPos(5, 1, 1)));
        a.setItem(0, new ItemStack(SyrofenTechnology.METALS.get("tin").raw().get(), 4));
        for (int s = 0; s < c.getContainerSize(); s++) {
            c.setItem(s, new ItemStack(Items.STONE, 64));
        }
        step(h);
        h.assertTrue(machine.getItem(0).getCount() == 1 && machine.getItem(1).isEmpty(),
                "Machine input routing failed");

        // Reverses the flow. The source becomes an empty sink, the old extractor becomes a pipe,
        // and a new extractor at (4,1) faces west with the crusher behind it. Over 5 passes the 2
        // diamonds in slot 1 and the 2 gold ingots in slot 3 reach the sink (4 items), while the
        // input in slot 0 stays put.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.AIR);
        Container sink = chest(h, 1, 1);
        h.setBlock(new BlockPos(2, 1, 1), Blocks.AIR);
        pipe(h, 2, 1);
        extractor(h, 4, 1, Direction.WEST, 4000);
        machine.setItem(1, new ItemStack(Items.DIAMOND, 2));
        machine.setItem(3, new ItemStack(Items.GOLD_INGOT, 2));
        for (int n = 0; n < 5; n++) {
            step(h);
        }
        h.assertTrue(count(sink) == 4 && machine.getItem(0).getCount() == 1,
                "Machine output/byproduct or input protection failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void loopsAndSidedFurnace(GameTestHelper h) {
        // The pipes at (2,2), (3,2) and (4,2) close a loop back to the main line. After 6 passes
        // exactly 6 coal have arrived, so the loop neither copies items nor goes over the
        // one-item-per-pass entry budget.
        Container source = chest(h, 1, 1), sink = chest(h, 5, 1);
        source.setItem(0, new ItemStack(Items.COAL, 16));
        extractor(h, 2, 1, Direction.EAST, 4000);
        pipe(h, 3, 1);
        pipe(h, 4, 1);
        pipe(h, 2, 2);
        pipe(h, 3, 2);
        pipe(h, 4, 2);
        for (int n = 0; n < 6; n++) {
            step(h);
        }
        h.assertTrue(count(sink) == 6 && count(source) == 10,
                "Loop duplicated items or exceeded entry budget");

        // A furnace replaces the sink and is reached from its side. Coal must land in fuel slot 1
        // and not in input slot 0.
        h.setBlock(new BlockPos(5, 1, 1), Blocks.FURNACE);
        Container furnace =
                (Container) h.getLevel().getBlockEntity(h.absolutePos(new BlockPos(5, 1, 1)));
        step(h);
        h.assertTrue(furnace.getItem(1).is(Items.COAL) && furnace.getItem(0).isEmpty(),
                "Furnace side did not target fuel slot");
        // Raw iron is not fuel, so the furnace side refuses it and all 4 stay in the source.
        source.setItem(0, new ItemStack(Items.RAW_IRON, 4));
        step(h);
        h.assertTrue(count(source) == 4 && furnace.getItem(0).isEmpty(),
                "Furnace side accepted smelting input");
        // With the extractor removed, step still ticks from that position. The pass must take
        // nothing.
        h.setBlock(new BlockPos(2, 1, 1), Blocks.AIR);
        step(h);
        h.assertTrue(count(source) == 4, "Broken entry extracted items");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 10000)
    public static void automaticTickTransfer(GameTestHelper h) {
        // Collects the chunks under x = 1..5 and forces them loaded so that the blocks tick on
        // their own during the up to 10000 ticks allowed.
        Set<ChunkPos> chunks = new HashSet<>();
        for (int x = 1; x <= 5; x++) {
            chunks.add(new ChunkPos(h.absolutePos(new BlockPos(x, 1, 1))));
        }
        for (ChunkPos chunk : chunks) {
            h.getLevel().setChunkForced(chunk.x, chunk.z, true);
        }
        Container source = chest(h, 1, 1), sink = chest(h, 5, 1);
        source.setItem(0, new ItemStack(Items.EMERALD, 4));
        extractor(h, 2, 1, Direction.EAST, 4000);
        pipe(h, 3, 1);
        pipe(h, 4, 1);
        // succeedWhen runs the check again until the assertion passes. The chunks are unforced
        // only after it passes, inside the same check.
        h.succeedWhen(() -> {
            h.assertTrue(count(sink) == 4 && count(source) == 0,
                    "Automatic transfer: source=" + count(source) + ", sink=" + count(sink)
                            + ", gameTime=" + h.getLevel().getGameTime());
            for (ChunkPos chunk : chunks) {
                h.getLevel().setChunkForced(chunk.x, chunk.z, false);
            }
        });
    }
}

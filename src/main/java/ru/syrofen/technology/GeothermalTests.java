/*
 * Exercises the geothermal generator as game tests that drive machine ticks by hand. The generator
 * burns lava into energy, refills from lava buckets, and serves a menu. Lava reaches it through
 * pipes and its energy leaves through cables. Each test places blocks in an empty template, reads
 * block entities back through absolute positions, and asserts exact tick-by-tick lava and energy
 * amounts. The last test links a pump and a generator so that each feeds the other.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class GeothermalTests {
    /**
     * Relative to the test structure; generator() converts it with absolutePos because the level's
     * getBlockEntity expects world coordinates.
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * Places a fresh geothermal block and casts its block entity, so every test starts with an
     * empty tank and zero energy.
     */
    private static MachineEntity generator(GameTestHelper h) {
        h.setBlock(POS, SyrofenTechnology.GEOTHERMAL.get());
        return (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(POS));
    }

    /**
     * Calls the static machine tick directly instead of waiting for the level, so the assertions
     * can count ticks exactly.
     */
    private static void tick(GameTestHelper h, MachineEntity m) {
        MachineEntity.tick(h.getLevel(), m.getBlockPos(), m.getBlockState(), m);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void outputRateAndPause(GameTestHelper h) {
        var m = generator(h);
        // A return of 0 means no water was accepted, so this tank takes lava only.
        h.assertTrue(m.acceptFluid(FluidKind.WATER, 1000, false) == 0, "Water entered geothermal tank");
        m.acceptFluid(FluidKind.LAVA, 1000, false);
        for (int i = 0; i < 10; i++) tick(h, m);
        // Ten ticks gave 640 energy and used 10 mB, which is 64 energy per 1 mB per tick.
        h.assertTrue(m.data.get(0) == 640 && m.fluidAmount() == 990
                && Boolean.TRUE.equals(m.getBlockState().getValue(MachineBlock.ACTIVE)), "Wrong geothermal generation/consumption");
        h.assertTrue(m.getBlockState().getLightEmission(h.getLevel(), m.getBlockPos()) == 10, "Hot chamber did not emit light");
        // The toggle disables the generator, so one more tick must leave both energy and lava
        // unchanged and clear ACTIVE.
        m.toggle();
        tick(h, m);
        h.assertTrue(m.data.get(0) == 640 && m.fluidAmount() == 990
                && !Boolean.TRUE.equals(m.getBlockState().getValue(MachineBlock.ACTIVE)), "Disabled generator consumed lava");
        m.toggle();
        // 640 + 240 × 64 = 16000 and 990 − 240 = 750, so the buffer reaches exactly 16000 on the
        // last tick with no overflow.
        for (int i = 0; i < 240; i++) tick(h, m);
        h.assertTrue(m.data.get(0) == 16000 && m.fluidAmount() == 750, "Full buffer overflow or consumption mismatch");
        // With the buffer full, a further tick burns no lava and the block goes inactive.
        tick(h, m);
        h.assertTrue(m.fluidAmount() == 750 && !Boolean.TRUE.equals(m.getBlockState().getValue(MachineBlock.ACTIVE))
                && m.data.get(5) == 7, "Full generator kept consuming lava");
        // Save, drain and reload: only a restore from the tag can bring back 750 mB of lava.
        var tag = m.saveWithoutMetadata(h.getLevel().registryAccess());
        m.extractFluid(750);
        m.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(m.fluidAmount() == 750 && m.fluid() == FluidKind.LAVA && m.data.get(0) == 16000, "Lava/energy did not persist");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void bucketsMenuAndCapacity(GameTestHelper h) {
        var m = generator(h);
        // One toggle from the fresh state disables it, so the bucket's lava is stored but not
        // burned and energy stays 0.
        m.toggle();
        m.setItem(0, new ItemStack(Items.LAVA_BUCKET));
        tick(h, m);
        h.assertTrue(m.getItem(0).isEmpty() && m.getItem(2).is(Items.BUCKET) && m.fluidAmount() == 1000
                && m.data.get(0) == 0, "Bucket refill or return failed");
        m.setItem(0, new ItemStack(Items.LAVA_BUCKET));
        // Sixteen buckets fill the output slot, so the emptied bucket has nowhere to go and the
        // lava bucket must stay in slot 0.
        m.setItem(2, new ItemStack(Items.BUCKET, 16));
        tick(h, m);
        h.assertTrue(m.getItem(0).is(Items.LAVA_BUCKET) && m.fluidAmount() == 1000, "Full bucket slot lost a bucket");
        m.setItem(2, ItemStack.EMPTY);
        // 1000 + 6501 = 7501 mB. The simulated fill below accepts 499, so a whole 1000 mB bucket
        // does not fit.
        m.acceptFluid(FluidKind.LAVA, 6501, false);
        tick(h, m);
        h.assertTrue(m.getItem(0).is(Items.LAVA_BUCKET) && m.fluidAmount() == 7501, "Partial tank room consumed a full bucket");
        // With simulate set to true, the call reports the 499 that would fit and leaves the tank
        // at 7501.
        h.assertTrue(m.acceptFluid(FluidKind.LAVA, 1000, true) == 499 && m.fluidAmount() == 7501, "Simulation mutated tank or overflowed");
        var player = h.makeMockPlayer(GameType.SURVIVAL);
        var menu = new MachineMenu(0, player.getInventory(), m);
        h.assertTrue(menu.slots.get(0).mayPlace(new ItemStack(Items.LAVA_BUCKET))
                && !menu.slots.get(0).mayPlace(new ItemStack(Items.COAL)) && !menu.slots.get(1).isActive()
                && menu.slots.get(2).isActive() && !menu.slots.get(2).mayPlace(new ItemStack(Items.LAVA_BUCKET)),
                "Wrong geothermal menu slots");
        m.setItem(2, new ItemStack(Items.BUCKET));
        // Shift-moving from output slot 2 must empty it into the player's inventory.
        menu.quickMoveStack(player, 2);
        h.assertTrue(m.getItem(2).isEmpty() && player.getInventory().contains(new ItemStack(Items.BUCKET)),
                "Empty bucket Shift transfer failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void hotPipesAndCableOutput(GameTestHelper h) {
        var m = generator(h);
        var source = new BlockPos(4, 1, 1);
        h.setBlock(source, SyrofenTechnology.FLUID_TANK.get());
        var tank = (FluidTankEntity) h.getLevel().getBlockEntity(h.absolutePos(source));
        tank.acceptFluid(FluidKind.LAVA, 1000, false);
        tank.toggleOutput();
        for (int x = 2; x <= 3; x++) h.setBlock(new BlockPos(x, 1, 1), SyrofenTechnology.IRON_PIPE.get());
        var level = h.getLevel();
        level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1);
        // With its output toggled on, the tank at x=4 pushes lava toward the generator at x=1, but
        // iron pipes must carry none.
        PipeNetwork.tick(level, h.absolutePos(source));
        h.assertTrue(m.fluidAmount() == 0 && tank.fluidAmount() == 1000, "Cold pipes transported lava");
        // Cast iron pipes move 20 mB in one network pass.
        for (int x = 2; x <= 3; x++) h.setBlock(new BlockPos(x, 1, 1), SyrofenTechnology.CAST_IRON_PIPE.get());
        level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1);
        PipeNetwork.tick(level, h.absolutePos(source));
        h.assertTrue(m.fluidAmount() == 20 && tank.fluidAmount() == 980, "Hot pipe transfer failed");
        h.setBlock(new BlockPos(1, 1, 2), SyrofenTechnology.CABLE.get());
        h.setBlock(new BlockPos(1, 1, 3), SyrofenTechnology.FURNACE.get());
        var consumer = (MachineEntity) level.getBlockEntity(h.absolutePos(new BlockPos(1, 1, 3)));
        // One tick burns 1 mB (20 → 19) and makes 64. The furnace receives 63 and the generator
        // keeps 0, so one unit is lost over the single cable.
        tick(h, m);
        h.assertTrue(m.fluidAmount() == 19 && consumer.data.get(0) == 63 && m.data.get(0) == 0,
                "Generator output or copper loss incorrect");
        // Both buffers are forced full through the "Energy" tag. With no room at the receiver, the
        // tick must burn no lava and lose no energy.
        var tag = m.saveWithoutMetadata(level.registryAccess());
        tag.putInt("Energy", 16000);
        m.loadWithComponents(tag, level.registryAccess());
        tag = consumer.saveWithoutMetadata(level.registryAccess());
        tag.putInt("Energy", 16000);
        consumer.loadWithComponents(tag, level.registryAccess());
        tick(h, m);
        h.assertTrue(m.fluidAmount() == 19 && m.data.get(0) == 16000, "Full receiver caused lava/energy loss");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void pumpLavaPowerLoop(GameTestHelper h) {
        // The pump sits on a lava source with three cast iron pipes leading to the generator. A
        // parallel cable row at z=2 carries power back.
        var generatorPos = new BlockPos(5, 2, 1);
        var pumpPos = new BlockPos(1, 2, 1);
        h.setBlock(generatorPos, SyrofenTechnology.GEOTHERMAL.get());
        h.setBlock(pumpPos, SyrofenTechnology.PUMP.get());
        h.setBlock(pumpPos.below(), Blocks.LAVA);
        for (int x = 2; x <= 4; x++) h.setBlock(new BlockPos(x, 2, 1), SyrofenTechnology.CAST_IRON_PIPE.get());
        for (int x = 1; x <= 5; x++) h.setBlock(new BlockPos(x, 2, 2), SyrofenTechnology.CABLE.get());
        var level = h.getLevel();
        var generator = (MachineEntity) level.getBlockEntity(h.absolutePos(generatorPos));
        var pump = (MachineEntity) level.getBlockEntity(h.absolutePos(pumpPos));
        generator.acceptFluid(FluidKind.LAVA, 1000, false);
        // Game time advances before each pair of ticks, as in the pipe test above.
        for (int i = 0; i < 200; i++) {
            level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1);
            tick(h, generator);
            tick(h, pump);
        }
        // Twenty mB moved from pump to generator (980 + 20 = 1000 in the pump). The generator
        // burned one per tick, so 1000 + 20 − 200 = 820.
        h.assertTrue(h.getBlockState(pumpPos.below()).isAir() && pump.fluid() == FluidKind.LAVA
                && pump.fluidAmount() == 980 && generator.fluidAmount() == 820, "Pump-to-generator lava balance failed");
        // Two hundred ticks at 64 would be 12800. The pump ends with 10200 and the generator keeps
        // none.
        h.assertTrue(pump.data.get(0) == 10200 && generator.data.get(0) == 0,
                "Generator/pump loop energy or cable loss incorrect");
        h.succeed();
    }
}

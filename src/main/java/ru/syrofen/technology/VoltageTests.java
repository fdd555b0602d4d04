/*
 * Game tests that build small layouts of machines and cables in an empty template, drive single
 * ticks by hand and assert how energy moves between voltage tiers. Each setup places machines
 * through machine(), which seeds stored energy through the saved tag, and then calls step() to
 * advance game time and tick exactly one source. Assertions compare stored energy, slot 5 of a
 * machine's data and the cable's TRIPPED property. Later setups reuse the same positions and
 * replace earlier blocks, so the entity variables are reassigned to the new block entities.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class VoltageTests {
    /**
     * Places a fresh machine and seeds its energy. Setting air first removes any block entity
     * already at that position, so the new state gets a new entity instead of keeping earlier
     * energy or mode. Energy is injected by saving the entity to a tag, overwriting "Energy" and
     * loading it back, so the value passes through the normal load path. The cast assumes the
     * block creates a MachineEntity.
     */
    private static MachineEntity machine(GameTestHelper h, BlockPos pos, Block block, int energy, Direction facing) {
        h.setBlock(pos, Blocks.AIR);
        h.setBlock(pos, block.defaultBlockState().setValue(MachineBlock.FACING, facing));
        MachineEntity e = (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(pos));
        CompoundTag tag = e.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putInt("Energy", energy);
        e.loadWithComponents(tag, h.getLevel().registryAccess());
        return e;
    }

    /**
     * Stands in for a server tick. Game time is moved forward by one before the direct call, so
     * each manual tick runs at a new game time. Only the given machine is ticked, so a transformer
     * or receiver acts only when it is passed in itself.
     */
    private static void step(GameTestHelper h, MachineEntity source) {
        ServerLevel l = h.getLevel();
        l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 1);
        MachineEntity.tick(l, source.getBlockPos(), source.getBlockState(), source);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void lowVoltageAndTransformerEfficiency(GameTestHelper h) {
        MachineEntity source = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.GENERATOR.get(), 1_000, Direction.NORTH);
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.CABLE.get());
        MachineEntity mv = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.CENTRIFUGE.get(), 0, Direction.NORTH);
        step(h, source);
        // An LV source cannot feed an MV machine: nothing is transferred and nothing is spent.
        h.assertTrue(mv.storedEnergy() == 0 && source.storedEnergy() == 1_000
                && mv.data.get(5) == 19, "LV reached MV machine or consumed energy during fault");

        // The centrifuge at x=3 is replaced by an MV transformer facing east, so its rear faces
        // the cable from the generator. An aluminium cable and a new centrifuge follow at x=4 and
        // x=5, and mv is reassigned because the old entity was removed.
        MachineEntity transformer = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.TRANSFORMER_MV.get(), 0, Direction.EAST);
        h.setBlock(new BlockPos(4, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        mv = machine(h, new BlockPos(5, 1, 1), SyrofenTechnology.CENTRIFUGE.get(), 0, Direction.NORTH);
        step(h, source);
        h.assertTrue(transformer.storedEnergy() == 31, "Transformer rear LV input failed");
        // A second tick, this time of the transformer, sends its 31 onward.
        step(h, transformer);
        // The centrifuge ends with 27 of the 31 and the transformer is empty, so this hop lost
        // energy and created none.
        h.assertTrue(mv.storedEnergy() == 27 && transformer.storedEnergy() == 0,
                "Transformer created energy or wrong 95 percent/cable losses");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void highVoltageFaultsAndRecovery(GameTestHelper h) {
        // MV transformer cannot connect directly to a furnace.
        MachineEntity transformer = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.TRANSFORMER_MV.get(), 1_000, Direction.EAST);
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.CABLE.get());
        MachineEntity receiver = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.FURNACE.get(), 0, Direction.NORTH);
        step(h, transformer);
        // Plain cable carrying MV must trip: its TRIPPED property becomes true, and both sides
        // keep their energy.
        h.assertTrue(receiver.storedEnergy() == 0 && transformer.storedEnergy() == 1_000
                && h.getBlockState(new BlockPos(2, 1, 1)).getValue(CableBlock.TRIPPED), "Unsafe MV connection did not trip");
        // The aluminium cable is a new block at the same spot, so its TRIPPED property starts out
        // false. The test only requires some energy to reach the new metallurgical receiver.
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        receiver = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.METALLURGICAL.get(), 0, Direction.NORTH);
        step(h, transformer);
        h.assertTrue(receiver.storedEnergy() > 0 && !h.getBlockState(new BlockPos(2, 1, 1)).getValue(CableBlock.TRIPPED),
                "Fixed MV network did not recover");

        // HV transformer feeding a second HV transformer through aluminium cable. The receiver's
        // mode is switched once before the tick, and the cable must trip with nothing received.
        transformer = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.TRANSFORMER_HV.get(), 1_000, Direction.EAST);
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        receiver = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.TRANSFORMER_HV.get(), 0, Direction.EAST);
        receiver.switchTransformer();
        step(h, transformer);
        h.assertTrue(receiver.storedEnergy() == 0 && h.getBlockState(new BlockPos(2, 1, 1)).getValue(CableBlock.TRIPPED),
                "HV traveled through MV cable");
        // Silver cable replaces the tripped cable at the same spot, and the next tick must deliver
        // some energy.
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.SILVER_CABLE.get());
        step(h, transformer);
        h.assertTrue(receiver.storedEnergy() > 0, "HV silver cable failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void aggregateOverloadAndStrongerCable(GameTestHelper h) {
        // Two geothermal generators on either side of one plain cable, which also touches an MV
        // transformer to the south at z=2. In this first phase each generator is ticked by its own
        // step(), and both must keep all 1,000.
        MachineEntity a = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.GEOTHERMAL.get(), 1_000, Direction.NORTH);
        MachineEntity b = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.GEOTHERMAL.get(), 1_000, Direction.NORTH);
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.CABLE.get());
        MachineEntity receiver = machine(h, new BlockPos(2, 1, 2), SyrofenTechnology.TRANSFORMER_MV.get(), 0, Direction.SOUTH);
        step(h, a);
        step(h, b);
        h.assertTrue(a.storedEnergy() == 1_000 && b.storedEnergy() == 1_000 && receiver.storedEnergy() == 0
                && a.data.get(5) == 16, "Aggregate overload transferred or spent energy");

        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        ServerLevel l = h.getLevel();
        // Unlike the first phase, time is advanced once and both generators tick in the same game
        // tick. Each drops from 1,000 to 936, sending 64, so 128 leaves in total. The transformer
        // receives 124 of it.
        l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 1);
        MachineEntity.tick(l, a.getBlockPos(), a.getBlockState(), a);
        MachineEntity.tick(l, b.getBlockPos(), b.getBlockState(), b);
        h.assertTrue(receiver.storedEnergy() == 124 && a.storedEnergy() == 936 && b.storedEnergy() == 936,
                "Stronger cable did not handle combined LV current conservatively");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void portsModeSaveAndMixedSources(GameTestHelper h) {
        // Generator and MV transformer facing west, with aluminium cable between them. The
        // assertion expects no transfer and a value of 18 in the generator's data slot 5.
        MachineEntity source = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.GENERATOR.get(), 1_000, Direction.NORTH);
        MachineEntity transformer = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.TRANSFORMER_MV.get(), 0, Direction.WEST);
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        step(h, source);
        h.assertTrue(source.data.get(5) == 18 && transformer.storedEnergy() == 0,
                "Mixed LV and MV outputs were connected");

        // Only the facing property of the same block changes, so the existing entity and the
        // transformer reference stay in use. Facing east puts the generator on the rear input, and
        // one tick stores 30.
        h.setBlock(new BlockPos(3, 1, 1), transformer.getBlockState().setValue(MachineBlock.FACING, Direction.EAST));
        step(h, source);
        h.assertTrue(transformer.storedEnergy() == 30, "Input direction did not isolate output network");

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        BlockPos absolute = transformer.getBlockPos();
        // The mock player is placed at the centre of the transformer block before the menu is
        // built on it.
        player.setPos(absolute.getX() + 0.5D, absolute.getY() + 0.5D, absolute.getZ() + 0.5D);
        MachineMenu menu = new MachineMenu(0, player.getInventory(), transformer);
        // For a transformer, the menu's first two slots must be inactive and button 1 must be
        // accepted. After button 1 the transformer runs as a step-down, with MV in and LV out.
        h.assertTrue(!menu.slots.get(0).isActive() && !menu.slots.get(1).isActive()
                        && menu.clickMenuButton(player, 1), "Transformer mode/menu failed");
        h.assertTrue(transformer.inputTier() == EnergyTier.MV && transformer.outputTier() == EnergyTier.LV,
                "Step-down tiers wrong");
        // The switch between saving and loading is undone by the load. This proves that both the
        // mode and the 30 stored come from the tag.
        CompoundTag tag = transformer.saveWithoutMetadata(h.getLevel().registryAccess());
        transformer.switchTransformer();
        transformer.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(transformer.inputTier() == EnergyTier.MV && transformer.storedEnergy() == 30,
                "Mode/energy did not persist");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void downConversionAndNoLoopCreation(GameTestHelper h) {
        // MV transformer with 1,000 stored, switched to step-down and feeding a furnace over plain
        // cable. One tick takes 64 from it (1,000 to 936) and delivers 59.
        MachineEntity driver = machine(h, new BlockPos(1, 1, 1), SyrofenTechnology.TRANSFORMER_MV.get(), 1_000, Direction.EAST);
        driver.switchTransformer(); // MV -> LV
        h.setBlock(new BlockPos(2, 1, 1), SyrofenTechnology.CABLE.get());
        MachineEntity receiver = machine(h, new BlockPos(3, 1, 1), SyrofenTechnology.FURNACE.get(), 0, Direction.NORTH);
        step(h, driver);
        h.assertTrue(receiver.storedEnergy() == 59 && driver.storedEnergy() == 936,
                "MV to LV conversion exceeded LV output or wrong loss");

        // Repeated switching and a cable loop from the output back to the input
        // must not make energy appear or disappear.
        int before = driver.storedEnergy();
        for (int n = 0; n < 10; n++) driver.switchTransformer();
        h.assertTrue(driver.storedEnergy() == before, "Mode switching created energy");
        // Aluminium cable along z=0 from x=0 to x=2, plus one more at (0,1,1). This joins the
        // cable on the transformer's east output side around to its west input side.
        for (int x = 0; x <= 2; x++) {
            h.setBlock(new BlockPos(x, 1, 0), SyrofenTechnology.ALUMINIUM_CABLE.get());
        }
        h.setBlock(new BlockPos(0, 1, 1), SyrofenTechnology.ALUMINIUM_CABLE.get());
        driver.switchTransformer(); // LV -> MV
        step(h, driver);
        h.assertTrue(driver.storedEnergy() == before,
                "Transformer input/output loop created or consumed energy");
        h.succeed();
    }

}

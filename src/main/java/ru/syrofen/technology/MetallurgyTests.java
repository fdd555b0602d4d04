/*
 * Game tests for the metallurgical furnace. They call the furnace's static tick directly instead
 * of waiting for server ticks, so each check counts exact ticks. Each test gets a fresh furnace
 * from furnace() and forces energy and temperature through state(). It then reads slots and the
 * entity's data array, where the assertions take energy from index 0, progress from index 2 and
 * temperature from index 10. Slot 0 holds the metal, slot 2 the carbon, slot 1 the main output and
 * slot 3 the slag. The last test moves items through extractors and item pipes, calling the pipe
 * network tick with game time pushed forward.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class MetallurgyTests {
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * Placing air first removes any furnace left by an earlier loop pass, so the new block gets a
     * fresh, empty block entity.
     */
    private static MachineEntity furnace(GameTestHelper h) {
        h.setBlock(POS, Blocks.AIR);
        h.setBlock(POS, SyrofenTechnology.METALLURGICAL.get());
        return (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(POS));
    }

    /**
     * Overrides energy and temperature by saving the entity, editing those two keys and loading it
     * back, so inventory, progress and the rest of the saved state stay as they were.
     */
    private static void state(GameTestHelper h, MachineEntity e, int energy, int heat) {
        CompoundTag tag = e.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putInt("Energy", energy);
        tag.putInt("Temperature", heat);
        e.loadWithComponents(tag, h.getLevel().registryAccess());
    }

    /**
     * Runs the furnace logic count times in a row within the current server tick, so results do
     * not depend on the test scheduler.
     */
    private static void tick(GameTestHelper h, MachineEntity e, int count) {
        for (int n = 0; n < count; n++) MachineEntity.tick(h.getLevel(), e.getBlockPos(), e.getBlockState(), e);
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void recipesHeatAndExactCost(GameTestHelper h) {
        ItemStack[] metals = {
            new ItemStack(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT),
            new ItemStack(SyrofenTechnology.TITANIUM_CONCENTRATE.get(), 4)
        };
        // Carbons pair with metals by index: one iron with one charcoal, one iron with two coal,
        // and four titanium concentrate with two coal.
        ItemStack[] carbons = {new ItemStack(Items.CHARCOAL), new ItemStack(Items.COAL, 2), new ItemStack(Items.COAL, 2)};
        for (int i = 0; i < metals.length; i++) {
            MachineEntity e = furnace(h);
            e.setItem(0, metals[i].copy());
            e.setItem(2, carbons[i].copy());
            state(h, e, 64_000, 20);
            Metallurgy.Recipe recipe = Metallurgy.recipe(e.getItem(0), e.getItem(2));
            // Assumes temperature rises by 2 per tick from 20; for a target of 1200 that is (1200
            // - 20) / 2 = 590 ticks, costing 590 * 32 = 18,880 energy.
            int heating = (recipe.temperature() - 20) / 2;
            tick(h, e, heating);
            // While heating, progress must stay 0 and nothing may be produced; heating draws 32
            // energy per tick.
            h.assertTrue(e.data.get(10) == recipe.temperature()
                && e.data.get(2) == 0 && e.getItem(1).isEmpty()
                && e.data.get(0) == 64_000 - heating * 32,
                "Heating skipped or consumed ingredients");
            // One tick short of the recipe duration the metal must still be whole, which checks
            // that the batch is consumed only on completion.
            tick(h, e, recipe.ticks() - 1);
            h.assertTrue(e.getItem(1).isEmpty()
                && e.getItem(0).getCount() == recipe.metalCount(),
                "Metallurgy finished early");
            tick(h, e, 1);
            h.assertTrue(e.getItem(1).is(recipe.result())
                && e.getItem(1).getCount() == 1
                && e.getItem(3).is(SyrofenTechnology.SLAG.get())
                && e.getItem(3).getCount() == 1
                && e.getItem(0).isEmpty()
                && e.getItem(2).isEmpty(),
                "Wrong metallurgy batch output");
            // Processing adds 64 energy per tick on top of the heating cost.
            h.assertTrue(e.data.get(0) == 64_000 - heating * 32
                - recipe.ticks() * 64, "Wrong metallurgy energy cost");
            h.assertTrue(e.getBlockState().getValue(MachineBlock.ACTIVE), "Working furnace was not animated");
            // With the inputs now empty, the next tick must clear ACTIVE and drop the temperature
            // by exactly 1.
            tick(h, e, 1);
            h.assertTrue(!e.getBlockState().getValue(MachineBlock.ACTIVE)
                && e.data.get(10) == recipe.temperature() - 1, "Idle furnace did not stop/cool");
        }
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void blockedPauseSaveAndRecipeChange(GameTestHelper h) {
        MachineEntity e = furnace(h);
        e.setItem(0, new ItemStack(Items.IRON_INGOT));
        e.setItem(2, new ItemStack(Items.CHARCOAL));
        // Starting at 1200 means no heating phase here, so all 50 ticks count as progress.
        state(h, e, 64_000, 1200);
        tick(h, e, 50);
        // Snapshot taken mid-batch at progress 50; it is reloaded later to reset state between the
        // blocked cases.
        CompoundTag saved = e.saveWithoutMetadata(h.getLevel().registryAccess());
        // With no energy the furnace must hold progress at 50 and cool by 1 per tick: 1200 - 10 =
        // 1190.
        state(h, e, 0, 1200);
        tick(h, e, 10);
        h.assertTrue(e.data.get(2) == 50 && e.data.get(10) == 1190
            && !e.getBlockState().getValue(MachineBlock.ACTIVE), "Unpowered furnace progressed or retained heat");
        e.loadWithComponents(saved, h.getLevel().registryAccess());
        // A full slag stack blocks the byproduct, so the tick must spend no energy, add no
        // progress and keep the metal.
        e.setItem(3, new ItemStack(SyrofenTechnology.SLAG.get(), 64));
        tick(h, e, 1);
        h.assertTrue(e.data.get(0) == saved.getInt("Energy") && e.data.get(2) == 50
            && e.getItem(0).getCount() == 1, "Blocked slag output consumed resources");
        e.setItem(3, ItemStack.EMPTY);
        // A full main output must likewise block progress and energy use.
        e.setItem(1, new ItemStack(SyrofenTechnology.STEEL_INGOT.get(), 64));
        tick(h, e, 1);
        h.assertTrue(e.data.get(2) == 50 && e.data.get(0) == saved.getInt("Energy"),
            "Blocked main output consumed energy");
        // Reloading the snapshot must restore temperature, progress and the carbon slot from saved
        // data.
        e.loadWithComponents(saved, h.getLevel().registryAccess());
        h.assertTrue(e.data.get(10) == 1200 && e.data.get(2) == 50
            && e.getItem(2).is(Items.CHARCOAL), "Temperature/progress/carbon did not persist");
        // While toggled off, the furnace still cools by one per tick but keeps its progress.
        e.toggle();
        tick(h, e, 1);
        h.assertTrue(e.data.get(2) == 50 && e.data.get(10) == 1199, "Disabled furnace progressed");
        e.toggle();
        // Swapping charcoal for two coal selects another recipe; setItem alone, with no tick, must
        // reset progress and set index 3 to 300.
        e.setItem(2, new ItemStack(Items.COAL, 2));
        h.assertTrue(e.data.get(2) == 0 && e.data.get(3) == 300,
            "Changing alloy retained previous progress");
        // One coal is short of a full carbon batch, so the tick must leave progress at 0.
        e.setItem(2, new ItemStack(Items.COAL));
        tick(h, e, 1);
        h.assertTrue(e.data.get(2) == 0 && e.data.get(5) == 14,
            "Partial carbon batch processed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void menuAndLegacyBlends(GameTestHelper h) {
        MachineEntity e = furnace(h);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // The test relies on menu slots 4 and 5 being player inventory slots 9 and 10, so
        // quickMoveStack shift-moves the coal and then the iron; the furnace must route each to
        // its own input.
        MachineMenu menu = new MachineMenu(0, player.getInventory(), e);
        player.getInventory().setItem(9, new ItemStack(Items.COAL, 2));
        menu.quickMoveStack(player, 4);
        player.getInventory().setItem(10, new ItemStack(Items.IRON_INGOT));
        menu.quickMoveStack(player, 5);
        h.assertTrue(e.getItem(0).is(Items.IRON_INGOT)
            && e.getItem(2).is(Items.COAL)
            && menu.slots.get(2).isActive() && menu.slots.get(3).isActive()
            && !menu.slots.get(1).mayPlace(new ItemStack(Items.IRON_INGOT)),
            "Two input menu routing failed");
        state(h, e, 64_000, 1600);
        // broadcastChanges syncs the data slots before value() reads them.
        menu.broadcastChanges();
        h.assertTrue(menu.value(0) == 64_000 && menu.value(10) == 1600
            && menu.value(11) == 1000, "Heat/energy menu data wrong");

        // Legacy blends go in slot 0 with no carbon and must still finish, here after 400 ticks at
        // 1200 and 300 ticks at 1000.
        e = furnace(h);
        e.setItem(0, new ItemStack(SyrofenTechnology.STEEL_BLEND.get()));
        state(h, e, 64_000, 1200);
        tick(h, e, 400);
        h.assertTrue(e.getItem(1).is(SyrofenTechnology.STEEL_INGOT.get())
            && e.getItem(0).isEmpty(), "Legacy steel blend lost usefulness");

        e = furnace(h);
        e.setItem(0, new ItemStack(SyrofenTechnology.CAST_IRON_BLEND.get()));
        state(h, e, 64_000, 1000);
        tick(h, e, 300);
        h.assertTrue(e.getItem(1).is(SyrofenTechnology.CAST_IRON_INGOT.get()),
            "Legacy cast iron blend failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void pipesFillBothInputsAndProtectCarbon(GameTestHelper h) {
        // The chest sits at POS, west of the extractor at (2,1,1) that faces east into pipes at
        // x=3 and x=4, which lead to the furnace at x=5.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST);
        Container source = (Container) h.getLevel().getBlockEntity(h.absolutePos(POS));
        source.setItem(0, new ItemStack(Items.IRON_INGOT));
        source.setItem(1, new ItemStack(Items.CHARCOAL));
        BlockPos driverPos = new BlockPos(2, 1, 1);
        BlockPos furnacePos = new BlockPos(5, 1, 1);
        h.setBlock(driverPos, SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
            .setValue(MachineBlock.FACING, Direction.EAST));
        MachineEntity driver = (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(driverPos));
        state(h, driver, 4_000, 20);
        h.setBlock(new BlockPos(3, 1, 1), SyrofenTechnology.ITEM_PIPE.get());
        h.setBlock(new BlockPos(4, 1, 1), SyrofenTechnology.ITEM_PIPE.get());
        h.setBlock(furnacePos, SyrofenTechnology.METALLURGICAL.get());
        MachineEntity e = (MachineEntity) h.getLevel().getBlockEntity(h.absolutePos(furnacePos));
        ServerLevel l = h.getLevel();
        for (int n = 0; n < 2; n++) {
            // Game time is pushed forward by 8 before each network tick instead of waiting for
            // server ticks; two passes must deliver the iron to slot 0 and the charcoal to slot 2.
            l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 8L);
            ItemPipeNetwork.tick(l, driver.getBlockPos());
        }
        h.assertTrue(e.getItem(0).is(Items.IRON_INGOT)
            && e.getItem(2).is(Items.CHARCOAL), "Pipes did not fill both furnace inputs");
        // Reverses the layout: the driver spot becomes a pipe and an extractor at x=4 faces west,
        // with the furnace on its east side.
        h.setBlock(driverPos, SyrofenTechnology.ITEM_PIPE.get());
        // Air first, so the extractor gets a fresh block entity in place of the pipe's.
        h.setBlock(new BlockPos(4, 1, 1), Blocks.AIR);
        h.setBlock(new BlockPos(4, 1, 1), SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
            .setValue(MachineBlock.FACING, Direction.WEST));
        MachineEntity reverse = (MachineEntity) l.getBlockEntity(h.absolutePos(new BlockPos(4, 1, 1)));
        state(h, reverse, 4_000, 20);
        e.setItem(1, new ItemStack(SyrofenTechnology.STEEL_INGOT.get()));
        e.setItem(3, new ItemStack(SyrofenTechnology.SLAG.get()));
        // Three passes must pull only the ingot output and the slag, leaving both ingredients in
        // the furnace.
        for (int n = 0; n < 3; n++) {
            l.getServer().getWorldData().overworldData().setGameTime(l.getGameTime() + 8L);
            ItemPipeNetwork.tick(l, reverse.getBlockPos());
        }
        h.assertTrue(e.getItem(1).isEmpty()
            && e.getItem(3).isEmpty()
            && e.getItem(0).is(Items.IRON_INGOT)
            && e.getItem(2).is(Items.CHARCOAL),
            "Extractor removed furnace ingredients or missed slag");
        h.succeed();
    }
}

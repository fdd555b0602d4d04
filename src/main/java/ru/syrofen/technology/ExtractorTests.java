/*
 * Game tests for an extractor on a row at y=1, z=1: source chest, extractor facing east, two item
 * pipes, target chest. Energy is set by rewriting the "Energy" value through a save and load of
 * the block entity, and data.get(0) is compared with that value. step advances game time by 8
 * before ticking the item pipe network from the extractor. The tests cover cost, filtering,
 * toggling, full targets, persistence, facing, cable charging from a generator, the ACTIVE flag,
 * two extractors sharing one line, and the menu's filter slot.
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
public final class ExtractorTests {
    private static final BlockPos DRIVER = new BlockPos(2, 1, 1);

    /**
     * Round-trips the saved tag so only the stored energy changes, without powering the machine.
     */
    private static void energy(GameTestHelper helper, MachineEntity machine, int amount) {
        CompoundTag tag = machine.saveWithoutMetadata(helper.getLevel().registryAccess());
        tag.putInt("Energy", amount);
        machine.loadWithComponents(tag, helper.getLevel().registryAccess());
    }

    /**
     * Game time is set on the overworld's data, then the pipe network runs from the extractor.
     */
    private static void step(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 8L);
        ItemPipeNetwork.tick(level, helper.absolutePos(DRIVER));
    }

    private static MachineEntity line(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.CHEST);
        helper.setBlock(new BlockPos(5, 1, 1), Blocks.CHEST);
        helper.setBlock(DRIVER, SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.EAST));
        helper.setBlock(new BlockPos(3, 1, 1), SyrofenTechnology.ITEM_PIPE.get());
        helper.setBlock(new BlockPos(4, 1, 1), SyrofenTechnology.ITEM_PIPE.get());
        return (MachineEntity) helper.getLevel().getBlockEntity(helper.absolutePos(DRIVER));
    }

    private static Container chest(GameTestHelper helper, int x) {
        return (Container) helper.getLevel().getBlockEntity(
                helper.absolutePos(new BlockPos(x, 1, 1)));
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void energyFilterAndDirection(GameTestHelper helper) {
        MachineEntity extractor = line(helper);
        Container source = chest(helper, 1);
        Container target = chest(helper, 5);
        source.setItem(0, new ItemStack(Items.DIAMOND, 3));
        source.setItem(1, new ItemStack(Items.GOLD_INGOT, 3));
        step(helper);
        helper.assertTrue(target.isEmpty() && source.getItem(0).getCount() == 3, "Unpowered extractor sent items");

        energy(helper, extractor, 11);
        step(helper);
        // 11 energy is not enough to move anything, and none of it may be spent.
        helper.assertTrue(target.isEmpty() && extractor.data.get(0) == 11, "Insufficient power was spent or items moved");

        // With a gold filter in slot 0, only one gold ingot from source slot 1 moves; the diamonds
        // stay, and the move costs exactly 12, leaving 88.
        energy(helper, extractor, 100);
        extractor.setItem(0, new ItemStack(Items.GOLD_INGOT));
        step(helper);
        helper.assertTrue(target.getItem(0).is(Items.GOLD_INGOT)
                        && source.getItem(0).getCount() == 3 && source.getItem(1).getCount() == 2
                        && extractor.data.get(0) == 88,
                "Filter or exact distance cost failed");

        // Toggled off, the extractor must neither move items nor spend energy; the second toggle
        // turns it back on.
        extractor.toggle();
        step(helper);
        helper.assertTrue(target.getItem(0).getCount() == 1 && extractor.data.get(0) == 88,
                "Disabled extractor sent or consumed energy");
        extractor.toggle();
        // Every target slot holds a full stone stack, so no gold fits and nothing may be spent.
        for (int i = 0; i < target.getContainerSize(); i++) target.setItem(i, new ItemStack(Items.STONE, 64));
        step(helper);
        helper.assertTrue(extractor.data.get(0) == 88 && source.getItem(1).getCount() == 2, "Full target consumed resources");

        // Saves, then clears filter and energy, then reloads the saved tag to show both come back.
        CompoundTag tag = extractor.saveWithoutMetadata(helper.getLevel().registryAccess());
        extractor.setItem(0, ItemStack.EMPTY);
        energy(helper, extractor, 0);
        extractor.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(extractor.data.get(0) == 88 && extractor.getItem(0).is(Items.GOLD_INGOT),
                "Energy/filter did not persist");
        // Facing north no longer points at the pipe at x=3, so a step must spend nothing.
        helper.setBlock(DRIVER, extractor.getBlockState().setValue(MachineBlock.FACING, Direction.NORTH));
        step(helper);
        helper.assertTrue(extractor.data.get(0) == 88, "Wrong direction consumed energy");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void cableChargingAndAnimation(GameTestHelper helper) {
        MachineEntity extractor = line(helper);
        chest(helper, 1).setItem(0, new ItemStack(Items.EMERALD, 2));
        // A cable south of the extractor links it to a generator; one generator tick with coal
        // must already charge the extractor.
        helper.setBlock(new BlockPos(2, 1, 2), SyrofenTechnology.CABLE.get());
        helper.setBlock(new BlockPos(2, 1, 3), SyrofenTechnology.GENERATOR.get());
        MachineEntity generator = (MachineEntity) helper.getLevel().getBlockEntity(
                helper.absolutePos(new BlockPos(2, 1, 3)));
        generator.setItem(0, new ItemStack(Items.COAL));
        MachineEntity.tick(helper.getLevel(), generator.getBlockPos(), generator.getBlockState(), generator);
        helper.assertTrue(extractor.data.get(0) > 0, "Cable did not supply extractor");

        ServerLevel level = helper.getLevel();
        // Rounds game time up to the next multiple of 8, e.g. 13 becomes 16 and 16 becomes 24,
        // before ticking the extractor directly.
        level.getServer().getWorldData().overworldData().setGameTime(
                (level.getGameTime() / 8L + 1L) * 8L);
        MachineEntity.tick(level, extractor.getBlockPos(), extractor.getBlockState(), extractor);
        helper.assertTrue(chest(helper, 5).getItem(0).is(Items.EMERALD)
                        && extractor.getBlockState().getValue(MachineBlock.ACTIVE),
                "Powered extractor did not move or animate");
        // One tick after toggling off must clear the ACTIVE block state.
        extractor.toggle();
        MachineEntity.tick(level, extractor.getBlockPos(), extractor.getBlockState(), extractor);
        helper.assertTrue(!extractor.getBlockState().getValue(MachineBlock.ACTIVE),
                "Disabled rollers remained active");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void sharedPoweredBudgetAndFilterMenu(GameTestHelper helper) {
        MachineEntity first = line(helper);
        energy(helper, first, 240);
        chest(helper, 1).setItem(0, new ItemStack(Items.DIAMOND, 10));
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.CHEST);
        Container second = (Container) helper.getLevel().getBlockEntity(
                helper.absolutePos(new BlockPos(3, 1, 3)));
        second.setItem(0, new ItemStack(Items.EMERALD, 10));
        // A second extractor at x=3, z=2 faces north onto the first pipe, with its own chest of
        // emeralds behind it; both start with 240 energy.
        helper.setBlock(new BlockPos(3, 1, 2), SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
        MachineEntity extractor = (MachineEntity) helper.getLevel().getBlockEntity(
                helper.absolutePos(new BlockPos(3, 1, 2)));
        energy(helper, extractor, 240);
        // Each round ticks the network from both extractors; after ten rounds each must have moved
        // 5 items and spent 60, an equal share.
        for (int i = 0; i < 10; i++) {
            step(helper);
            ItemPipeNetwork.tick(helper.getLevel(), extractor.getBlockPos());
        }
        helper.assertTrue(chest(helper, 1).getItem(0).getCount() == 5
                        && second.getItem(0).getCount() == 5
                        && first.data.get(0) == 180 && extractor.data.get(0) == 180,
                "Shared powered budget or source fairness failed");

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.getInventory().setItem(9, new ItemStack(Items.COAL, 8));
        MachineMenu menu = new MachineMenu(0, player.getInventory(), first);
        // Quick-moving menu slot 4 must take one coal from the 8 in inventory slot 9 into filter
        // slot 0.
        menu.quickMoveStack(player, 4);
        helper.assertTrue(first.getItem(0).getCount() == 1 && first.getItem(0).is(Items.COAL)
                        && player.getInventory().getItem(9).getCount() == 7,
                "Filter menu consumed more than one sample");
        // Menu slots 1 to 3 must be inactive for an extractor.
        helper.assertTrue(!menu.slots.get(1).isActive() && !menu.slots.get(2).isActive()
                        && !menu.slots.get(3).isActive(),
                "Extractor exposed unused output slots");
        helper.succeed();
    }
}

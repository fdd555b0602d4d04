/*
 * Game tests that check a 12-part production machine in both its CNC and chip fabricator forms:
 * placement, dismantling, recipe processing, pausing and reloading, automation limits and power
 * tiers. Most tests assemble the machine directly with build, load slots with fill, and then
 * advance it with step, which calls the block entity's static tick by hand. Slots are used as 0 to
 * 3 for inputs, 4 for the plan, 5 for the tool, 6 for output and 7 for byproduct. The tests that
 * build a machine reuse the same ROOT position, so each new build writes over the parts of the one
 * before.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class ProductionTests {

    /**
     * Root of every machine in template-relative coordinates; build reads the block entity here,
     * and place clicks the block just below it.
     */
    private static final BlockPos ROOT = new BlockPos(4, 1, 3);

    /**
     * Assembles a full machine without going through the item, facing the given direction, and
     * returns the block entity at ROOT.
     */
    private static ProductionEntity build(GameTestHelper helper, boolean chip, Direction facing) {
        var block = chip ? SyrofenTechnology.CHIP_FABRICATOR.get() : SyrofenTechnology.CNC.get();
        // The flag is raised around all part writes and cleared in finally, so a failed setBlock
        // cannot leave it set for the tests that follow.
        ProductionBlock.changing = true;
        try {
            // Supporting stone goes under all 12 part positions before any part is written.
            for (int part = 0; part < 12; part++) {
                BlockPos pos = ProductionBlock.position(ROOT, facing, part);
                helper.setBlock(pos.below(), Blocks.STONE);
            }
            for (int part = 0; part < 12; part++) {
                helper.setBlock(ProductionBlock.position(ROOT, facing, part), block.defaultBlockState()
                        .setValue(ProductionBlock.FACING, facing).setValue(ProductionBlock.PART, part));
            }
        } finally {
            ProductionBlock.changing = false;
        }
        // The machine is looked up at ROOT itself; structureOrientationAndDamagedBody expects only
        // the part at index 1 to own a block entity.
        return (ProductionEntity) helper.getLevel().getBlockEntity(helper.absolutePos(ROOT));
    }

    /**
     * Ticks the machine directly, count times, so a test can run hundreds of machine ticks even
     * though its timeout is 40 game ticks.
     */
    private static void step(ProductionEntity entity, int count) {
        for (int i = 0; i < count; i++) {
            ProductionEntity.tick((ServerLevel) entity.getLevel(), entity.getBlockPos(), entity.getBlockState(), entity);
        }
    }

    /**
     * Loads a recipe's inputs into slots 0 upward with their exact amounts, adds the matching plan
     * and tool, and gives 128000 energy.
     */
    private static void fill(ProductionEntity entity, ProductionRecipes.Recipe recipe) {
        for (int i = 0; i < recipe.inputs().length; i++) {
            entity.setItem(i, new ItemStack(ProductionRecipes.item(recipe.inputs()[i]), recipe.amounts()[i]));
        }
        // The plan name is a prefix plus the recipe's blueprint, so a chip recipe with blueprint
        // "basic" gets "scheme_basic" and a CNC recipe gets "blueprint_basic".
        entity.setItem(4, new ItemStack(ProductionRecipes.item(
                (entity.chip() ? "scheme_" : "blueprint_") + recipe.blueprint())));
        entity.setItem(5, new ItemStack(ProductionRecipes.item(
                entity.chip() ? "chip_cassette" : "tungsten_cutter")));
        entity.receivePower(128000);
    }

    /**
     * Lays stone at y 0 over x 1 to 7 and z 0 to 7 and clears y 1 to 3 above it, giving placement
     * tests a flat, empty site.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 1; x <= 7; x++) for (int z = 0; z <= 7; z++) {
            helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            for (int y = 1; y <= 3; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
        }
    }

    /**
     * Acts as a right-click with the item on the top face of the block under ROOT, so the player's
     * yaw chooses the heading and the result is the item's own InteractionResult.
     */
    private static InteractionResult place(GameTestHelper helper, net.minecraft.world.entity.player.Player player, ItemStack item) {
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, item);
        BlockPos below = helper.absolutePos(ROOT).below();
        return item.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player,
                net.minecraft.world.InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
    }

    /**
     * Event listener that cancels any multi-block placement in which a replaced position now holds
     * a ProductionBlock, acting as a protection handler that refuses the placement.
     */
    public static final class DenyPlacement {
        @SubscribeEvent
        public void placed(BlockEvent.EntityMultiPlaceEvent event) {
            if (event.getReplacedBlockSnapshots().stream().anyMatch(snapshot -> snapshot.getCurrentBlock().getBlock() instanceof ProductionBlock)) {
                event.setCanceled(true);
            }
        }
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void placementIsAtomicAndWorksInAllHeadings(GameTestHelper helper) {
        floor(helper);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(helper.absolutePos(ROOT)));
        player.setYRot(Direction.SOUTH.toYRot());
        ItemStack item = new ItemStack(SyrofenTechnology.CNC_ITEM.get());

        // A block placed above the position south of ROOT blocks one part; the placement must fail
        // without using up the item and without writing the root.
        helper.setBlock(ROOT.south().above(), Blocks.DIAMOND_BLOCK);
        helper.assertTrue(place(helper, player, item) == InteractionResult.FAIL
                && item.getCount() == 1 && helper.getBlockState(ROOT).isAir(), "Obstructed placement partially assembled");
        helper.setBlock(ROOT.south().above(), Blocks.AIR);

        // Taking the support out from under a part must also refuse placement.
        helper.setBlock(ROOT.south().below(), Blocks.AIR);
        helper.assertTrue(place(helper, player, item) == InteractionResult.FAIL
                && item.getCount() == 1, "Unsupported placement accepted");
        helper.setBlock(ROOT.south().below(), Blocks.STONE);

        // The listener is unregistered in finally so a failed assertion cannot leave it cancelling
        // placements in later tests.
        DenyPlacement deny = new DenyPlacement();
        MinecraftForge.EVENT_BUS.register(deny);
        try {
            helper.assertTrue(place(helper, player, item) == InteractionResult.FAIL
                    && item.getCount() == 1, "Forge placement protection bypassed");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(deny);
        }
        // With the player's yaw set to SOUTH the parts are checked along a NORTH heading, so the
        // machine faces the opposite way to the player's view; none may remain after the cancelled
        // event.
        for (int part = 0; part < 12; part++) {
            helper.assertTrue(helper.getLevel().getBlockState(ProductionBlock.position(
                    helper.absolutePos(ROOT), Direction.NORTH, part)).isAir(), "Cancelled placement left parts");
        }

        // For each heading the player looks the opposite way so the machine faces that heading;
        // each machine is checked complete and then dismantled so the next one has room.
        for (Direction face : Direction.Plane.HORIZONTAL) {
            player.setYRot(face.getOpposite().toYRot());
            item = new ItemStack(SyrofenTechnology.CNC_ITEM.get());
            helper.assertTrue(place(helper, player, item).consumesAction() && item.isEmpty(), "Placement failed " + face);
            ProductionEntity entity = (ProductionEntity) helper.getLevel().getBlockEntity(helper.absolutePos(ROOT));
            helper.assertTrue(ProductionBlock.complete(helper.getLevel(), entity.getBlockPos(), entity.getBlockState()), "Placement incomplete");
            ProductionBlock.dismantle(helper.getLevel(), entity.getBlockPos(), entity.getBlockState(), false);
        }
        helper.succeed();
    }

    /**
     * Breaking any part must give exactly one machine item and the inventory as it was, including
     * tool damage.
     */
    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void dismantleDropsOneMachineAndExactInventory(GameTestHelper helper) {
        ProductionEntity entity = build(helper, false, Direction.NORTH);
        entity.setItem(0, new ItemStack(Items.DIAMOND, 7));
        entity.setItem(4, new ItemStack(ProductionRecipes.item("blueprint_gear")));
        entity.setItem(5, new ItemStack(ProductionRecipes.item("tungsten_cutter")));
        entity.getItem(5).setDamageValue(17);

        // Part 11 is broken instead of the root, so the drop has to be handled through the whole
        // structure and not only at the block that owns the inventory.
        BlockPos part = ProductionBlock.position(entity.getBlockPos(), Direction.NORTH, 11);
        helper.getLevel().destroyBlock(part, true);
        // Drops are collected from a box grown by 4 blocks around ROOT, which takes in every
        // part's position.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(ROOT)).inflate(4));
        helper.assertTrue(drops.stream().filter(drop -> drop.getItem().is(SyrofenTechnology.CNC_ITEM.get())).mapToInt(drop -> drop.getItem().getCount()).sum() == 1, "Machine duplicated");
        helper.assertTrue(drops.stream().filter(drop -> drop.getItem().is(Items.DIAMOND)).mapToInt(drop -> drop.getItem().getCount()).sum() == 7, "Inventory lost");
        helper.assertTrue(drops.stream().anyMatch(drop -> drop.getItem().is(ProductionRecipes.item("tungsten_cutter")) && drop.getItem().getDamageValue() == 17), "Tool wear lost");
        for (int index = 0; index < 12; index++) {
            helper.assertTrue(helper.getLevel().getBlockState(ProductionBlock.position(
                    helper.absolutePos(ROOT), Direction.NORTH, index)).isAir(), "Orphaned parts");
        }
        helper.succeed();
    }

    /**
     * Runs every CNC and chip recipe once on a fresh machine for exactly its tick count.
     */
    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void allRecipesConsumeExactInputsAndEnergy(GameTestHelper helper) {
        for (boolean chip : new boolean[]{false, true}) {
            for (ProductionRecipes.Recipe recipe : chip ? ProductionRecipes.CHIPS : ProductionRecipes.CNC) {
                ProductionEntity entity = build(helper, chip, Direction.NORTH);
                fill(entity, recipe);
                int energy = entity.storedEnergy();
                step(entity, recipe.ticks());
                helper.assertTrue(entity.getItem(6).is(ProductionRecipes.item(recipe.output()))
                        && entity.getItem(6).getCount() == recipe.count(), "Wrong product " + recipe.output());
                for (int i = 0; i < recipe.inputs().length; i++) helper.assertTrue(entity.getItem(i).isEmpty(), "Input not consumed");
                // Energy use is per tick: 32 for CNC and 64 for chips, so a 100-tick CNC recipe
                // must cost exactly 3200.
                helper.assertTrue(entity.storedEnergy() == energy - recipe.ticks() * (chip ? 64 : 32), "Energy mismatch");
                // One craft wears the tool by exactly one and leaves the plan in place.
                helper.assertTrue(entity.getItem(5).getDamageValue() == 1
                        && !entity.getItem(4).isEmpty(), "Tool/blueprint wear wrong");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void missingMaterialsAndFullOutputNeverSpend(GameTestHelper helper) {
        ProductionEntity entity = build(helper, false, Direction.NORTH);
        var recipe = ProductionRecipes.CNC.getFirst();
        fill(entity, recipe);
        // Slot 0 holds only one steel ingot, so the recipe cannot start; later the slot is set to
        // two, and the power test expects two there before completion.
        entity.setItem(0, new ItemStack(ProductionRecipes.item("steel_ingot")));
        int energy = entity.storedEnergy();
        step(entity, 250);
        helper.assertTrue(entity.storedEnergy() == energy && entity.getItem(6).isEmpty(), "Partial inputs spent");

        entity.setItem(0, new ItemStack(ProductionRecipes.item("steel_ingot"), 2));
        // A full output stack stops the craft, and so does a full byproduct slot after that; the
        // inputs must stay as they were.
        entity.setItem(6, new ItemStack(Items.DIRT, 64));
        step(entity, 250);
        helper.assertTrue(entity.storedEnergy() == energy && entity.getItem(0).getCount() == 2, "Full output spent");
        entity.setItem(6, ItemStack.EMPTY);
        entity.setItem(7, new ItemStack(Items.DIRT, 64));
        step(entity, 250);
        helper.assertTrue(entity.storedEnergy() == energy, "Full byproduct spent");
        helper.succeed();
    }

    /**
     * Checks that progress survives running out of power, a pause and a save/load round trip.
     */
    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void powerLossPauseAndReloadPreserveProgress(GameTestHelper helper) {
        ProductionEntity entity = build(helper, false, Direction.NORTH);
        var recipe = ProductionRecipes.CNC.getFirst();
        fill(entity, recipe);
        // Leaving 640 energy at 32 per tick pays for exactly 20 ticks, so after 35 steps the
        // progress in data slot 2 must stop at 20 while the two inputs stay unused.
        entity.spendPower(entity.storedEnergy() - 640);
        step(entity, 35);
        helper.assertTrue(entity.data.get(2) == 20 && entity.getItem(0).getCount() == 2, "Power loss corrupted progress");
        entity.receivePower(12_000);
        // toggle pauses the machine, so 25 steps with power restored must not move progress past
        // 20.
        entity.toggle();
        step(entity, 25);
        helper.assertTrue(entity.data.get(2) == 20, "Paused progress advanced");

        // The save/load round trip goes through the registry-aware NBT methods; a second toggle
        // then resumes, and 180 more steps must finish the gear.
        CompoundTag tag = entity.saveWithoutMetadata(helper.getLevel().registryAccess());
        entity.loadWithComponents(tag, helper.getLevel().registryAccess());
        entity.toggle();
        step(entity, 180);
        helper.assertTrue(entity.getItem(6).is(ProductionRecipes.item("steel_gear")), "Reload did not resume");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void chipCassetteBreakIsAtomicAndReturnsSpentItem(GameTestHelper helper) {
        ProductionEntity entity = build(helper, true, Direction.NORTH);
        var recipe = ProductionRecipes.CHIPS.getFirst();
        fill(entity, recipe);
        // A cassette set to damage 127 is expected to be used up by this craft, and one dirt in
        // byproduct slot 7 must stop the craft before any energy or wear is spent.
        entity.getItem(5).setDamageValue(127);
        entity.setItem(7, new ItemStack(Items.DIRT));
        int energy = entity.storedEnergy();
        step(entity, 310);
        helper.assertTrue(entity.storedEnergy() == energy && entity.getItem(5).getDamageValue() == 127,
                "Cassette break bypassed output check");
        // With slot 7 cleared the craft finishes: the cassette slot is empty, the spent cassette
        // goes to the byproduct slot and the chip goes to the output slot.
        entity.setItem(7, ItemStack.EMPTY);
        step(entity, 300);
        helper.assertTrue(entity.getItem(5).isEmpty()
                && entity.getItem(7).is(ProductionRecipes.item("spent_cassette"))
                && entity.getItem(6).is(ProductionRecipes.item("basic_chip")), "Cassette/product incorrect");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void structureOrientationAndDamagedBody(GameTestHelper helper) {
        // For every heading, each part must map back to the root, and only part 1 may hold a block
        // entity.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            ProductionEntity entity = build(helper, false, facing);
            for (int part = 0; part < 12; part++) {
                BlockPos pos = ProductionBlock.position(entity.getBlockPos(), facing, part);
                helper.assertTrue(ProductionBlock.root(pos, helper.getLevel().getBlockState(pos)).equals(entity.getBlockPos()), "Root mapping wrong");
                helper.assertTrue((helper.getLevel().getBlockEntity(pos) != null) == (part == 1), "Extra block entity");
            }
            helper.assertTrue(ProductionBlock.complete(helper.getLevel(), entity.getBlockPos(), entity.getBlockState()), "Incomplete structure");
        }

        ProductionEntity entity = build(helper, false, Direction.NORTH);
        fill(entity, ProductionRecipes.CNC.getFirst());
        // The flag is raised around the removal of part 11 and cleared in finally, as in build.
        ProductionBlock.changing = true;
        try {
            helper.getLevel().setBlockAndUpdate(ProductionBlock.position(entity.getBlockPos(), Direction.NORTH,
                    11), Blocks.AIR.defaultBlockState());
        } finally {
            ProductionBlock.changing = false;
        }
        int before = entity.storedEnergy();
        step(entity, 10);
        // A machine with a missing part must not spend energy over 10 ticks, and data slot 6 must
        // read 7.
        helper.assertTrue(entity.storedEnergy() == before && entity.data.get(6) == 7, "Damaged structure processed");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void automationCannotInsertOutputsOrExtractBlueprints(GameTestHelper helper) {
        ProductionEntity entity = build(helper, false, Direction.NORTH);
        // Output slot 6 refuses insertion and tool slot 5 refuses a diamond, while the plan in
        // slot 4 cannot be extracted and output slot 6 can.
        helper.assertTrue(!entity.canPlaceItem(6, new ItemStack(Items.DIRT))
                && !entity.canPlaceItem(5, new ItemStack(Items.DIAMOND)), "Invalid slots allowed");
        helper.assertTrue(!entity.canTakeItemThroughFace(4, new ItemStack(Items.PAPER), Direction.NORTH)
                && entity.canTakeItemThroughFace(6, ItemStack.EMPTY, Direction.NORTH), "Automation extracted plan");
        // With the machine facing NORTH, power is accepted only from the NORTH side.
        helper.assertTrue(entity.acceptsPowerFrom(Direction.NORTH) && !entity.acceptsPowerFrom(Direction.SOUTH), "Power port wrong");
        entity.setItem(4, new ItemStack(ProductionRecipes.item("blueprint_gear"), 64));
        // Setting a stack of 64 plans must leave just one in the slot.
        helper.assertTrue(entity.getItem(4).getCount() == 1, "Plan stack limit");
        var menu = new ProductionMenu(1, new net.minecraft.world.entity.player.Inventory(helper.makeMockPlayer(GameType.SURVIVAL)), entity);
        // Button id 123 is not a valid menu action, so clickMenuButton must return false.
        helper.assertTrue(!menu.clickMenuButton(helper.makeMockPlayer(GameType.SURVIVAL), 123), "Invalid menu action");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40)
    public static void goldCableSuppliesMVAndProcessorRequiresHV(GameTestHelper helper) {
        // A chip machine gets its power through a gold cable just north of the root, from a
        // battery block one further north that faces SOUTH toward the cable.
        ProductionEntity entity = build(helper, true, Direction.NORTH);
        entity.setItem(4, new ItemStack(ProductionRecipes.item("scheme_basic")));
        BlockPos cable = entity.getBlockPos().north();
        BlockPos source = cable.north();
        helper.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.GOLD_CABLE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(source, SyrofenTechnology.BATTERY_BLOCK.get().defaultBlockState()
                .setValue(StorageBlock.FACING, Direction.SOUTH));
        StorageEntity box = (StorageEntity) helper.getLevel().getBlockEntity(source);
        box.setItem(0, new ItemStack(SyrofenTechnology.LARGE_BATTERY.get()));
        box.receivePower(4_000);
        // Game time goes up by one before each send, so each transfer happens at a different game
        // time.
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1);
        EnergyNetwork.send(helper.getLevel(), box);
        helper.assertTrue(entity.storedEnergy() > 0, "MV cable did not supply station");

        int before = entity.storedEnergy();
        // Switching to the processor scheme raises the required input tier to HV; the gold cable
        // then must add no energy, and data slot 12 must become nonzero.
        entity.setItem(4, new ItemStack(ProductionRecipes.item("scheme_processor")));
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1);
        EnergyNetwork.send(helper.getLevel(), box);
        helper.assertTrue(entity.inputTier() == EnergyTier.HV && entity.storedEnergy() == before
                && entity.data.get(12) != 0, "MV supplied HV processor");
        helper.succeed();
    }
}

/*
 * Game tests for the multiblock assembler, each building a fresh 12-part machine with build,
 * loading it with fill and then advancing it by calling the block entity's static tick directly
 * through tick, so results depend on exact tick counts rather than game scheduling. Slots 0 to 3
 * hold recipe inputs, 4 the plan, 5 the toolkit and 6 the product, while slot 7 is only checked to
 * stay empty. Each build call places the machine at the same relative root, so a later build
 * overwrites the blocks of an earlier one in the same test. The tests check material, energy and
 * tool accounting, pausing and reload, automation slot rules, multiblock placement and drops, and
 * real cable and pipe networks feeding the machine.
 */
package ru.syrofen.technology;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class AssemblerTests {
    /**
     * Places the machine for the given facing and returns the block entity at the root part; every
     * part position comes from ProductionBlock.position(root, facing, index) for indexes 0 to 11.
     */
    private static ProductionEntity build(GameTestHelper h, Direction f) {
        var root = h.absolutePos(new BlockPos(4, 1, 3));
        // The changing flag is held true across both placement loops and cleared in finally, so it
        // is false again even if a placement throws.
        ProductionBlock.changing = true;
        try {
            // 12 parts: a stone floor first, then the machine blocks on top
            for (var n = 0; n < 12; n++) {
                h.getLevel().setBlockAndUpdate(ProductionBlock.position(root, f, n).below(), Blocks.STONE.defaultBlockState());
            }
            for (var n = 0; n < 12; n++) {
                h.getLevel().setBlockAndUpdate(ProductionBlock.position(root, f, n), SyrofenTechnology.ASSEMBLER.get().defaultBlockState().setValue(ProductionBlock.FACING, f).setValue(ProductionBlock.PART, n));
            }
        } finally {
            ProductionBlock.changing = false;
        }
        return (ProductionEntity) h.getLevel().getBlockEntity(root);
    }

    /**
     * Loads a full recipe: each input slot gets its recipe item at the recipe amount, slot 4 gets
     * the plan named "assembly_plan_" plus the blueprint, slot 5 a fresh toolkit, and 128,000
     * energy is added, enough for up to 1,000 ticks at the 128 per tick the first test expects.
     */
    private static void fill(ProductionEntity e, ProductionRecipes.Recipe r) {
        for (var i = 0; i < 4; i++) {
            e.setItem(i, new ItemStack(ProductionRecipes.item(r.inputs()[i]), r.amounts()[i]));
        }
        e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_" + r.blueprint())));
        e.setItem(5, new ItemStack(ProductionRecipes.item("assembly_toolkit")));
        e.receivePower(128_000);
    }

    /**
     * Runs the server tick n times in a row within one game tick, so n calls mean n steps of
     * progress even though game time does not move.
     */
    private static void tick(ProductionEntity e, int n) {
        for (var i = 0; i < n; i++) {
            ProductionEntity.tick((ServerLevel) e.getLevel(), e.getBlockPos(), e.getBlockState(), e);
        }
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void allSixRecipesConsumeExactMaterialsPowerAndWear(GameTestHelper h) {
        // A new machine is built per recipe on the same spot, so no leftover output or tool wear
        // carries from one recipe into the next.
        for (var r : ProductionRecipes.ASSEMBLY) {
            var e = build(h, Direction.NORTH);
            fill(e, r);
            var before = e.storedEnergy();
            tick(e, r.ticks());
            h.assertTrue(e.kind() == 2 && e.asset().equals("assembly_machine"),
                    "Wrong machine type");
            h.assertTrue(e.getItem(6).is(ProductionRecipes.item(r.output()))
                            && e.getItem(6).getCount() == r.count(),
                    "Wrong product " + r.blueprint());
            for (var i = 0; i < 4; i++) {
                h.assertTrue(e.getItem(i).isEmpty(), "Input not consumed");
            }
            // Cost is 128 energy per working tick, so a 200-tick recipe would lower stored energy
            // by exactly 25,600.
            h.assertTrue(e.storedEnergy() == before - r.ticks() * 128, "Wrong EU cost");
            // One craft must add exactly one point of toolkit damage, leave slot 7 empty and keep
            // the plan in slot 4.
            h.assertTrue(e.getItem(5).getDamageValue() == 1
                            && e.getItem(7).isEmpty() && !e.getItem(4).isEmpty(),
                    "Wrong tooling or plan wear");
        }
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void insufficientInputsAndBlockedOutputNeverSpend(GameTestHelper h) {
        var e = build(h, Direction.NORTH);
        var r = ProductionRecipes.ASSEMBLY.get(1);
        fill(e, r);
        // Input slot 2 is left one item short, so the recipe must not start and no energy may be
        // spent over 250 ticks.
        e.getItem(2).shrink(1);
        var before = e.storedEnergy();
        tick(e, 250);
        h.assertTrue(e.storedEnergy() == before && e.getItem(6).isEmpty(),
                "Partial ingredients processed");
        e.setItem(2, new ItemStack(ProductionRecipes.item(r.inputs()[2]), r.amounts()[2]));
        // These checks hold only if this recipe yields two per craft: 63 plus 2 would pass a 64
        // stack and must be refused, while 62 plus 2 fills it exactly.
        e.setItem(6, new ItemStack(ProductionRecipes.item(r.output()), 63));
        tick(e, 250);
        h.assertTrue(e.storedEnergy() == before && e.getItem(6).getCount() == 63,
                "Output overflow");
        e.setItem(6, new ItemStack(ProductionRecipes.item(r.output()), 62));
        tick(e, r.ticks());
        h.assertTrue(e.getItem(6).getCount() == 64, "Exact stack capacity rejected");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void pausedPowerLossAndReloadResumeExactly(GameTestHelper h) {
        var e = build(h, Direction.NORTH);
        var r = ProductionRecipes.ASSEMBLY.getFirst();
        fill(e, r);
        // Leaves 2,560 energy, which at 128 per tick pays for exactly 20 ticks, so data entry 2
        // must stop at 20 with input slot 0 still holding its item.
        e.spendPower(e.storedEnergy() - 2560);
        tick(e, 30);
        h.assertTrue(e.data.get(2) == 20 && e.getItem(0).getCount() == 1, "Power loss consumed ingredients");
        // The first toggle is expected to pause the machine, so fresh energy alone must not move
        // data entry 2 past 20.
        e.toggle();
        e.receivePower(50_000);
        tick(e, 30);
        h.assertTrue(e.data.get(2) == 20, "Pause advanced");
        // A save and load round trip on the same entity must keep the paused progress; the second
        // toggle then resumes, and the remaining r.ticks() - 20 ticks finish the motor.
        var saved = e.saveWithoutMetadata(h.getLevel().registryAccess());
        e.loadWithComponents(saved, h.getLevel().registryAccess());
        e.toggle();
        tick(e, r.ticks() - 20);
        h.assertTrue(e.getItem(6).is(ProductionRecipes.item("electric_motor")), "Resume failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void planChangeResetsAndWrongToolStops(GameTestHelper h) {
        var e = build(h, Direction.NORTH);
        fill(e, ProductionRecipes.ASSEMBLY.getFirst());
        tick(e, 50);
        h.assertTrue(e.data.get(2) == 50, "Progress missing");
        // Swapping in another plan after 50 ticks must zero data entry 2 within one tick without
        // consuming slot 0.
        e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_arm")));
        tick(e, 1);
        h.assertTrue(e.data.get(2) == 0 && e.getItem(0).getCount() == 1, "Plan switch retained progress");
        fill(e, ProductionRecipes.ASSEMBLY.getFirst());
        // A cutter in the toolkit slot must block the recipe: no energy spent and no product over
        // 210 ticks.
        e.setItem(5, new ItemStack(ProductionRecipes.item("tungsten_cutter")));
        var before = e.storedEnergy();
        tick(e, 210);
        h.assertTrue(e.storedEnergy() == before && e.getItem(6).isEmpty(),
                "Wrong tool accepted");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void lastToolUseCompletesOnceAndAutomationProtectsPlans(GameTestHelper h) {
        var e = build(h, Direction.NORTH);
        var r = ProductionRecipes.ASSEMBLY.getFirst();
        fill(e, r);
        // The toolkit starts at damage 255 and the inputs are doubled to cover two crafts; after
        // the extra 20 ticks the tool slot must be empty, only one product made and slot 0 still
        // hold one craft's worth.
        e.getItem(5).setDamageValue(255);
        for (var i = 0; i < 4; i++) {
            e.getItem(i).grow(r.amounts()[i]);
        }
        tick(e, r.ticks() + 20);
        h.assertTrue(e.getItem(5).isEmpty()
                        && e.getItem(6).getCount() == 1
                        && e.getItem(0).getCount() == r.amounts()[0],
                "Broken tooling allowed extra craft");
        // Automation may take the product from below but never the plan from the north or the
        // toolkit from below.
        h.assertTrue(!e.canTakeItemThroughFace(4, e.getItem(4), Direction.NORTH)
                        && !e.canTakeItemThroughFace(5, ItemStack.EMPTY, Direction.DOWN)
                        && e.canTakeItemThroughFace(6,
                        e.getItem(6), Direction.DOWN),
                "Automation extracted plan/tool");
        // Automation may insert recipe inputs from above but not a plan into slot 4.
        h.assertTrue(!e.canPlaceItemThroughFace(4, e.getItem(4), Direction.UP)
                        && e.canPlaceItemThroughFace(0, e.getItem(0), Direction.UP),
                "Automation slot restrictions bypassed");
        // A survival mock player at the machine's centre opens the menu, which must report kind 2
        // and the recipe r, refuse dirt in the product slot and a gear blueprint in the plan slot,
        // and reject button id 44.
        var player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(e.getBlockPos()));
        var menu = new ProductionMenu(1, player.getInventory(), e);
        h.assertTrue(menu.kind == 2 && menu.recipe() == r
                        && !menu.slots.get(6).mayPlace(new ItemStack(Items.DIRT))
                        && !menu.slots.get(4).mayPlace(new ItemStack(ProductionRecipes.item("blueprint_gear")))
                        && !menu.clickMenuButton(player, 44),
                "Invalid menu action");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void assemblyAllHeadingsAndDismantleDropsOnlyOnce(GameTestHelper h) {
        // For all four horizontal headings the machine must be complete and every part must
        // resolve to the root; it is dismantled with the flag false before the next heading reuses
        // the same root.
        for (var face : Direction.Plane.HORIZONTAL) {
            var e = build(h, face);
            h.assertTrue(ProductionBlock.complete(h.getLevel(), e.getBlockPos(), e.getBlockState()),
                    "Incomplete machine");
            for (var n = 0; n < 12; n++) {
                var pos = ProductionBlock.position(e.getBlockPos(), face, n);
                h.assertTrue(ProductionBlock.root(pos, h.getLevel().getBlockState(pos)).equals(e.getBlockPos()),
                        "Wrong root");
            }
            ProductionBlock.dismantle(h.getLevel(), e.getBlockPos(), e.getBlockState(), false);
        }
        var e = build(h, Direction.NORTH);
        e.setItem(0, new ItemStack(Items.DIAMOND, 3));
        // Breaking part 11 with drops must spill the single machine item and the three diamonds
        // from slot 0; the search box is the root block inflated by 4 blocks on every side.
        h.getLevel().destroyBlock(ProductionBlock.position(e.getBlockPos(), Direction.NORTH, 11), true);
        var drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(e.getBlockPos()).inflate(4));
        h.assertTrue(drops.stream().filter(d -> d.getItem().is(SyrofenTechnology.ASSEMBLER_ITEM.get()))
                        .mapToInt(d -> d.getItem().getCount()).sum() == 1,
                "Duplicate machine drop");
        h.assertTrue(drops.stream().filter(d -> d.getItem().is(Items.DIAMOND))
                        .mapToInt(d -> d.getItem().getCount()).sum() == 3,
                "Lost inventory");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void realMVNetworkChargesAssembler(GameTestHelper h) {
        var e = build(h, Direction.NORTH);
        e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_motor")));
        // Cable sits directly north of the root with the battery block north of it, facing south
        // toward the cable.
        var cable = e.getBlockPos().north();
        var source = cable.north();
        h.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.GOLD_CABLE.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(source, SyrofenTechnology.BATTERY_BLOCK.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.SOUTH));
        var box = (StorageEntity) h.getLevel().getBlockEntity(source);
        box.setItem(0, new ItemStack(SyrofenTechnology.LARGE_BATTERY.get()));
        box.receivePower(4_000);
        // Game time is moved forward one tick before the network send is called directly.
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 1);
        EnergyNetwork.send(h.getLevel(), box);
        // The machine must charge at MV through its north face and must not accept power from the
        // south.
        h.assertTrue(e.inputTier() == EnergyTier.MV && e.storedEnergy() > 0
                        && e.acceptsPowerFrom(Direction.NORTH) && !e.acceptsPowerFrom(Direction.SOUTH),
                "MV network failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "assembler")
    public static void actualPipesSortInputsByPlanAndOnlyExtractProducts(GameTestHelper h) {
        var e = build(h, Direction.NORTH);
        e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_motor")));
        var pipe = e.getBlockPos().north();
        // The chain runs chest, extractor facing south, pipe, then the assembler's north side, and
        // the chest starts with two copper wires.
        var driver = pipe.north();
        var source = driver.north();
        h.getLevel().setBlockAndUpdate(pipe, SyrofenTechnology.ITEM_PIPE.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(driver, SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.SOUTH));
        h.getLevel().setBlockAndUpdate(source, Blocks.CHEST.defaultBlockState());
        var chest = (Container) h.getLevel().getBlockEntity(source);
        chest.setItem(0, new ItemStack(ProductionRecipes.item("copper_wire"), 2));
        var extractor = (MachineEntity) h.getLevel().getBlockEntity(driver);
        // Energy is given to the extractor by writing 4,000 into its saved "Energy" tag and
        // loading it back.
        var tag = extractor.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putInt("Energy", 4_000);
        extractor.loadWithComponents(tag, h.getLevel().registryAccess());
        // Game time is moved forward 8 ticks before each direct pipe network tick.
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 8);
        ItemPipeNetwork.tick(h.getLevel(), pipe);
        // One wire must move per pipe tick, and it must land in slot 1, the input slot the motor
        // plan assigns, not slot 0.
        h.assertTrue(e.getItem(0).isEmpty() && e.getItem(1).is(ProductionRecipes.item("copper_wire"))
                        && e.getItem(1).getCount() == 1 && chest.getItem(0).getCount() == 1,
                "Pipe did not sort copper into second recipe slot");
        // With no plan in slot 4 the machine must refuse piped input, so the chest keeps its last
        // wire.
        e.setItem(4, ItemStack.EMPTY);
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 8);
        ItemPipeNetwork.tick(h.getLevel(), pipe);
        h.assertTrue(chest.getItem(0).getCount() == 1, "No-plan machine accepted automatic input");
        // Swap the extractor and pipe so the extractor pulls from the assembler
        h.getLevel().setBlockAndUpdate(pipe, SyrofenTechnology.EXTRACTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
        h.getLevel().setBlockAndUpdate(driver, SyrofenTechnology.ITEM_PIPE.get().defaultBlockState());
        // The block entity is read again at the pipe's old position, since the extractor now lives
        // there and needs fresh energy.
        extractor = (MachineEntity) h.getLevel().getBlockEntity(pipe);
        tag = extractor.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putInt("Energy", 4_000);
        extractor.loadWithComponents(tag, h.getLevel().registryAccess());
        e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_motor")));
        e.setItem(5, new ItemStack(ProductionRecipes.item("assembly_toolkit")));
        e.setItem(6, new ItemStack(ProductionRecipes.item("electric_motor")));
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 8);
        // This tick is run from the new pipe position, and only the product may leave: plan,
        // toolkit and the wire in slot 1 must stay.
        ItemPipeNetwork.tick(h.getLevel(), driver);
        h.assertTrue(e.getItem(6).isEmpty()
                        && !e.getItem(4).isEmpty()
                        && !e.getItem(5).isEmpty()
                        && e.getItem(1).getCount() == 1,
                "Extractor removed materials or tooling");
        // All chest slots are searched because the slot that receives the motor is not fixed by
        // the test.
        h.assertTrue(IntStream.range(0, chest.getContainerSize())
                        .anyMatch(n -> chest.getItem(n).is(ProductionRecipes.item("electric_motor"))),
                "Product did not reach chest");
        h.succeed();
    }
}

/*
 * Runs in-world game tests in the "management" batch that check device management: upgrades,
 * redstone and side settings, blueprints, pipe filters and routing, panels, teleporter names and
 * favorites, and the tablet. Each test builds its blocks in an empty template through the private
 * helpers and drives them by calling tick and network methods directly rather than waiting for the
 * scheduler. Energy and progress are then compared against exact figures. Several tests move the
 * mock player twenty blocks up to check that remote commands are refused. Tests that touch
 * level-wide registries or the player's open menu undo those changes before calling succeed.
 */
package ru.syrofen.technology;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class ManagementTests {
    /**
     * Places all twelve parts of a north-facing assembler around relative (4,1,4) and returns the
     * block entity at the root position, which the tests treat as the machine.
     */
    private static ProductionEntity assembly(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(4, 1, 4));
        // The static flag is raised for the whole placement, and the finally block clears it even
        // if a placement throws, so it cannot leak into later tests sharing the class.
        ProductionBlock.changing = true;
        try {
            for (int n = 0; n < 12; n++)
                h.getLevel().setBlockAndUpdate(ProductionBlock.position(root, Direction.NORTH, n), SyrofenTechnology.ASSEMBLER.get().defaultBlockState()
                        .setValue(ProductionBlock.FACING, Direction.NORTH).setValue(ProductionBlock.PART, n));
        } finally {ProductionBlock.changing = false;}
        return (ProductionEntity) h.getLevel().getBlockEntity(root);
    }
    /**
     * Loads the first assembly recipe into input slots 0 to 3 with its exact amounts, the motor
     * plan into slot 4 and the toolkit into slot 5, and adds 128000 energy; the other tests then
     * read slot 6 as the output and data index 2 as progress.
     */
    private static void fill(ProductionEntity e) {
        ProductionRecipes.Recipe r = ProductionRecipes.ASSEMBLY.getFirst();
        for (int i = 0; i < 4; i++)
            e.setItem(i, new ItemStack(ProductionRecipes.item(r.inputs()[i]), r.amounts()[i]));
        e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_motor")));
        e.setItem(5, new ItemStack(ProductionRecipes.item("assembly_toolkit")));
        e.receivePower(128000);
    }
    /**
     * Calls the machine's static tick directly n times, so progress and energy change by exactly n
     * steps regardless of how many game ticks the test has used.
     */
    private static void tick(ProductionEntity e, int n) {
        for (int i = 0; i < n; i++) ProductionEntity.tick((ServerLevel) e.getLevel(), e.getBlockPos(), e.getBlockState(), e);
    }
    /**
     * The player's position matters because menus and network handlers compare it with the device
     * position when checking range.
     */
    private static Player player(GameTestHelper h, BlockPos p) {
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(p));
        return player;
    }
    private static ItemPipeEntity pipe(GameTestHelper h, BlockPos p) {
        h.getLevel().setBlockAndUpdate(p, SyrofenTechnology.ITEM_PIPE.get().defaultBlockState());
        return (ItemPipeEntity) h.getLevel().getBlockEntity(p);
    }
    private static Container chest(GameTestHelper h, BlockPos p) {
        h.getLevel().setBlockAndUpdate(p, Blocks.CHEST.defaultBlockState());
        return (Container) h.getLevel().getBlockEntity(p);
    }
    /**
     * The 10_000 energy lets the extractor push items on the next pipe pass with no cable
     * attached.
     */
    private static MachineEntity extractor(GameTestHelper h, BlockPos p, Direction d) {
        h.getLevel().setBlockAndUpdate(p, SyrofenTechnology.EXTRACTOR.get().defaultBlockState().setValue(MachineBlock.FACING, d));
        MachineEntity e = (MachineEntity) h.getLevel().getBlockEntity(p);
        e.receivePower(10_000);
        return e;
    }
    // Advances the game time before running one pipe network pass.
    private static void route(GameTestHelper h, BlockPos p) {
        // Each call moves the clock forward again, so repeated route calls in one test each run at
        // a later game time than the last.
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 8);
        ItemPipeNetwork.tick(h.getLevel(), p);
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void speedUpgradeChangesRealDurationCostAndReturnsOnBreak(GameTestHelper h) {
        // The timings follow from the other tests: an unmodified run takes 200 ticks at 128 energy
        // per tick.
        ProductionEntity e = assembly(h); fill(e);
        DeviceControls.upgradeItem(e, new ItemStack(SyrofenTechnology.SPEED_UPGRADE.get()));
        // With the speed upgrade the craft must still be unfinished after 133 ticks and finish on
        // tick 134.
        int before = e.storedEnergy(); tick(e, 133);
        h.assertTrue(e.getItem(6).isEmpty(), "Speed completed too early");
        tick(e, 1);
        // 34_304 is 134 ticks at 256 energy per tick, so the speed upgrade shortens the run from
        // 200 to 134 ticks and doubles the per-tick cost.
        h.assertTrue(e.getItem(6).is(ProductionRecipes.item("electric_motor")) && e.storedEnergy() == before - 34_304, "Speed cost or duration wrong");
        // Breaking with drops enabled must return the installed upgrade as an item; summing counts
        // in a box four blocks wider than the root catches both a lost and a duplicated upgrade.
        h.getLevel().destroyBlock(e.getBlockPos(), true);
        List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(e.getBlockPos()).inflate(4));
        h.assertTrue(drops.stream().filter(d -> d.getItem().is(SyrofenTechnology.SPEED_UPGRADE.get())).mapToInt(d -> d.getItem().getCount()).sum() == 1, "Upgrade lost/duplicated on break");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void efficiencyUpgradeSavesExactly25Percent(GameTestHelper h) {
        ProductionEntity e = assembly(h); fill(e);
        DeviceControls.upgradeItem(e, new ItemStack(SyrofenTechnology.EFFICIENCY_UPGRADE.get()));
        // Efficiency must not shorten the run, so nothing may be output after 199 ticks.
        int before = e.storedEnergy(); tick(e, 199);
        h.assertTrue(e.getItem(6).isEmpty(), "Efficiency shortened duration");
        tick(e, 1);
        // 19_200 is 75 percent of the unmodified 25_600 (200 ticks at 128), so exactly a quarter
        // of the energy is saved.
        h.assertTrue(e.getItem(6).getCount() == 1 && e.storedEnergy() == before - 19_200, "Efficiency cost wrong");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void upgradeSwapsResetProgressAndPersistWithSettings(GameTestHelper h) {
        // Forty ticks of progress are built up first so that a reset to zero after the swap is
        // visible.
        ProductionEntity e = assembly(h); fill(e); tick(e, 40);
        DeviceControls.upgradeItem(e, new ItemStack(SyrofenTechnology.EFFICIENCY_UPGRADE.get()));
        h.assertTrue(e.data.get(2) == 0, "Upgrade swap reused progress");
        Player p = player(h, e.getBlockPos());
        DeviceSettingsMenu menu = new DeviceSettingsMenu(1, p.getInventory(), e);
        // Buttons 0, 6 and 7, together with the efficiency upgrade, are expected to produce the
        // state read back after the reload below: upgrade 2, no power from below, automation off
        // and a no-signal block.
        h.assertTrue(menu.clickMenuButton(p, 0) && menu.clickMenuButton(p, 6) && menu.clickMenuButton(p, 7), "Settings denied");
        // With no redstone signal present, a single tick must leave progress at zero.
        tick(e, 1); h.assertTrue(e.data.get(2) == 0, "No-signal mode continued");
        // Saving and loading the same entity checks that the settings live in the saved tag and
        // not only in memory.
        CompoundTag tag = e.saveWithoutMetadata(h.getLevel().registryAccess());
        e.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(DeviceControls.upgrade(e) == 2 && !DeviceControls.power(e, Direction.DOWN) && !DeviceControls.automation(e) && !DeviceControls.allowed(e), "Settings failed reload");
        // Button 22 shows the upgrade tab; its slot 0 must accept an upgrade item and reject an
        // unrelated item such as a diamond.
        h.assertTrue(menu.clickMenuButton(p, 22) && menu.slots.get(0).mayPlace(new ItemStack(SyrofenTechnology.SPEED_UPGRADE.get())) && !menu.slots.get(0).mayPlace(new ItemStack(Items.DIAMOND)), "Upgrade slot accepts wrong item");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void redstonePausesAndResumesActualProcessing(GameTestHelper h) {
        ProductionEntity e = assembly(h); fill(e);
        // Mode 1 requires a redstone signal to run; mode 2, set later, inverts that.
        DeviceControls.config(e).putInt("ManageRedstone", 1);
        // Without a signal, twenty ticks must spend no energy and make no progress.
        int before = e.storedEnergy(); tick(e, 20);
        h.assertTrue(e.storedEnergy() == before && e.data.get(2) == 0, "No-signal machine worked");
        // The redstone block sits directly north of the root position, where the machine reads its
        // signal.
        h.getLevel().setBlockAndUpdate(e.getBlockPos().north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // 2_560 is 20 ticks at 128 energy each, the unmodified rate.
        tick(e, 20); h.assertTrue(e.data.get(2) == 20 && e.storedEnergy() == before - 2_560, "Signal did not resume");
        DeviceControls.config(e).putInt("ManageRedstone", 2);
        // Under the inverted mode the signal still present must stop the machine, so progress
        // stays at 20.
        tick(e, 20); h.assertTrue(e.data.get(2) == 20, "Inverted signal ignored");
        h.getLevel().setBlockAndUpdate(e.getBlockPos().north(), Blocks.AIR.defaultBlockState());
        // Removing the signal lets inverted mode run; 180 more ticks add to the 20 already done
        // for the full 200-tick craft.
        tick(e, 180); h.assertTrue(e.getItem(6).getCount() == 1, "Signal removal did not finish");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void closedPowerSideIsolatesRealNetwork(GameTestHelper h) {
        ProductionEntity e = assembly(h);
        // The layout runs in a line northward: machine root, then a gold cable, then the battery
        // facing south toward the cable.
        BlockPos cable = e.getBlockPos().north(), src = cable.north();
        h.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.GOLD_CABLE.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(src, SyrofenTechnology.BATTERY_BLOCK.get().defaultBlockState().setValue(StorageBlock.FACING, Direction.SOUTH));
        StorageEntity box = (StorageEntity) h.getLevel().getBlockEntity(src);
        box.setItem(0, new ItemStack(SyrofenTechnology.LARGE_BATTERY.get())); box.receivePower(4_000);
        // The closed-side setting is a bit mask indexed by Direction ordinal; NORTH has ordinal 2,
        // so the value is 4 and only the north face, where the cable is, is closed.
        DeviceControls.config(e).putInt("ManageClosedPower", 1 << Direction.NORTH.ordinal());
        // Each send is made at a fresh game time, and the second send below advances the clock
        // again before running.
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 1);
        EnergyNetwork.send(h.getLevel(), box);
        // With the face closed, no energy may move, so the battery keeps its full 4_000.
        h.assertTrue(e.storedEnergy() == 0 && box.storedEnergy() == 4_000, "Closed input still charged");
        DeviceControls.config(e).putInt("ManageClosedPower", 0);
        h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 1);
        EnergyNetwork.send(h.getLevel(), box);
        h.assertTrue(e.storedEnergy() > 0, "Reopened input did not charge");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void catalogRequiresPhysicalPlanAndSwapsWithoutDuplication(GameTestHelper h) {
        ProductionEntity e = assembly(h); fill(e); Player p = player(h, e.getBlockPos());
        ProductionMenu menu = new ProductionMenu(1, p.getInventory(), e);
        // Button 101 must fail while the player holds no plan, and an id far out of range must
        // also fail.
        h.assertTrue(!menu.clickMenuButton(p, 101) && !menu.clickMenuButton(p, 99_999), "Free blueprint installed");
        p.getInventory().setItem(0, new ItemStack(ProductionRecipes.item("assembly_plan_circuit")));
        // Thirty ticks of progress are made so that the swap can be seen to reset progress.
        tick(e, 30);
        // Installing takes the circuit plan from the player's slot 0 and hands the old motor plan
        // back into that same slot, so the plan count is conserved.
        h.assertTrue(menu.clickMenuButton(p, 101) && e.getItem(4).is(ProductionRecipes.item("assembly_plan_circuit")) && p.getInventory().getItem(0).is(ProductionRecipes.item("assembly_plan_motor")) && e.data.get(2) == 0, "Blueprint swap lost or duplicated items");
        // A second install with the motor plan now in hand must still leave exactly one plan in
        // the player's slot.
        h.assertTrue(menu.clickMenuButton(p, 101) && p.getInventory().getItem(0).getCount() == 1, "Repeated install duplicated plan");
        p.setPos(Vec3.atCenterOf(e.getBlockPos().above(20)));
        h.assertTrue(!menu.clickMenuButton(p, 100), "Remote catalogue command accepted");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void ghostFiltersNeverConsumeOrProduceItems(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(3, 1, 3));
        ItemPipeEntity e = pipe(h, pos); Player p = player(h, pos);
        ItemPipeMenu menu = new ItemPipeMenu(1, p.getInventory(), e);
        // A PICKUP click on filter slot 0 with five diamonds carried must record a one-item ghost
        // copy and leave all five on the cursor.
        menu.setCarried(new ItemStack(Items.DIAMOND, 5)); menu.clicked(0, 0, ClickType.PICKUP, p);
        h.assertTrue(e.filter(0).is(Items.DIAMOND) && e.filter(0).getCount() == 1 && menu.getCarried().getCount() == 5, "Filter consumed items");
        // Shift-moving the ghost slot yields nothing, and the slot refuses pickup, so it can never
        // hand out a real item.
        h.assertTrue(menu.quickMoveStack(p, 0).isEmpty() && !menu.slots.get(0).mayPickup(p), "Filter became real item");
        menu.clicked(0, 0, ClickType.THROW, p); h.assertTrue(e.filter(0).getCount() == 1, "Throw altered ghost");
        // A PICKUP click with button 1 clears the filter and leaves the cursor stack unchanged.
        menu.clicked(0, 1, ClickType.PICKUP, p); h.assertTrue(e.filter(0).isEmpty() && menu.getCarried().getCount() == 5, "Clear consumed cursor");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void whitelistBlacklistDirectionsAndLegacyNBT(GameTestHelper h) {
        ItemPipeEntity e = pipe(h, h.absolutePos(new BlockPos(3, 1, 3)));
        // An empty whitelist lets every item through.
        h.assertTrue(e.matches(new ItemStack(Items.DIRT)), "Empty filter blocks items");
        e.filter(0, new ItemStack(Items.DIAMOND));
        h.assertTrue(e.matches(new ItemStack(Items.DIAMOND)) && !e.matches(new ItemStack(Items.DIRT)), "Whitelist wrong");
        // Toggling turns the same filter list into a blacklist, inverting the result for both
        // items.
        e.toggleFilter();
        h.assertTrue(!e.matches(new ItemStack(Items.DIAMOND)) && e.matches(new ItemStack(Items.DIRT)), "Blacklist wrong");
        // The priority of 999 is above the accepted range; after the reload below it reads back as
        // 100.
        e.priority(999); e.cycleDirection(Direction.NORTH);
        // One cycle of a side makes it input-only: items may enter from north but not leave that
        // way; a second cycle makes it output-only, stored as direction value 3.
        h.assertTrue(e.enter(Direction.NORTH) && !e.leave(Direction.NORTH), "Input-only wrong");
        e.cycleDirection(Direction.NORTH);
        h.assertTrue(!e.enter(Direction.NORTH) && e.leave(Direction.NORTH), "Output-only wrong");
        CompoundTag tag = e.saveWithoutMetadata(h.getLevel().registryAccess());
        e.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(e.priority() == 100 && e.blacklist() && e.direction(Direction.NORTH) == 3 && e.filter(0).is(Items.DIAMOND), "Pipe reload lost configuration");
        // Removing the newer keys and adding a "Closed" bit mask mimics an older save; the load
        // must map SOUTH's bit to direction 0, leave other sides at 1 and fall back to an empty
        // whitelist.
        tag.remove("Directions"); tag.remove("Filters"); tag.remove("Blacklist");
        tag.putInt("Closed", 1 << Direction.SOUTH.ordinal());
        e.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(e.direction(Direction.NORTH) == 1 && e.direction(Direction.SOUTH) == 0 && e.matches(new ItemStack(Items.DIRT)), "Legacy pipes not compatible");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void directedAndFilteredRoutesNeverLoseItems(GameTestHelper h) {
        // The route runs eastward in a line: source chest, extractor facing east, pipe,
        // destination chest.
        BlockPos source = h.absolutePos(new BlockPos(1, 1, 1)), driver = source.east(), path = driver.east(), dest = path.east();
        Container a = chest(h, source), b = chest(h, dest); a.setItem(0, new ItemStack(Items.DIAMOND, 3));
        extractor(h, driver, Direction.EAST);
        ItemPipeEntity pipe = pipe(h, path); pipe.filter(0, new ItemStack(Items.DIRT));
        // A dirt-only whitelist must keep all three diamonds in the source.
        route(h, path); h.assertTrue(a.getItem(0).getCount() == 3 && b.isEmpty(), "Filter bypassed");
        // The east side of the pipe becomes input-only, so it cannot pass items out toward the
        // destination chest.
        pipe.filter(0, ItemStack.EMPTY); pipe.cycleDirection(Direction.EAST); route(h, path);
        h.assertTrue(a.getItem(0).getCount() == 3 && b.isEmpty(), "Input-only outlet bypassed");
        pipe.cycleDirection(Direction.EAST); route(h, path);
        // After the second cycle the east side is output-only, and one pass moves a single
        // diamond, leaving 2 and 1.
        h.assertTrue(a.getItem(0).getCount() == 2 && b.getItem(0).getCount() == 1, "Output-only did not transfer");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void highestPriorityReceivesFirstThenFallsBack(GameTestHelper h) {
        BlockPos source = h.absolutePos(new BlockPos(1, 1, 1)), driver = source.east(), start = driver.east();
        // From the start pipe one branch runs east to the priority-10 pipe and its chest, the
        // other south to a default-priority pipe and its chest.
        BlockPos high = start.east(), low = start.south();
        Container a = chest(h, source); a.setItem(0, new ItemStack(Items.DIAMOND, 3));
        extractor(h, driver, Direction.EAST);
        pipe(h, start); ItemPipeEntity highPipe = pipe(h, high); highPipe.priority(10); pipe(h, low);
        Container b = chest(h, high.east()), c = chest(h, low.south());
        route(h, start);
        // The first pass moves one diamond, and it must go to the higher-priority branch.
        h.assertTrue(b.getItem(0).getCount() == 1 && c.isEmpty(), "Low priority received first");
        // Filling every slot of the preferred chest with full stacks leaves it no room, so the
        // next pass must use the other branch.
        for (int n = 0; n < b.getContainerSize(); n++) b.setItem(n, new ItemStack(Items.DIAMOND, 64));
        route(h, start);
        // Over the two passes the source goes from 3 to 1, with one diamond in each receiver, so
        // nothing is lost.
        h.assertTrue(c.getItem(0).getCount() == 1 && a.getItem(0).getCount() == 1, "Full preferred receiver blocked fallback/lost items");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void disablingAutomationBlocksActualPipeInputAndOutput(GameTestHelper h) {
        ProductionEntity e = assembly(h); e.setItem(4, new ItemStack(ProductionRecipes.item("assembly_plan_motor")));
        // The chain runs north from the machine root: pipe, extractor facing south toward it, then
        // the source chest.
        BlockPos path = e.getBlockPos().north(), driver = path.north(), source = driver.north();
        Container a = chest(h, source); a.setItem(0, new ItemStack(ProductionRecipes.item("copper_wire"), 2));
        extractor(h, driver, Direction.SOUTH); pipe(h, path);
        DeviceControls.config(e).putBoolean("ManageAutomationOff", true); route(h, path);
        // With automation off the pipe must not insert material, so the wire stays in the chest
        // and input slot 1 stays empty.
        h.assertTrue(a.getItem(0).getCount() == 2 && e.getItem(1).isEmpty(), "Disabled automation inserted material");
        DeviceControls.config(e).putBoolean("ManageAutomationOff", false); route(h, path);
        h.assertTrue(a.getItem(0).getCount() == 1 && e.getItem(1).getCount() == 1, "Re-enabled automation failed");
        // The pipe is replaced by an extractor facing north, away from the machine, and a pipe is
        // placed where the first extractor stood, to check extraction of output slot 6.
        h.getLevel().setBlockAndUpdate(path, SyrofenTechnology.EXTRACTOR.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.NORTH));
        MachineEntity extractor = (MachineEntity) h.getLevel().getBlockEntity(path); extractor.receivePower(10_000); pipe(h, driver);
        e.setItem(6, new ItemStack(ProductionRecipes.item("electric_motor"))); DeviceControls.config(e).putBoolean("ManageAutomationOff", true); route(h, driver);
        h.assertTrue(e.getItem(6).getCount() == 1, "Disabled automation extracted output");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void panelScansOnlyNearbyLoadedRootDevices(GameTestHelper h) {
        ProductionEntity e = assembly(h); BlockPos p = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(p, SyrofenTechnology.FACTORY_PANEL.get().defaultBlockState());
        FactoryPanelEntity panel = (FactoryPanelEntity) h.getLevel().getBlockEntity(p);
        List<FactoryPanelEntity.Node> nodes = panel.scan();
        // Each multi-block machine must appear as a single node at its root, and the scan is
        // capped at 128 nodes.
        h.assertTrue(nodes.stream().filter(n -> n.pos().equals(e.getBlockPos())).count() == 1 && nodes.size() <= 128, "Multi-block duplicated panel nodes");
        // distSqr of at most 1024 means every node lies within 32 blocks of the panel, and each
        // must be in a loaded chunk.
        h.assertTrue(nodes.stream().allMatch(n -> n.pos().distSqr(p) <= 1024 && h.getLevel().hasChunkAt(n.pos())), "Out-of-range/unloaded scan");
        Player mock = player(h, p);
        FactoryPanelMenu menu = new FactoryPanelMenu(1, mock.getInventory(), panel, nodes);
        int index = IntStream.range(0, nodes.size()).filter(n -> nodes.get(n).pos().equals(e.getBlockPos())).findFirst().orElseThrow();
        // Column 0 is stored energy, 0 because the machine was never filled, and column 1 reads
        // 128_000.
        h.assertTrue(menu.value(index, 0) == 0 && menu.value(index, 1) == 128_000, "Panel energy snapshot wrong");
        // After the machine is destroyed and the clock moves forward twenty ticks, the menu must
        // report the values -1 and -2 for the missing device instead of stale data.
        h.getLevel().destroyBlock(e.getBlockPos(), true); h.getLevel().getServer().getWorldData().overworldData().setGameTime(h.getLevel().getGameTime() + 20);
        h.assertTrue(menu.value(index, 0) == -1 && menu.value(index, 2) == -2, "Removed device stayed active");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void favoritesArePersonalPersistentAndPruned(GameTestHelper h) {
        TeleporterStations registry = TeleporterStations.get(h.getLevel());
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), player = UUID.randomUUID(), other = UUID.randomUUID();
        registry.put(new TeleporterStations.Station(a, h.getLevel().dimension(), h.absolutePos(new BlockPos(1, 1, 1)), "A"));
        registry.put(new TeleporterStations.Station(b, h.getLevel().dimension(), h.absolutePos(new BlockPos(2, 1, 1)), "B"));
        // Favorites are keyed by player UUID, so marking station A for one player must not mark it
        // for another.
        h.assertTrue(registry.toggleFavorite(player, a) && registry.favorite(player, a) && !registry.favorite(other, a), "Favorites leaked between players");
        CompoundTag saved = registry.save(new CompoundTag(), h.getLevel().registryAccess());
        // A save and load into a new registry must keep each player's favorites.
        TeleporterStations restored = TeleporterStations.load(saved, h.getLevel().registryAccess());
        h.assertTrue(restored.favorite(player, a) && !restored.favorite(other, a), "Favorites lost on reload");
        restored.remove(a);
        // Removing a station prunes it from favorites, and toggling it afterwards returns false.
        h.assertTrue(!restored.favorite(player, a) && !restored.toggleFavorite(player, a), "Removed station remained favorite");
        // The registry comes from the level and outlives this test, so both stations are removed
        // before succeeding.
        registry.remove(a); registry.remove(b); h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void settingsRejectInvalidAndDistantButtons(GameTestHelper h) {
        ProductionEntity e = assembly(h); Player p = player(h, e.getBlockPos());
        DeviceSettingsMenu menu = new DeviceSettingsMenu(1, p.getInventory(), e);
        // Unknown action ids are refused, and the upgrade slot is inactive until its tab is shown.
        h.assertTrue(!menu.clickMenuButton(p, 9_999) && !menu.slots.get(0).isActive(), "Invalid action/tab accepted");
        p.setPos(Vec3.atCenterOf(e.getBlockPos().above(20)));
        // Twenty blocks above the machine, settings buttons and shift moves must be refused.
        h.assertTrue(!menu.clickMenuButton(p, 6) && !menu.clickMenuButton(p, 22) && menu.quickMoveStack(p, 999).isEmpty(), "Distant settings accepted");
        ItemPipeEntity pipe = pipe(h, h.absolutePos(new BlockPos(1, 1, 1)));
        ItemPipeMenu pipeMenu = new ItemPipeMenu(1, p.getInventory(), pipe);
        // The pipe is far from the player's raised position, so the filter click must leave the
        // filter empty.
        pipeMenu.setCarried(new ItemStack(Items.DIAMOND)); pipeMenu.clicked(0, 0, ClickType.PICKUP, p);
        h.assertTrue(pipe.filter(0).isEmpty() && !pipeMenu.clickMenuButton(p, 0), "Distant pipe settings accepted");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void renamePacketRequiresActiveNearbyMenuAndValidText(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(4, 1, 4));
        h.getLevel().setBlockAndUpdate(pos, SyrofenTechnology.TELEPORTER.get().defaultBlockState());
        TeleporterEntity e = (TeleporterEntity) h.getLevel().getBlockEntity(pos); e.register();
        ServerPlayer p = h.makeMockServerPlayerInLevel(); p.setPos(Vec3.atCenterOf(pos));
        // The rename handler only accepts packets whose container id matches the player's open
        // menu, here 7.
        TeleporterMenu menu = new TeleporterMenu(7, p.getInventory(), e); p.containerMenu = menu;
        // Rejected in order: a wrong container id, blank text, a line break, and 65 characters.
        h.assertTrue(!ManagementNetwork.rename(p, 8, "Wrong") && !ManagementNetwork.rename(p, 7, " ") && !ManagementNetwork.rename(p, 7, "Bad\nName") && !ManagementNetwork.rename(p, 7, "x".repeat(65)), "Invalid rename accepted");
        // Surrounding spaces are trimmed before the name is stored.
        h.assertTrue(ManagementNetwork.rename(p, 7, "  Factory West  ") && e.stationName().equals("Factory West"), "Valid rename failed");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Writing the opening data and reading it into a second menu simulates what the client
        // receives.
        TeleporterMenu.write(buffer, e, p);
        TeleporterMenu copy = new TeleporterMenu(7, p.getInventory(), buffer);
        h.assertTrue(copy.stationName.equals("Factory West"), "Own station name not sent to client");
        // The pooled buffer is released once read; the player is then moved out of range.
        buffer.release(); p.setPos(Vec3.atCenterOf(pos.above(20)));
        h.assertTrue(!ManagementNetwork.rename(p, 7, "Remote"), "Distant rename accepted");
        // Restoring the inventory menu and unregistering the station keep this player and the
        // station list from affecting later tests.
        p.containerMenu = p.inventoryMenu; e.unregister(); h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void panelToggleRequiresSelectionLoadedDeviceAndNearbyPlayer(GameTestHelper h) {
        ProductionEntity e = assembly(h); BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, SyrofenTechnology.FACTORY_PANEL.get().defaultBlockState());
        FactoryPanelEntity panel = (FactoryPanelEntity) h.getLevel().getBlockEntity(pos);
        List<FactoryPanelEntity.Node> nodes = panel.scan();
        int index = IntStream.range(0, nodes.size()).filter(n -> nodes.get(n).pos().equals(e.getBlockPos())).findFirst().orElseThrow();
        ServerPlayer p = h.makeMockServerPlayerInLevel(); p.setPos(Vec3.atCenterOf(pos));
        FactoryPanelMenu menu = new FactoryPanelMenu(7, p.getInventory(), panel, nodes);
        // Button 1 toggles only a selected device, so it must fail before any selection, as must
        // an out-of-range id.
        h.assertTrue(!menu.clickMenuButton(p, 1) && !menu.clickMenuButton(p, 99_999), "Unselected panel toggled device");
        // Button 100 plus a node index selects that node; the toggle then pauses it, and enabled
        // returns 0.
        h.assertTrue(menu.clickMenuButton(p, 100 + index) && menu.clickMenuButton(p, 1) && DeviceControls.enabled(e) == 0, "Panel did not pause selected device");
        // Column 3 of the snapshot must show the paused state straight away.
        h.assertTrue(menu.value(index, 3) == 0, "Panel state did not refresh");
        p.setPos(Vec3.atCenterOf(pos.above(20)));
        h.assertTrue(!menu.clickMenuButton(p, 1) && DeviceControls.enabled(e) == 0, "Distant panel command accepted");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void upgradeSlotActuallyMovesItemsWithoutDuplicating(GameTestHelper h) {
        ProductionEntity e = assembly(h); Player p = player(h, e.getBlockPos());
        DeviceSettingsMenu menu = new DeviceSettingsMenu(1, p.getInventory(), e);
        // Button 22 opens the upgrade tab so that slot 0 is active before the click.
        menu.clickMenuButton(p, 22); menu.setCarried(new ItemStack(SyrofenTechnology.SPEED_UPGRADE.get()));
        menu.clicked(0, 0, ClickType.PICKUP, p);
        // Placing a speed upgrade empties the cursor and sets upgrade code 1; efficiency reads as
        // 2 elsewhere.
        h.assertTrue(menu.getCarried().isEmpty() && DeviceControls.upgrade(e) == 1 && menu.slots.get(0).getItem().getCount() == 1, "Insert did not consume held upgrade");
        menu.clicked(0, 0, ClickType.PICKUP, p);
        // A second click takes the same single item back and resets the code to 0.
        h.assertTrue(menu.getCarried().is(SyrofenTechnology.SPEED_UPGRADE.get()) && menu.getCarried().getCount() == 1 && DeviceControls.upgrade(e) == 0, "Upgrade removal duplicated item");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void panelPausePreservesDockModesAndReportsLiftState(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, SyrofenTechnology.DOCK.get().defaultBlockState());
        // After toggling unload, the dock is charging but not unloading, which is the mode the
        // pause must keep.
        DockEntity dock = (DockEntity) h.getLevel().getBlockEntity(pos); dock.toggleUnload();
        h.assertTrue(dock.charging() && !dock.unloading(), "Dock setup invalid");
        // Two panel toggles pause and resume energy without changing the dock's charging or
        // unloading modes.
        h.assertTrue(DeviceControls.toggle(dock) && !dock.energyEnabled() && DeviceControls.toggle(dock) && dock.charging() && !dock.unloading(), "Panel pause lost dock mode");
        // Dock status codes are reported offset by 400 from the dock's own status.
        h.assertTrue(DeviceControls.status(dock) == 400 + dock.status(), "Dock status missing");
        BlockPos drivePos = pos.east(2);
        h.getLevel().setBlockAndUpdate(drivePos, SyrofenTechnology.LIFT_DRIVE.get().defaultBlockState());
        LiftDriveEntity drive = (LiftDriveEntity) h.getLevel().getBlockEntity(drivePos);
        // A freshly placed lift drive reports status 520, and one toggle disables it.
        h.assertTrue(DeviceControls.status(drive) == 520 && DeviceControls.toggle(drive) && !drive.enabled() && DeviceControls.enabled(drive) == 0, "Lift pause/status wrong");
        Player mock = player(h, drivePos);
        DeviceSettingsMenu settings = new DeviceSettingsMenu(1, mock.getInventory(), drive);
        // Button 6 changes automation, which the lift drive has no inventory for, so it is
        // refused.
        h.assertTrue(!settings.clickMenuButton(mock, 6), "Lift without inventory accepted automation setting");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "management")
    public static void tabletInterceptsNormalClickAndOpensMultiblockRootSettings(GameTestHelper h) {
        ProductionEntity e = assembly(h); ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.setPos(Vec3.atCenterOf(e.getBlockPos()));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.ENGINEERING_TABLET.get()));
        // Part 11 is a non-root block of the twelve, so the tablet must resolve it back to the
        // root.
        BlockPos part = ProductionBlock.position(e.getBlockPos(), Direction.NORTH, 11);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, part, new BlockHitResult(Vec3.atCenterOf(part), Direction.UP, part, false));
        // Posting through the Forge bus runs the tablet's event handler as a real right-click
        // would.
        MinecraftForge.EVENT_BUS.post(event);
        // The event must be canceled with a consuming result, and the open settings menu must
        // point at the root position, not the clicked part.
        h.assertTrue(event.isCanceled() && event.getCancellationResult().consumesAction() && player.containerMenu instanceof DeviceSettingsMenu m && m.pos.equals(e.getBlockPos()), "Tablet did not intercept machine interaction/open root");
        player.closeContainer(); player.setPos(Vec3.atCenterOf(e.getBlockPos().above(20)));
        // Called directly from twenty blocks up, configure must return PASS and open nothing.
        h.assertTrue(EngineeringTabletItem.configure(h.getLevel(), part, player) == InteractionResult.PASS, "Distant tablet reached machine");
        h.succeed();
    }

}

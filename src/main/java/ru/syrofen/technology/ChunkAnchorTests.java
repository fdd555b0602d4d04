/*
 * Game tests for the chunk anchor block entity. They cover its crafting recipes, per-size energy
 * rates, chunk-region mapping and the forced-chunk tickets it holds through Forge's chunk manager.
 * They also cover saving and reloading, menu guards, world-border checks, power faults and
 * breaking the block. Most tests place an anchor with build, charge it with receivePower, and
 * drive ChunkAnchorEntity.tick by hand through tick so that energy can be counted exactly per
 * tick. They then compare the entity's region with the tickets that owned reads back from the
 * level's forced-chunk data. Each test calls clean before finishing, and two tests do so inside a
 * finally block so it still runs when an assertion throws.
 */
package ru.syrofen.technology;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Registers the static GameTest methods below under the mod namespace. Every test shares the
 * "chunk_anchor" batch, the empty template and a 100-tick timeout.
 */
@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class ChunkAnchorTests {
    private static final String EMPTY_STRUCTURE = "lectoriatechnology:lift_empty";
    /**
     * Position relative to the test structure, not world coordinates; build and helper.setBlock
     * translate it.
     */
    private static final BlockPos ROOT = new BlockPos(4, 1, 3);

    /**
     * Places the anchor at a structure-relative position. It then fetches the block entity at the
     * matching absolute position, because getLevel().getBlockEntity works in world coordinates,
     * and casts it to ChunkAnchorEntity.
     */
    private static ChunkAnchorEntity build(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, SyrofenTechnology.CHUNK_ANCHOR.get());
        return (ChunkAnchorEntity) helper.getLevel().getBlockEntity(helper.absolutePos(pos));
    }

    /**
     * Calls the anchor's static server tick directly, times in a row, instead of waiting for world
     * ticks. This lets assertions check exact energy totals after a known number of ticks. The
     * level is cast to ServerLevel, so the entity must already be placed in a server level.
     */
    private static void tick(ChunkAnchorEntity entity, int times) {
        for (int i = 0; i < times; i++) ChunkAnchorEntity.tick((net.minecraft.server.level.ServerLevel) entity.getLevel(),
                entity.getBlockPos(), entity.getBlockState(), entity);
    }

    /**
     * Returns the level's forced-chunk saved data stored under the "chunks" key, creating it if it
     * is absent. The tests read Forge's per-mod tickets from this object.
     */
    private static ForcedChunksSavedData tickets(GameTestHelper helper) {
        return helper.getLevel().getDataStorage()
                .computeIfAbsent(ForcedChunksSavedData.factory(), "chunks");
    }

    /**
     * Collects the chunk longs that the given anchor UUID holds as a ticking entity ticket for
     * this mod. It does this by writing Forge's forced-chunk data into a fresh tag and walking the
     * ForgeForced list, then each mod's ModForced list, then each chunk's owner arrays. Its input
     * is a ForcedChunksSavedData, so it works on the live level data and on copies rebuilt with
     * ForcedChunksSavedData.load alike.
     */
    private static Set<Long> owned(ForcedChunksSavedData data, UUID anchor) {
        CompoundTag saved = new CompoundTag();
        ForgeChunkManager.writeForgeForcedChunks(saved, data.getBlockForcedChunks(), data.getEntityForcedChunks());
        var result = new HashSet<Long>();
        for (Tag rawMod : saved.getList("ForgeForced", Tag.TAG_COMPOUND)) {
            CompoundTag mod = (CompoundTag) rawMod;
            // Tickets from other mods are skipped even if they name the same UUID.
            if (!mod.getString("Mod").equals("lectoriatechnology")) continue;
            for (Tag rawChunk : mod.getList("ModForced", Tag.TAG_COMPOUND)) {
                CompoundTag chunk = (CompoundTag) rawChunk;
                // Only the TickingEntities arrays are read, so a chunk counts as owned only when
                // forced with ticking enabled. Each int-array entry is decoded back into a UUID
                // and compared with the anchor.
                for (Tag rawOwner : chunk.getList("TickingEntities", Tag.TAG_INT_ARRAY))
                    if (anchor.equals(net.minecraft.nbt.NbtUtils.loadUUID(rawOwner)))
                        result.add(chunk.getLong("Chunk"));
            }
        }
        return result;
    }

    /**
     * Calls release on the anchor. Tests call it before succeeding, and the remote-dimension and
     * world-border tests call it in finally blocks so it also runs after a failed assertion.
     */
    private static void clean(ChunkAnchorEntity entity) {
        entity.release();
    }

    /**
     * Builds a one-item stack of a mod item looked up by name through ProductionRecipes.item.
     */
    private static ItemStack stack(String name) {
        return new ItemStack(ProductionRecipes.item(name));
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void bothCraftingRecipesLoadAndProduceRegisteredItems(GameTestHelper helper) {
        // Two 3x3 grids in row-major order, top row first. Index 0 is the input for the
        // chunk_anchor recipe and index 1 is the input for anchor_expansion, matching the ids
        // array by position.
        ItemStack[][] layouts = {
                {stack("tungsten_ingot"), stack("processor_chip"), stack("tungsten_ingot"),
                        stack("copper_wire"), stack("precision_housing"), stack("copper_wire"),
                        new ItemStack(Items.ENDER_PEARL), new ItemStack(Items.ENDER_PEARL), new ItemStack(Items.ENDER_PEARL)},
                {stack("processor_chip"), new ItemStack(Items.ENDER_PEARL), stack("processor_chip"),
                        stack("tungsten_ingot"), new ItemStack(Items.DIAMOND), stack("tungsten_ingot"),
                        stack("processor_chip"), new ItemStack(Items.ENDER_PEARL), stack("processor_chip")}};
        String[] ids = {"chunk_anchor", "anchor_expansion"};
        for (int i = 0; i < ids.length; i++) {
            var recipe = helper.getLevel().getRecipeManager()
                    .byKey(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", ids[i]));
            helper.assertTrue(recipe.isPresent(), "Recipe not loaded: " + ids[i]);
            var shaped = (net.minecraft.world.item.crafting.ShapedRecipe) recipe.get().value();
            // Wraps the nine stacks as a 3-wide, 3-tall crafting input, so each layout array must
            // hold exactly nine entries.
            var input = net.minecraft.world.item.crafting.CraftingInput.of(3, 3, java.util.List.of(layouts[i]));
            // Checks both that the shaped recipe accepts the grid and that assembling it yields
            // the item whose registered name equals the recipe id.
            helper.assertTrue(shaped.matches(input, helper.getLevel())
                    && shaped.assemble(input, helper.getLevel().registryAccess()).is(ProductionRecipes.item(ids[i])),
                    "Wrong crafting result: " + ids[i]);
        }
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void remoteDimensionTicksWithoutPlayersAndSurvivesResize(GameTestHelper helper) {
        // Uses the Nether at block 4096, 4096, far from the test structure. Passing here therefore
        // relies on the anchor's own tickets rather than nearby players keeping the chunk loaded.
        var nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        BlockPos remote = new BlockPos(4096, 100, 4096);
        // getChunk loads the target chunk first so that setBlockAndUpdate and getBlockEntity act
        // on a loaded chunk.
        nether.getChunk(remote);
        nether.setBlockAndUpdate(remote, SyrofenTechnology.CHUNK_ANCHOR.get().defaultBlockState());
        ChunkAnchorEntity entity = (ChunkAnchorEntity) nether.getBlockEntity(remote);
        entity.receivePower(80_000);
        // One manual tick activates the anchor and records the energy after it. Later ticks come
        // from the server itself, so a lower value at tick 20 proves the block ticked with no
        // player nearby.
        tick(entity, 1);
        int first = entity.storedEnergy();
        helper.runAtTickTime(20, () -> {
            helper.assertTrue(nether.getBlockEntity(remote) == entity && entity.storedEnergy() < first
                            && entity.ticketCount() == 1,
                    "Remote block did not tick without nearby players");
            // choose(1) switches to 3x3 and must report success with 9 tickets held at once. The
            // getBlockEntity identity check confirms the center chunk was not dropped and reloaded
            // with a new entity during the resize.
            helper.assertTrue(entity.choose(1) && entity.ticketCount() == 9 && nether.getBlockEntity(remote) == entity,
                    "Resize unloaded the owner chunk");
            int afterResize = entity.storedEnergy();
            helper.runAtTickTime(40, () -> {
                // The finally block releases tickets and clears the remote block even when the
                // assertion throws, so the far Nether chunk is not left holding the anchor or its
                // tickets.
                try {
                    helper.assertTrue(nether.getBlockEntity(remote) == entity && entity.storedEnergy() < afterResize
                                    && entity.ticketCount() == 9,
                            "Resized remote anchor stopped ticking");
                } finally {
                    clean(entity);
                    nether.setBlockAndUpdate(remote, Blocks.AIR.defaultBlockState());
                }
                helper.succeed();
            });
        });
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void exactRatesAndNegativeCoordinateRegions(GameTestHelper helper) {
        // Rates per tick for the three modes: 1 chunk costs 32 EU, 3x3 costs 256 and 5x5 costs
        // 1,024.
        helper.assertTrue(ChunkAnchorEntity.consumption(0) == 32 && ChunkAnchorEntity.consumption(1) == 256
                        && ChunkAnchorEntity.consumption(2) == 1_024,
                "Wrong EU rates");
        // Built directly, not placed in a level, since this part only checks region arithmetic.
        ChunkAnchorEntity entity = new ChunkAnchorEntity(new BlockPos(-1, 10, -17),
                SyrofenTechnology.CHUNK_ANCHOR.get().defaultBlockState());
        // Chunk coordinates round toward negative infinity. x = -1 maps to chunk -1 and z = -17
        // maps to chunk -2, where plain integer division would give 0 and -1.
        helper.assertTrue(entity.region().equals(Set.of(ChunkPos.asLong(-1, -2))),
                "Negative chunk mapping incorrect");
        // The expansion module must be in slot 0 before choose(2) can select 5x5.
        entity.setItem(0, new ItemStack(SyrofenTechnology.ANCHOR_EXPANSION.get()));
        entity.choose(2);
        // 5x5 around chunk (-1, -2) spans x -3 to 1 and z -4 to 0, so the two corner chunks
        // checked here are the extremes.
        helper.assertTrue(entity.region().size() == 25 && entity.region().contains(ChunkPos.asLong(-3, -4))
                        && entity.region().contains(ChunkPos.asLong(1, 0)),
                "5x5 coordinate bounds wrong");
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void reserveThresholdAndDepletionReleaseAllTickets(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        // 639 EU is one short of the 640 reserve the anchor needs to start, so a tick must leave
        // it idle, uncharged and holding no tickets.
        entity.receivePower(639);
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 0
                        && entity.storedEnergy() == 639
                        && owned(tickets(helper), entity.anchorId()).isEmpty(),
                "Insufficient reserve activated");

        // Reaching 640 lets it start. One tick charges the 1-chunk rate of 32, so 640 - 32 = 608
        // remains.
        entity.receivePower(1);
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 1 && entity.storedEnergy() == 608, "Start price wrong");
        // 19 more ticks at 32 each use exactly 608, leaving 0.
        tick(entity, 19);
        helper.assertTrue(entity.storedEnergy() == 0, "Energy accounting wrong");
        // The next tick finds nothing to pay with, so it must release every ticket and clear the
        // block's ACTIVE property.
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 0 && owned(tickets(helper), entity.anchorId()).isEmpty()
                        && !entity.getBlockState().getValue(ChunkAnchorBlock.ACTIVE),
                "Empty anchor kept chunks");
        clean(entity);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void resizingUsesRealTicketsAndExpansionRemovalDowngrades(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        // 2,000,000 EU is enough for every step here. Only ticks charge: 32, then 256, then 1,024,
        // then 256 again, which brings 2,000,000 down to 1,998,432 as the final assertion checks.
        entity.receivePower(2_000_000);
        tick(entity, 1);
        helper.assertTrue(owned(tickets(helper), entity.anchorId()).equals(entity.region()),
                "Missing 1 chunk ticket");
        // Without a module, choose(2) must fail and leave the mode at 0.
        helper.assertTrue(!entity.choose(2) && entity.mode() == 0, "5x5 without module allowed");
        // The resize takes effect at once. The ticket set already equals the 3x3 region before any
        // tick, including the center chunk it held before.
        entity.choose(1);
        helper.assertTrue(owned(tickets(helper), entity.anchorId()).equals(entity.region())
                        && entity.ticketCount() == 9,
                "Center lost on resize");
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 9 && owned(tickets(helper), entity.anchorId()).equals(entity.region()),
                "3x3 tickets incorrect");
        entity.setItem(0, new ItemStack(SyrofenTechnology.ANCHOR_EXPANSION.get()));
        entity.choose(2);
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 25 && owned(tickets(helper), entity.anchorId()).equals(entity.region()),
                "5x5 tickets incorrect: held=" + entity.ticketCount()
                        + ", stored=" + owned(tickets(helper), entity.anchorId()).size()
                        + ", mode=" + entity.mode() + ", status=" + entity.data.get(4)
                        + ", energy=" + entity.storedEnergy() + ", inBounds=" + entity.withinBorder());
        // Taking the module out of slot 0 drops the mode from 2 to 1 and trims the tickets to 9
        // straight away, with no tick in between.
        entity.removeItem(0, 1);
        helper.assertTrue(entity.mode() == 1 && owned(tickets(helper), entity.anchorId()).equals(entity.region())
                        && entity.ticketCount() == 9,
                "Removing module kept 5x5");
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 9 && entity.storedEnergy() == 1_998_432,
                "Resize accounting wrong");
        clean(entity);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void overlappingAnchorsDoNotRemoveEachOthersTickets(GameTestHelper helper) {
        // Both anchors sit three blocks apart in the same structure, and their 3x3 regions are
        // expected to overlap. Each anchor holds its own tickets under its own UUID.
        ChunkAnchorEntity a = build(helper, new BlockPos(2, 1, 3));
        ChunkAnchorEntity b = build(helper, new BlockPos(5, 1, 3));
        for (ChunkAnchorEntity entity : new ChunkAnchorEntity[]{a, b}) {
            entity.receivePower(50_000);
            entity.choose(1);
            tick(entity, 1);
        }
        // b's region is captured before a is switched off, so the later check shows b's tickets
        // are unchanged.
        Set<Long> expected = b.region();
        // Saving and reloading the forced-chunk data must keep both owners on every shared chunk.
        ForcedChunksSavedData saved = ForcedChunksSavedData.load(tickets(helper)
                .save(new CompoundTag(), helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        helper.assertTrue(owned(saved, a.anchorId()).equals(a.region())
                        && owned(saved, b.anchorId()).equals(b.region()),
                "Overlapping owners lost during serialization");
        // Turning a off must remove only the tickets under a's UUID, leaving b with all 9.
        a.toggle();
        helper.assertTrue(owned(tickets(helper), a.anchorId()).isEmpty()
                        && owned(tickets(helper), b.anchorId()).equals(expected)
                        && b.ticketCount() == 9,
                "One anchor disabled another");
        clean(a);
        clean(b);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void savedTicketsValidateAndResumeWithoutDuplicateCharge(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        entity.receivePower(80_000);
        entity.choose(1);
        // One tick in 3x3 mode charges 256, and that value is recorded as energy.
        tick(entity, 1);
        int energy = entity.storedEnergy();
        // Snapshots three things: the anchor's own state, the anchor registry that maps anchor
        // UUIDs to block positions, and the forced-chunk tickets. The registry copy must reload
        // and still find this anchor at its position.
        CompoundTag anchorState = entity.saveWithoutMetadata(helper.getLevel().registryAccess());
        CompoundTag registryState = ChunkAnchorRegistry.get(helper.getLevel())
                .save(new CompoundTag(), helper.getLevel().registryAccess());
        helper.assertTrue(ChunkAnchorRegistry.load(registryState, helper.getLevel().registryAccess())
                        .find(entity.anchorId()).equals(entity.getBlockPos()),
                "Registry reload failed");
        CompoundTag ticketState = tickets(helper).save(new CompoundTag(), helper.getLevel().registryAccess());

        // Reloading the anchor and then reinstating the saved tickets imitates a world reload. The
        // anchor must take back its 9 tickets without charging again, so stored energy stays equal
        // to the recorded value.
        entity.loadWithComponents(anchorState, helper.getLevel().registryAccess());
        ForcedChunksSavedData savedTickets = ForcedChunksSavedData.load(ticketState, helper.getLevel().registryAccess());
        ForgeChunkManager.reinstatePersistentChunks(helper.getLevel(), savedTickets);
        helper.assertTrue(entity.ticketCount() == 9
                        && owned(savedTickets, entity.anchorId()).equals(entity.region())
                        && entity.storedEnergy() == energy,
                "Saved tickets not adopted: held=" + entity.ticketCount()
                        + ", stored=" + owned(savedTickets, entity.anchorId()).size()
                        + ", canStart=" + entity.canStart()
                        + ", energy=" + entity.storedEnergy()
                        + ", expected=" + energy);
        // The first tick after resuming charges only the normal 256 for 3x3, so the start cost is
        // not taken a second time.
        tick(entity, 1);
        helper.assertTrue(entity.storedEnergy() == energy - 256 && entity.ticketCount() == 9,
                "Resume charged twice");
        clean(entity);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void validationRejectsOrphansDisabledAndUnexpectedChunks(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        entity.receivePower(80_000);
        entity.choose(1);
        tick(entity, 1);
        ChunkPos center = new ChunkPos(entity.getBlockPos());
        // A chunk two steps diagonally from the center lies outside the 3x3 region but is forced
        // under the anchor's own UUID.
        long unexpected = ChunkPos.asLong(center.x + 2, center.z + 2);
        ChunkAnchorTickets.force(helper.getLevel(), entity, unexpected, true);
        // A random UUID that no anchor was registered with, holding a ticket for this mod in
        // another chunk.
        UUID orphan = UUID.randomUUID();
        ChunkPos orphanChunk = new ChunkPos(helper.absolutePos(new BlockPos(7, 1, 7)));
        ForgeChunkManager.forceChunk(helper.getLevel(), "lectoriatechnology", orphan,
                orphanChunk.x, orphanChunk.z, true, true);
        // The tickets are round-tripped through save and load, then reinstated. The assertions
        // expect that, in result, the orphan's chunk is gone, the out-of-region chunk is gone and
        // the anchor's 9 region chunks remain.
        ForcedChunksSavedData result = ForcedChunksSavedData.load(tickets(helper)
                .save(new CompoundTag(), helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        ForgeChunkManager.reinstatePersistentChunks(helper.getLevel(), result);
        helper.assertTrue(owned(result, orphan).isEmpty()
                        && !owned(result, entity.anchorId()).contains(unexpected)
                        && owned(result, entity.anchorId()).size() == 9,
                "Stale ticket accepted: orphan=" + owned(result, orphan).size()
                        + ", owner=" + owned(result, entity.anchorId()).size()
                        + ", extra=" + owned(result, entity.anchorId()).contains(unexpected)
                        + ", canStart=" + entity.canStart());

        // After toggling the anchor off, a center ticket is forced back under its UUID. A reload
        // must then discard it, because a disabled anchor may not keep any chunk.
        entity.toggle();
        ChunkAnchorTickets.force(helper.getLevel(), entity, center.toLong(), true);
        result = ForcedChunksSavedData.load(tickets(helper).save(new CompoundTag(),
                helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        ForgeChunkManager.reinstatePersistentChunks(helper.getLevel(), result);
        helper.assertTrue(owned(result, entity.anchorId()).isEmpty(), "Disabled anchor restored");
        clean(entity);
        // Un-forces the orphan's ticket by hand, because clean only acts on the anchor.
        ForgeChunkManager.forceChunk(helper.getLevel(), "lectoriatechnology", orphan,
                orphanChunk.x, orphanChunk.z, false, true);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void breakingReleasesTicketsAndDropsModuleOnce(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        entity.receivePower(80_000);
        entity.choose(1);
        entity.setItem(0, new ItemStack(SyrofenTechnology.ANCHOR_EXPANSION.get()));
        tick(entity, 1);
        BlockPos absolute = entity.getBlockPos();
        UUID owner = entity.anchorId();
        // destroyBlock with drops enabled. The tickets must be gone at once, and the drops within
        // two blocks must contain exactly one anchor item and exactly one module.
        helper.getLevel().destroyBlock(absolute, true);

        helper.assertTrue(owned(tickets(helper), owner).isEmpty(), "Broken anchor retained tickets");
        java.util.List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(absolute).inflate(2.0D));
        helper.assertTrue(drops.stream().filter(item -> item.getItem().is(SyrofenTechnology.CHUNK_ANCHOR_ITEM.get()))
                        .mapToInt(item -> item.getItem().getCount()).sum() == 1,
                "Anchor drop missing/duplicated");
        helper.assertTrue(drops.stream().filter(item -> item.getItem().is(SyrofenTechnology.ANCHOR_EXPANSION.get()))
                        .mapToInt(item -> item.getItem().getCount()).sum() == 1,
                "Module drop missing/duplicated");
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void hvChargingAndMvFaultStopAnActiveAnchor(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        // Builds a line running south from the anchor: first a silver cable, then an energy
        // storage facing north toward the cable.
        BlockPos cable = entity.getBlockPos().south();
        BlockPos storageSource = cable.south();
        helper.getLevel().setBlockAndUpdate(cable, SyrofenTechnology.SILVER_CABLE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(storageSource,
                SyrofenTechnology.ENERGY_STORAGE.get()
                        .defaultBlockState().setValue(StorageBlock.FACING, Direction.NORTH));
        StorageEntity storage = (StorageEntity) helper.getLevel().getBlockEntity(storageSource);
        storage.setItem(0, new ItemStack(SyrofenTechnology.ENERGY_CELL.get()));
        storage.receivePower(5_000);
        // Advances the overworld game time by one before each EnergyNetwork.send, so each send
        // runs at a new game time.
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1);
        EnergyNetwork.send(helper.getLevel(), storage);

        // More than 640 EU must arrive, which is above the start reserve, so the next tick can
        // activate the anchor.
        helper.assertTrue(entity.storedEnergy() > 640, "HV did not charge");
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 1, "Charged anchor not active");
        int beforeFault = entity.storedEnergy();
        // Replaces the source with a battery block holding a large battery. The next send must put
        // the anchor in status 3 (data index 4). That tick must drop all tickets and charge
        // nothing, leaving energy at the value before the fault.
        helper.getLevel().setBlockAndUpdate(storageSource,
                SyrofenTechnology.BATTERY_BLOCK.get()
                        .defaultBlockState().setValue(StorageBlock.FACING, Direction.NORTH));
        storage = (StorageEntity) helper.getLevel().getBlockEntity(storageSource);
        storage.setItem(0, new ItemStack(SyrofenTechnology.LARGE_BATTERY.get()));
        storage.receivePower(5_000);
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(helper.getLevel().getGameTime() + 1);
        EnergyNetwork.send(helper.getLevel(), storage);
        tick(entity, 1);
        helper.assertTrue(entity.storedEnergy() == beforeFault && entity.ticketCount() == 0 && entity.data.get(4) == 3,
                "MV fault consumed energy or kept tickets");
        clean(entity);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void menuGuardsUpgradeSlotAndRemoteActions(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(entity.getBlockPos()));
        var menu = new ChunkAnchorMenu(1, player.getInventory(), entity);

        // Before a module is present, button 3 is refused. So are the unknown id 999 and a diamond
        // in the upgrade slot.
        helper.assertTrue(!menu.clickMenuButton(player, 999) && !menu.clickMenuButton(player, 3)
                        && !menu.slots.getFirst().mayPlace(new ItemStack(Items.DIAMOND)),
                "Invalid menu action accepted");
        // Inserting a stack of 64 keeps only one module in slot 0. After that, button 3 is
        // accepted.
        entity.setItem(0, new ItemStack(SyrofenTechnology.ANCHOR_EXPANSION.get(), 64));
        helper.assertTrue(entity.getItem(0).getCount() == 1 && menu.clickMenuButton(player, 3),
                "Module slot/radius failed");

        // Moving the player 50 blocks away must make stillValid false and make the menu refuse
        // button 0.
        player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(entity.getBlockPos()).add(50, 0, 0));
        helper.assertTrue(!menu.clickMenuButton(player, 0) && !menu.stillValid(player),
                "Remote menu exploit");
        clean(entity);
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void worldBorderPreventsPartiallyLoadedArea(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        entity.receivePower(50_000);
        entity.choose(1);
        var border = helper.getLevel().getWorldBorder();
        double centerX = border.getCenterX();
        double centerZ = border.getCenterZ();
        double size = border.getSize();
        ChunkPos chunk = new ChunkPos(entity.getBlockPos());
        try {
            // Centers the border on the anchor's chunk with size 20, which gives 10 blocks either
            // side of the chunk center. A chunk reaches only 8 blocks either side, so the center
            // chunk fits inside but its neighbours cross the border.
            border.setCenter(chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8);
            border.setSize(20);
            tick(entity, 1);
            // The 3x3 area therefore must not start, and it must report status 4 (data index 4)
            // instead.
            helper.assertTrue(entity.ticketCount() == 0 && entity.data.get(4) == 4,
                    "Border-crossing area loaded");
            // Dropping back to 1-chunk mode keeps the area in bounds, so the same tick now takes
            // its single ticket.
            entity.choose(0);
            tick(entity, 1);
            helper.assertTrue(entity.ticketCount() == 1, "In-bounds local chunk rejected");
        } finally {
            // The finally block releases tickets and restores the saved center and size, so the
            // border change does not carry into other tests.
            clean(entity);
            border.setCenter(centerX, centerZ);
            border.setSize(size);
        }
        helper.succeed();
    }

    @GameTest(batch = "chunk_anchor", template = EMPTY_STRUCTURE, timeoutTicks = 100)
    public static void reloadClampsCorruptDataAndPreservesDisabledUpgrade(GameTestHelper helper) {
        ChunkAnchorEntity entity = build(helper, ROOT);
        entity.setItem(0, new ItemStack(SyrofenTechnology.ANCHOR_EXPANSION.get()));
        entity.choose(2);
        entity.receivePower(50_000);
        // The anchor is toggled off before saving, so the reload must keep both the 5x5 mode and
        // the disabled state, which shows as 0 at data index 6.
        entity.toggle();
        CompoundTag saved = entity.saveWithoutMetadata(helper.getLevel().registryAccess());
        entity.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(entity.mode() == 2
                        && entity.expanded()
                        && entity.storedEnergy() == 50_000
                        && entity.data.get(6) == 0,
                "Saved state lost");

        // Corrupts the save on purpose. Energy is raised to Integer.MAX_VALUE and must clamp to
        // 2,000,000. Mode 999 must clamp to 1, the highest mode allowed once the Upgrade entry is
        // removed.
        saved.putInt("Energy", Integer.MAX_VALUE);
        saved.putInt("Mode", 999);
        saved.remove("Upgrade");
        entity.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(entity.storedEnergy() == 2_000_000
                        && entity.mode() == 1
                        && !entity.expanded(),
                "Corrupt state not clamped");
        // Even with energy available, the reloaded anchor stays disabled, so a tick takes no
        // tickets.
        tick(entity, 1);
        helper.assertTrue(entity.ticketCount() == 0, "Disabled loaded anchor activated");
        clean(entity);
        helper.succeed();
    }
}

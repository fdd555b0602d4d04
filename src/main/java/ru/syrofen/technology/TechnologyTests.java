/*
 * Game tests that drive the mod's machine block entities tick by tick and check their slots, data
 * values, saved NBT and ACTIVE block state. Most tests place a block, seed its entity by loading a
 * CompoundTag with Energy, Water and Input keys through loadWithComponents, then call
 * MachineEntity.tick directly instead of waiting for server ticks. The powered tests share the
 * GENERATOR and CONSUMER positions: prepare lays a generator, three cables and a crusher or
 * furnace, and cycle raises the overworld game time before ticking the generator and then the
 * consumer. Other tests cover MachineMenu slot transfers, client-side value decoding, the crusher
 * animation clock and ore worldgen registry entries.
 */
package ru.syrofen.technology;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class TechnologyTests {
    /**
     * Generator at x=1 and consumer at x=5 on one row, so the cables prepare places at x=2, 3 and
     * 4 join them end to end.
     */
    private static final BlockPos GENERATOR = new BlockPos(1, 1, 1);
    private static final BlockPos CONSUMER = new BlockPos(5, 1, 1);

    /**
     * For every metal, runs the washer, then the centrifuge, then for nickel-dust results the
     * furnace, all at one position, and checks that blocked or incomplete work spends nothing.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void sedimentProcessing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess registries = level.registryAccess();
        // pos is relative to the test structure; absolute is the world position that
        // getBlockEntity and the direct tick calls need.
        BlockPos pos = new BlockPos(1, 2, 1), absolute = helper.absolutePos(pos);
        // Each metal swaps the block at pos back to a washer, so the entity is looked up again
        // every pass.
        for (var metal : SyrofenTechnology.METALS.values()) {
            helper.setBlock(pos, SyrofenTechnology.WASHER.get());
            MachineEntity machine = (MachineEntity) level.getBlockEntity(absolute);
            CompoundTag tag = new CompoundTag();
            // Per the assertion below, data index 0 reads energy, index 2 progress and index 6
            // water.
            tag.putInt("Energy", 16000);
            tag.putInt("Water", 1000);
            tag.put("Input", new ItemStack(metal.crushed().get()).save(registries));
            machine.loadWithComponents(tag, registries);
            // A full stack of 64 sediment in slot 3 leaves no room for the washer's byproduct.
            machine.setItem(3, new ItemStack(metal.sediment().get(), 64));
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            // With the byproduct blocked, one tick must leave energy at 16000, progress at 0 and
            // water at 1000.
            helper.assertTrue(
                    machine.data.get(0) == 16000 && machine.data.get(2) == 0 && machine.data.get(6) == 1000,
                    "Blocked sediment output consumed resources"
            );
            machine.setItem(3, ItemStack.EMPTY);
            // The assertion expects one wash to finish within 300 ticks, leaving the washed item
            // in slot 1 and exactly one sediment in slot 3.
            for (int i = 0; i < 300; i++) MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            helper.assertTrue(
                    machine.getItem(1).is(metal.washed().get())
                            && machine.getItem(3).is(metal.sediment().get())
                            && machine.getItem(3).getCount() == 1,
                    "Washing byproduct incorrect"
            );
            // Round trip through saveWithoutMetadata and loadWithComponents to check slot 3 is
            // written to and read back from NBT.
            CompoundTag save = machine.saveWithoutMetadata(registries);
            machine.loadWithComponents(save, registries);
            helper.assertTrue(machine.getItem(3).is(metal.sediment().get()), "Sediment not persisted");
            helper.setBlock(pos, SyrofenTechnology.CENTRIFUGE.get());
            // The block was replaced, so the previous entity reference no longer points at the
            // centrifuge and must be fetched again.
            machine = (MachineEntity) level.getBlockEntity(absolute);
            tag = new CompoundTag();
            tag.putInt("Energy", 64000);
            // Three sediment with 64000 energy: the assertion expects no energy or progress spent
            // and data index 5 to read 9.
            tag.put("Input", new ItemStack(metal.sediment().get(), 3).save(registries));
            machine.loadWithComponents(tag, registries);
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            helper.assertTrue(machine.data.get(0) == 64000 && machine.data.get(2) == 0 && machine.data.get(5) == 9,
                    "Incomplete batch consumed energy");
            // Four sediment make a full batch, but slot 3 holds 63 stone dust; the batch later
            // yields 2 in slot 3, and 63 + 2 exceeds 64, so nothing may be spent.
            machine.setItem(0, new ItemStack(metal.sediment().get(), 4));
            machine.setItem(3, new ItemStack(SyrofenTechnology.STONE_DUST.get(), 63));
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            helper.assertTrue(machine.data.get(0) == 64000, "Overflowing secondary stack consumed energy");
            machine.setItem(3, ItemStack.EMPTY);
            // After slot 3 is cleared, 200 ticks run; ACTIVE must be true and, as the following
            // checks show, the batch is still unfinished at progress 200.
            for (int i = 0; i < 200; i++) MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            helper.assertTrue(machine.getBlockState().getValue(MachineBlock.ACTIVE), "Centrifuge rotor inactive during processing");
            // Two copies of the mid-batch save: one with energy zeroed to test pausing, one left
            // intact to resume from.
            save = machine.saveWithoutMetadata(registries);
            CompoundTag poweredSave = save.copy();
            CompoundTag empty = save.copy();
            empty.putInt("Energy", 0);
            machine.loadWithComponents(empty, registries);
            // Without energy, progress must hold at 200 and ACTIVE must turn false.
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            helper.assertTrue(
                    machine.data.get(2) == 200 && !machine.getBlockState().getValue(MachineBlock.ACTIVE),
                    "Centrifuge did not pause without energy"
            );
            // Reloading the powered copy undoes the pause tick; 199 ticks leave slot 1 empty and
            // the 200th finishes, so a batch takes 400 ticks.
            machine.loadWithComponents(poweredSave, registries);
            for (int i = 0; i < 199; i++) MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            helper.assertTrue(machine.getItem(1).isEmpty(), "Centrifuge finished early");
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
            // The expected primary item comes from centrifugeResult, so the check follows whatever
            // that mapping returns for each sediment.
            ItemStack primary = SyrofenTechnology.centrifugeResult(new ItemStack(metal.sediment().get()));
            // One batch gives one primary item and two in slot 3 and uses all four sediment in
            // slot 0.
            helper.assertTrue(
                    ItemStack.isSameItemSameComponents(machine.getItem(1), primary)
                            && machine.getItem(1).getCount() == 1
                            && machine.getItem(3).getCount() == 2
                            && machine.getItem(0).isEmpty(),
                    "Centrifuge output or batch cost incorrect"
            );
            // 12,800 left of 64,000 means the 400-tick batch cost 51,200 energy.
            helper.assertTrue(
                    machine.data.get(0) == 12_800,
                    "Centrifuge energy cost incorrect"
            );
            // Only metals whose centrifuge result is nickel dust reach the furnace check, which
            // expects an ingot within 100 ticks on 16000 energy.
            if (primary.is(SyrofenTechnology.NICKEL_DUST.get())) {
                helper.setBlock(pos, SyrofenTechnology.FURNACE.get());
                machine = (MachineEntity) level.getBlockEntity(absolute);
                tag = new CompoundTag();
                tag.putInt("Energy", 16000);
                tag.put("Input", primary.save(registries));
                machine.loadWithComponents(tag, registries);
                for (int i = 0; i < 100; i++) MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
                helper.assertTrue(machine.getItem(1).is(SyrofenTechnology.NICKEL_INGOT.get()),
                        "Nickel dust did not smelt into ingot");
            }
        }
        helper.succeed();
    }

    /**
     * Checks MachineMenu for a centrifuge: shift-moving the secondary output out, shift-moving
     * sediment in, and decoding energy in the buffer-built menu.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void centrifugeMenu(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = new BlockPos(1, 2, 1), absolute = helper.absolutePos(pos);
        helper.setBlock(pos, SyrofenTechnology.CENTRIFUGE.get());
        MachineEntity entity = (MachineEntity) level.getBlockEntity(absolute);
        // A standalone ServerPlayer with a random UUID supplies the inventory the menu is built
        // on, and it is placed at the block centre.
        ServerPlayer player = new ServerPlayer(
                level.getServer(), level, new GameProfile(UUID.randomUUID(), "CentrifugeTest"),
                ClientInformation.createDefault()
        );
        player.setPos(absolute.getX() + .5D, absolute.getY() + .5D, absolute.getZ() + .5D);
        MachineMenu menu = new MachineMenu(1, player.getInventory(), entity);
        // Menu slot 3 is entity slot 3; quick-moving it must move both stone dust to the player,
        // and the slot must refuse dirt.
        entity.setItem(3, new ItemStack(SyrofenTechnology.STONE_DUST.get(), 2));
        menu.quickMoveStack(player, 3);
        helper.assertTrue(
                entity.getItem(3).isEmpty()
                        && player.getInventory().countItem(SyrofenTechnology.STONE_DUST.get()) == 2
                        && !menu.slots.get(3).mayPlace(new ItemStack(Items.DIRT)),
                "Secondary output menu transfer failed"
        );
        // Inventory slot 9 is the first main slot after the hotbar; the test expects menu index 4
        // to reach it and move the four tin sediment into entity slot 0.
        player.getInventory().setItem(9, new ItemStack(SyrofenTechnology.METALS.get("tin").sediment().get(), 4));
        menu.quickMoveStack(player, 4);
        helper.assertTrue(
                entity.getItem(0).getCount() == 4 && player.getInventory().getItem(9).isEmpty(),
                "Shift input transfer failed"
        );
        // The buffer holds the block position then the MachineKind ordinal, the layout passed to
        // the buffer-reading MachineMenu constructor.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeBlockPos(absolute);
        buf.writeByte(MachineKind.CENTRIFUGE.ordinal());
        MachineMenu client = new MachineMenu(2, player.getInventory(), buf);
        // 64000 as received through a signed short
        client.setData(0, -1536);
        // 64000 - 65536 = -1536, so value(0) must read the raw short as an unsigned 16-bit number
        // to get 64000 back.
        helper.assertTrue(client.value(0) == 64_000,
                "Large energy value corrupted by signed network short");
        // The Unpooled buffer is released once the client menu has been built from it.
        buf.release();
        helper.succeed();
    }

    /**
     * For each listed machine, ACTIVE must be true while working, false after toggle, and false
     * once energy and water are gone.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void allMachineAnimationStates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = new BlockPos(1, 2, 1), absolute = helper.absolutePos(pos);
        // Any metal serves; the first in METALS supplies the raw and crushed inputs.
        var metal = SyrofenTechnology.METALS.values().iterator().next();
        List<MachineBlock> all = List.of(
                SyrofenTechnology.GENERATOR.get(), SyrofenTechnology.FURNACE.get(),
                SyrofenTechnology.CRUSHER.get(), SyrofenTechnology.WASHER.get(),
                SyrofenTechnology.PUMP.get()
        );
        for (MachineBlock block : all) {
            helper.setBlock(pos, block);
            // Only the pump gets a water source below it; the other machines get air there.
            helper.setBlock(pos.below(), block == SyrofenTechnology.PUMP.get()
                    ? Blocks.WATER : Blocks.AIR);
            MachineEntity entity = (MachineEntity) level.getBlockEntity(absolute);
            CompoundTag data = new CompoundTag();
            data.putInt("Energy", 12_000);
            data.putInt("Water", 1_000);
            // Coal for the generator, raw iron for the furnace, raw metal for the crusher, crushed
            // metal for the washer and nothing for the pump.
            ItemStack input = block == SyrofenTechnology.GENERATOR.get() ? new ItemStack(Items.COAL)
                    : block == SyrofenTechnology.FURNACE.get() ? new ItemStack(Items.RAW_IRON)
                    : block == SyrofenTechnology.CRUSHER.get() ? new ItemStack(metal.raw().get())
                    : block == SyrofenTechnology.WASHER.get() ? new ItemStack(metal.crushed().get())
                    : ItemStack.EMPTY;
            // Input is written only when present, so the pump's tag has no Input key.
            if (!input.isEmpty()) {
                data.put("Input", input.save(level.registryAccess()));
            }
            entity.loadWithComponents(data, level.registryAccess());
            MachineEntity.tick(level, absolute, entity.getBlockState(), entity);
            helper.assertTrue(entity.getBlockState().getValue(MachineBlock.ACTIVE),
                    "Working animation inactive: " + entity.kind());
            // toggle turns the machine off; the next tick must clear ACTIVE although energy and
            // water are still loaded.
            entity.toggle();
            MachineEntity.tick(level, absolute, entity.getBlockState(), entity);
            helper.assertTrue(!entity.getBlockState().getValue(MachineBlock.ACTIVE),
                    "Disabled animation active: " + entity.kind());
            // Energy and water drop to zero, and the generator also loses its coal so it has no
            // fuel either.
            data.putInt("Energy", 0);
            data.putInt("Water", 0);
            if (block == SyrofenTechnology.GENERATOR.get()) data.remove("Input");
            entity.loadWithComponents(data, level.registryAccess());
            MachineEntity.tick(level, absolute, entity.getBlockState(), entity);
            helper.assertTrue(!entity.getBlockState().getValue(MachineBlock.ACTIVE),
                    "Unpowered animation active: " + entity.kind());
        }
        helper.succeed();
    }

    /**
     * Checks CrusherAnimationClock against exact phase and speed values, including that the ramp
     * gives the same phase in one step or many.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void animationClock(GameTestHelper helper) {
        var clock = new CrusherAnimationClock();
        // From rest, 20 units of ramp-up advance the phase by 10, an average speed of 0.5, and end
        // at speed 1.
        helper.assertTrue(clock.advance(20, true) == 10 && clock.speed() == 1, "Acceleration timing incorrect");
        // At full speed 40 more units add 40, giving 50.
        helper.assertTrue(clock.advance(40, true) == 50, "Working speed incorrect");
        // Slowing over 20 units adds 10 more, reaching 60 with speed back at 0.
        helper.assertTrue(clock.advance(20, false) == 60 && clock.speed() == 0, "Deceleration incorrect");
        // Once stopped, further advances leave the phase at 60.
        helper.assertTrue(clock.advance(20, false) == 60, "Stopped rollers still move");
        clock.resetPhase();
        // Twenty steps of 1 must reach the same phase 10 as one step of 20; the zero-length
        // advance only reads the phase, within a 1e-6 tolerance.
        for (int i = 0; i < 20; i++) clock.advance(1, true);
        helper.assertTrue(
                Math.abs(clock.advance(0, true) - 10D) < 1.0E-6D,
                "Ramp depends on frame rate"
        );
        helper.succeed();
    }

    /**
     * Lays the generator, cables at x=2 to 4 and a crusher or furnace, gives the generator one
     * coal and the consumer the input, and returns the consumer entity.
     */
    private static MachineEntity prepare(GameTestHelper helper, boolean crusher, ItemStack input) {
        helper.setBlock(GENERATOR, SyrofenTechnology.GENERATOR.get());
        helper.setBlock(CONSUMER, crusher ? SyrofenTechnology.CRUSHER.get() : SyrofenTechnology.FURNACE.get());
        for (int x = 2; x <= 4; x++) helper.setBlock(new BlockPos(x, 1, 1), SyrofenTechnology.CABLE.get());
        RegistryAccess registries = helper.getLevel().registryAccess();
        MachineEntity gen = (MachineEntity) helper.getLevel().getBlockEntity(helper.absolutePos(GENERATOR));
        MachineEntity machine = (MachineEntity) helper.getLevel().getBlockEntity(helper.absolutePos(CONSUMER));
        CompoundTag fuel = new CompoundTag();
        fuel.put("Input", new ItemStack(Items.COAL).save(registries));
        // Neither tag sets Energy, so the consumer has to get its power through the cables from
        // the generator's coal.
        gen.loadWithComponents(fuel, registries);
        CompoundTag tag = new CompoundTag();
        tag.put("Input", input.save(registries));
        machine.loadWithComponents(tag, registries);
        return machine;
    }

    /**
     * Each pass raises the overworld game time by one, so code that reads level.getGameTime sees
     * time move although the server is not ticking, then ticks the generator before the consumer.
     */
    private static void cycle(GameTestHelper helper, int ticks) {
        ServerLevel level = helper.getLevel();
        for (int i = 0; i < ticks; i++) {
            level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
            for (BlockPos relative : new BlockPos[]{GENERATOR, CONSUMER}) {
                BlockPos abs = helper.absolutePos(relative);
                MachineEntity entity = (MachineEntity) level.getBlockEntity(abs);
                // The block state is read from the level each time, since earlier ticks can change
                // its ACTIVE property.
                MachineEntity.tick(level, abs, level.getBlockState(abs), entity);
            }
        }
    }

    /**
     * For each metal's raw, ore and deepOre input, a crush takes 200 ticks, can be paused by
     * toggle, and gives 2 crushed from raw and 6 from either ore.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void crushingYields(GameTestHelper helper) {
        for (var metal : SyrofenTechnology.METALS.values()) {
            ItemStack[] inputs = {new ItemStack(metal.raw().get()), new ItemStack(metal.ore().get()), new ItemStack(metal.deepOre().get())};
            for (int i = 0; i < inputs.length; i++) {
                MachineEntity machine = prepare(helper, true, inputs[i]);
                // 199 ticks leave the job one short of 200: still active, with no Output yet.
                cycle(helper, 199);
                helper.assertTrue(machine.getBlockState().getValue(MachineBlock.ACTIVE),
                        "Working crusher animation is inactive");
                // Off for one cycle, progress must freeze at 199 and ACTIVE clear; the machine is
                // turned back on before the last tick.
                machine.toggle();
                cycle(helper, 1);
                helper.assertTrue(!machine.getBlockState().getValue(MachineBlock.ACTIVE) && machine.data.get(2) == 199,
                        "Paused crusher still animates or processes");
                machine.toggle();
                // The Output key only appears in the saved tag once the job completes.
                helper.assertTrue(!machine.saveWithoutMetadata(helper.getLevel().registryAccess()).contains("Output"), "Crusher finished before 200 ticks");
                // The 200th working tick finishes: Output holds the yield and the Input key is
                // gone.
                cycle(helper, 1);
                var tag = machine.saveWithoutMetadata(helper.getLevel().registryAccess());
                ItemStack out = ItemStack.parseOptional(helper.getLevel().registryAccess(), tag.getCompound("Output"));
                helper.assertTrue(out.is(metal.crushed().get()) && out.getCount() == (i == 0 ? 2 : 6), "Wrong raw/ore crushing yield");
                helper.assertTrue(!tag.contains("Input"), "Crusher did not consume input");
                // One more tick with no input must clear ACTIVE.
                cycle(helper, 1);
                helper.assertTrue(!machine.getBlockState().getValue(MachineBlock.ACTIVE),
                        "Empty crusher still animates");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void smeltingAndPersistence(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        for (var metal : SyrofenTechnology.METALS.values()) {
            MachineEntity machine = prepare(helper, false, new ItemStack(metal.crushed().get()));
            // 40 powered ticks bring the furnace to progress 40.
            cycle(helper, 40);
            // Removing the middle cable at x=3 cuts the generator off, and the energy is zeroed
            // too, so the next 10 ticks run without power.
            helper.setBlock(new BlockPos(3, 1, 1), Blocks.AIR);
            var nbt = machine.saveWithoutMetadata(registries);
            nbt.putInt("Energy", 0);
            machine.loadWithComponents(nbt, registries);
            cycle(helper, 10);
            helper.assertTrue(machine.saveWithoutMetadata(registries).getInt("Progress") == 40, "Progress changed with no energy");
            // A save and load round trip checks that Progress survives NBT before power returns.
            nbt = machine.saveWithoutMetadata(registries);
            machine.loadWithComponents(nbt, registries);
            // With the cable back, 60 more ticks bring progress to 100, where exactly one ingot is
            // expected.
            helper.setBlock(new BlockPos(3, 1, 1), SyrofenTechnology.CABLE.get());
            cycle(helper, 60);
            var tag = machine.saveWithoutMetadata(registries);
            ItemStack out = ItemStack.parseOptional(registries, tag.getCompound("Output"));
            helper.assertTrue(out.is(metal.ingot().get()) && out.getCount() == 1, "Furnace recipe or saved progress failed");
        }
        helper.succeed();
    }

    /**
     * Covers washer water use, bucket input, menu checks, pump extraction and bucket filling, then
     * pipe transfer from pump to washer.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void fluidAndMenu(GameTestHelper helper) {
        BlockPos pos = new BlockPos(1, 2, 1);
        helper.setBlock(pos, SyrofenTechnology.WASHER.get());
        ServerLevel level = helper.getLevel();
        BlockPos absolute = helper.absolutePos(pos);
        MachineEntity machine = (MachineEntity) level.getBlockEntity(absolute);
        var metal = SyrofenTechnology.METALS.values().iterator().next();
        CompoundTag tag = new CompoundTag();
        tag.putInt("Energy", 16_000);
        // 999 water, one short of 1000: the washer must neither progress nor spend energy.
        tag.putInt("Water", 999);
        tag.put("Input", new ItemStack(metal.crushed().get()).save(level.registryAccess()));
        machine.loadWithComponents(tag, level.registryAccess());
        MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
        helper.assertTrue(machine.data.get(2) == 0 && machine.data.get(0) == 16_000, "Dry washer consumed energy");

        // The water bucket adds 1000 for 1999, one wash spends 1000, leaving 999 and an empty
        // bucket in slot 2.
        machine.setItem(2, new ItemStack(Items.WATER_BUCKET));
        for (int i = 0; i < 300; i++) MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
        helper.assertTrue(machine.getItem(1).is(metal.washed().get())
                && machine.data.get(6) == 999 && machine.getItem(2).is(Items.BUCKET),
                "Water or washing output incorrect");

        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "MenuTest"), ClientInformation.createDefault());
        player.setPos(absolute.getX() + .5D, absolute.getY() + .5D, absolute.getZ() + .5D);
        MachineMenu menu = new MachineMenu(1, player.getInventory(), machine);
        // The player stands at the block centre for stillValid; menu slot 1 must refuse dirt.
        helper.assertTrue(menu.stillValid(player) && !menu.slots.get(1).mayPlace(new ItemStack(Items.DIRT)), "Menu slot validation failed");
        // Button 0 toggles the machine, after which data index 7 reads 0.
        helper.assertTrue(menu.clickMenuButton(player, 0) && machine.data.get(7) == 0, "Toggle failed");
        menu.quickMoveStack(player, 1);
        helper.assertTrue(machine.getItem(1).isEmpty() && player.getInventory().countItem(metal.washed().get()) == 1, "Output shift-click failed");
        player.getInventory().clearContent();

        // The pump replaces the washer at the same spot, with a water source placed beneath it.
        helper.setBlock(pos, SyrofenTechnology.PUMP.get());
        helper.setBlock(pos.below(), Blocks.WATER);
        machine = (MachineEntity) level.getBlockEntity(absolute);
        tag = new CompoundTag();
        tag.putInt("Energy", 16_000);
        machine.loadWithComponents(tag, level.registryAccess());
        // Over 200 ticks, with game time raised each tick, the pump must reach 1000 water and
        // leave air where the source was.
        for (int i = 0; i < 200; i++) {
            level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
        }
        helper.assertTrue(machine.data.get(6) == 1000 && level.getBlockState(absolute.below()).isAir(),
                "Pump extraction failed");
        // One tick fills the empty bucket from slot 0 into slot 1 and takes all 1000 water.
        machine.setItem(0, new ItemStack(Items.BUCKET));
        MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
        helper.assertTrue(machine.getItem(1).is(Items.WATER_BUCKET) && machine.data.get(6) == 0,
                "Bucket filling failed");

        // A washer at x=5 on the pump's row, linked by iron pipes at x=2 to 4.
        BlockPos washerPos = new BlockPos(5, 2, 1);
        helper.setBlock(washerPos, SyrofenTechnology.WASHER.get());
        for (int x = 2; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 2, 1), SyrofenTechnology.IRON_PIPE.get());
        }
        // The tag holds only Water 1000, so after 200 ticks the washer must hold 1000 and the pump
        // 0, keeping the total at 1000.
        tag = new CompoundTag();
        tag.putInt("Water", 1000);
        machine.loadWithComponents(tag, level.registryAccess());
        for (int i = 0; i < 200; i++) {
            level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
            MachineEntity.tick(level, absolute, machine.getBlockState(), machine);
        }
        MachineEntity washerEntity = (MachineEntity) level.getBlockEntity(helper.absolutePos(washerPos));
        helper.assertTrue(
                washerEntity.data.get(6) == 1000 && machine.data.get(6) == 0,
                "Pipe lost or duplicated water"
        );
        helper.succeed();
    }

    /**
     * Each METALS key must have both a placed and a configured feature with the id
     * lectoriatechnology:<key>_ore.
     */
    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void worldgenEntries(GameTestHelper helper) {
        for (String metal : SyrofenTechnology.METALS.keySet()) {
            var id = ResourceLocation.fromNamespaceAndPath(
                    "lectoriatechnology", metal + "_ore"
            );
            helper.assertTrue(
                    helper.getLevel().registryAccess().registryOrThrow(
                            Registries.PLACED_FEATURE
                    ).containsKey(id),
                    "Ore placement missing: " + metal
            );
            helper.assertTrue(
                    helper.getLevel().registryAccess().registryOrThrow(
                            Registries.CONFIGURED_FEATURE
                    ).containsKey(id),
                    "Ore feature missing: " + metal
            );
        }
        helper.succeed();
    }
}

/*
 * Game tests for the remote mining rig, each run on a fresh copy of an empty template. Every test
 * lays a 7x7 stone floor, spawns a north-facing rig with one charged battery and, usually, a
 * simulated survival player holding a controller paired to it. The tests then drive the rig
 * directly through drillOne and tick, or through RigControlSessions tokens and input calls. They
 * check energy, cargo slots 5 to 31, world blocks and session state. The expected energy values
 * give the costs: 200 per drilled block, 8 per forward step and 4 per turn.
 */
package ru.syrofen.technology;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class RemoteRigTests {
    /**
     * Builds the test arena and rig: a stone floor at y 0 with three layers of air above it across
     * x and z 0 to 6, and the rig standing on the block centre at (3,1,3). The battery in slot 0
     * carries the given charge.
     */
    private static RemoteRigEntity rig(GameTestHelper h, int charge) {
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
            h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            for (int y = 1; y < 4; y++) h.setBlock(new BlockPos(x, y, z), Blocks.AIR);
        }
        // The entity is created from its registered type and positioned before addFreshEntity, so
        // it joins the level already facing north and standing on the floor.
        RemoteRigEntity rig = SyrofenTechnology.REMOTE_RIG.get().create(h.getLevel());
        rig.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(3, 1, 3))));
        rig.setYRot(Direction.NORTH.toYRot());
        h.getLevel().addFreshEntity(rig);
        ItemStack battery = new ItemStack(SyrofenTechnology.LARGE_BATTERY.get());
        EnergyCellItem.charge(battery, charge);
        rig.setItem(0, battery);
        return rig;
    }

    /**
     * Shorthand for a player whose controller is already paired with the rig.
     */
    private static ServerPlayer player(GameTestHelper h, RemoteRigEntity rig) { return player(h, rig, true); }

    /**
     * Creates a real ServerPlayer joined through the server's player list, standing three blocks
     * south of the rig with a new remote controller in the main hand. With pair false the
     * controller stays unpaired, which lets a test play a second, unauthorised operator.
     */
    private static ServerPlayer player(GameTestHelper h, RemoteRigEntity rig, boolean pair) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "rig-test");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building an EmbeddedChannel with the connection as its handler gives the connection an
        // in-memory channel, so placeNewPlayer can send its login packets without a socket.
        new EmbeddedChannel(connection);
        h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Three blocks in +Z is behind a north-facing rig, so the player is never inside the 3x3
        // face the rig bores.
        player.setPos(rig.getX(), rig.getY(), rig.getZ() + 3);
        ItemStack controller = new ItemStack(SyrofenTechnology.REMOTE_CONTROLLER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, controller);
        // Pairing writes to the controller stack now held in the main hand, and later paired
        // checks read that same hand item.
        if (pair) h.assertTrue(rig.pair(controller, player), "Controller pairing failed");
        return player;
    }

    /**
     * Two batteries hold 150 and 250, 400 in total. Spending 200 must empty slot 0 entirely,
     * taking all 150, and take the other 50 from slot 1, leaving 200. A later spend of 201 must
     * fail and leave the 200 untouched rather than draining part of it.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void batteryCapacityAndAtomicDischarge(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 150);
        ItemStack second = new ItemStack(SyrofenTechnology.LARGE_BATTERY.get());
        EnergyCellItem.charge(second, 250);
        rig.setItem(1, second);
        h.assertTrue(rig.capacity() == 800_000 && rig.spend(200) && rig.energy() == 200 && EnergyCellItem.charge(rig.getItem(0)) == 0, "Wrong MV capacity or split discharge");
        h.assertTrue(!rig.spend(201) && rig.energy() == 200 && !rig.canPlaceItem(0, new ItemStack(SyrofenTechnology.ACCUMULATOR.get())), "Partial spend or wrong battery accepted");
        // The message reports support, block collisions and bounds, so a failure shows which
        // placement check failed.
        h.assertTrue(rig.canPlace() && rig.isPickable(), "Rig placement/collision invalid; supported=" + rig.supported(rig.position()) + ", collisions=" + h.getLevel().getBlockCollisions(rig, rig.getBoundingBox()).iterator().hasNext() + ", bounds=" + rig.getBoundingBox());
        h.succeed();
    }

    /**
     * Nine diamond ores fill the 3x3 face two blocks ahead of the rig. At 200 per block, nine
     * drills bring 10,000 down to 8,200. All nine diamonds must stack into a single cargo slot,
     * and no item entities may appear in the world.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void tunnelThreeByThreeAndConservedLoot(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        BlockPos center = rig.blockPosition().north(2);
        // The face spans east offsets -1 to 1 and heights 0 to 2 from the rig's own block row, so
        // the floor below it stays as placed.
        for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) h.getLevel().setBlockAndUpdate(center.east(x).above(y), Blocks.DIAMOND_ORE.defaultBlockState());
        for (int i = 0; i < 9; i++) h.assertTrue(rig.drillOne(player), "A 3x3 tunnel block was not drilled");
        int diamonds = 0;
        // Slots 5 to 31 are the 27 cargo slots; slots 0 and 1 hold batteries.
        for (int i = 5; i < 32; i++) if (rig.getItem(i).is(Items.DIAMOND)) diamonds += rig.getItem(i).getCount();
        h.assertTrue(diamonds == 9 && rig.energy() == 8_200 && rig.cargoSlots() == 1, "Loot lost/duplicated or wrong per-block cost");
        for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) h.assertTrue(h.getLevel().getBlockState(center.east(x).above(y)).isAir(), "Tunnel dimensions incorrect");
        h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(3)).isEmpty(), "Rig also spawned duplicate world drops");
        h.succeed();
    }

    /**
     * The test turns the rig through all four headings without moving it and fills a fresh 3x3
     * stone face ahead each time. Four faces give 36 blocks and 36 cobblestone, and 36 times 200
     * takes 40,000 down to 32,800.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void threeByThreeFollowsAllFourHeadings(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 40_000);
        ServerPlayer player = player(h, rig);
        for (Direction facing : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            rig.setYRot(facing.toYRot());
            BlockPos center = rig.blockPosition().relative(facing, 2);
            // The clockwise side of the heading is the face's width axis. For north it is east,
            // matching the layout used in the tunnel test.
            Direction side = facing.getClockWise();
            for (int y = 0; y < 3; y++) for (int x = -1; x <= 1; x++) h.getLevel().setBlockAndUpdate(center.relative(side, x).above(y), Blocks.STONE.defaultBlockState());
            // The block under the face centre is part of the helper's stone floor. It must still
            // be stone after drilling, which shows the bore reaches only three rows up from the
            // rig's level.
            BlockPos floor = center.below();
            h.assertTrue(!rig.boringFaceClear(), "Occupied face reported clear");
            for (int i = 0; i < 9; i++) h.assertTrue(rig.drillOne(player), "3x3 harvest failed on " + facing);
            h.assertTrue(rig.boringFaceClear() && h.getLevel().getBlockState(floor).is(Blocks.STONE), "Wrong height or floor removed");
        }
        int cobble = 0;
        for (int i = 5; i < 32; i++) if (rig.getItem(i).is(Items.COBBLESTONE)) cobble += rig.getItem(i).getCount();
        h.assertTrue(cobble == 36 && rig.energy() == 32_800, "All-heading loot or energy mismatch");
        h.succeed();
    }

    /**
     * Only the top row of the face is stone. One tick with forward input and the bore flag must
     * not move the rig. The 200 drop to 9,800 matches one drilled block, so the tick removes one
     * roof block and no drive energy is spent. Two more drills clear the face at 9,400. The next
     * tick then drives forward for 8, leaving 9,392.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void upperRowMustClearBeforeDrivingForward(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        BlockPos center = rig.blockPosition().north(2);
        for (int x = -1; x <= 1; x++) h.getLevel().setBlockAndUpdate(center.east(x).above(2), Blocks.STONE.defaultBlockState());
        // begin returns a session token that each later input call must echo back.
        int token = RigControlSessions.begin(player, rig, false);
        Vec3 before = rig.position();
        RigControlSessions.input(player, token, 1, 0, true, false);
        rig.tick();
        h.assertTrue(rig.position().distanceToSqr(before) < 1.0E-8 && rig.energy() == 9_800, "Rig advanced before clearing roof or spent drive power");
        h.assertTrue(rig.drillOne(player) && rig.drillOne(player) && rig.boringFaceClear(), "Upper row not harvested");
        rig.tick();
        h.assertTrue(rig.getZ() < before.z && rig.energy() == 9_392, "Rig failed to resume after full 3x3 clearance");
        RigControlSessions.stop(player);
        h.succeed();
    }

    /**
     * When all 27 cargo slots hold full stacks, drilling the ore must fail with status 3. Energy
     * and the ore block must stay unchanged.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void fullCargoAndDangerousBlocksStopWithoutConsumption(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        BlockPos pos = rig.blockPosition().north(2).west();
        for (int i = 5; i < 32; i++) rig.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        h.getLevel().setBlockAndUpdate(pos, Blocks.DIAMOND_ORE.defaultBlockState());
        h.assertTrue(!rig.drillOne(player) && rig.energy() == 10_000 && rig.status() == 3 && h.getLevel().getBlockState(pos).is(Blocks.DIAMOND_ORE), "Full cargo lost ore or consumed charge");
        // Clearing one cargo slot removes the full-cargo reason. Any refusal in the loop below
        // must then come from the block type itself.
        rig.setItem(5, ItemStack.EMPTY);
        // Bedrock, a chest, water and a log are each refused. The charge stays at 10,000 and the
        // block stays in place.
        for (Block block : List.of(Blocks.BEDROCK, Blocks.CHEST, Blocks.WATER, Blocks.OAK_LOG)) {
            h.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
            h.assertTrue(!rig.drillOne(player) && rig.energy() == 10_000 && h.getLevel().getBlockState(pos).is(block), "Rig destroyed hazardous/container/unsupported block");
        }
        h.succeed();
    }

    /**
     * Input arguments are read here as forward, turn, bore and exit flags, judging by the effects
     * asserted. A forward tick moves the rig north (lower Z) for 8 energy while the player's body
     * stays put. A turn tick faces it east for 4 more. An exit input ends the session before the
     * next tick, so the rig neither moves nor spends energy.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void commandsMoveTurnAndStopOnExit(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        int token = RigControlSessions.begin(player, rig, false);
        Vec3 initial = rig.position();
        Vec3 body = player.position();
        h.assertTrue(token != 0 && RigControlSessions.input(player, token, 1, 0, false, false), "Valid control session rejected");
        rig.tick();
        h.assertTrue(rig.getZ() < initial.z && rig.energy() == 9_992 && player.position().equals(body), "Drive cost wrong or player's body followed rig; status=" + rig.status() + ", energy=" + rig.energy() + ", pos=" + rig.position() + ", initial=" + initial + ", body=" + player.position() + ", anchor=" + body);
        RigControlSessions.input(player, token, 0, 1, false, false);
        rig.tick();
        h.assertTrue(rig.getDirection() == Direction.EAST && rig.energy() == 9_988, "Turn direction/cost wrong");
        RigControlSessions.input(player, token, 1, 0, false, true);
        Vec3 stopped = rig.position();
        rig.tick();
        h.assertTrue(rig.position().distanceToSqr(stopped) < 1.0E-8 && rig.operator() == null && rig.energy() == 9_988, "Exit did not stop rig immediately");
        h.succeed();
    }

    /**
     * Removing floor blocks x 1 to 5 on row z 2 leaves a drop directly ahead of the north-facing
     * rig. The forward tick must stop with status 5, keep X and Z unchanged and spend no energy.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void cliffStopsBeforeMovement(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        int token = RigControlSessions.begin(player, rig, false);
        for (int x = 1; x <= 5; x++) h.setBlock(new BlockPos(x, 0, 2), Blocks.AIR);
        Vec3 before = rig.position();
        RigControlSessions.input(player, token, 1, 0, false, false);
        rig.tick();
        h.assertTrue(rig.getX() == before.x && rig.getZ() == before.z && rig.energy() == 10_000 && rig.status() == 5, "Cliff crossing moved/spent energy");
        RigControlSessions.stop(player);
        h.succeed();
    }

    /**
     * A wrong token and a forward value of 2 are both rejected.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void rangeOwnerAndStalePackets(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        int token = RigControlSessions.begin(player, rig, false);
        h.assertTrue(!RigControlSessions.input(player, token + 1, 1, 0, true, false) && !RigControlSessions.input(player, token, 2, 0, true, false), "Stale/invalid command accepted");
        // The rig is already paired to the first player, so an unpaired second controller can
        // neither pair nor count as paired, and begin returns 0 for its holder.
        ServerPlayer other = player(h, rig, false);
        h.assertTrue(!rig.pair(other.getMainHandItem(), other) && !rig.paired(other.getMainHandItem(), other) && RigControlSessions.begin(other, rig, false) == 0, "Other controller/player hijacked rig");
        // Exactly 64 blocks away is still in range. At 64.01 the session is invalid, input fails
        // and the operator is cleared.
        player.setPos(rig.getX() + 64.0, rig.getY(), rig.getZ());
        h.assertTrue(RigControlSessions.valid(player, rig), "Exact radio boundary rejected");
        player.setPos(rig.getX() + 64.01, rig.getY(), rig.getZ());
        h.assertTrue(!RigControlSessions.valid(player, rig) && !RigControlSessions.input(player, token, 1, 0, true, false) && rig.operator() == null, "Out-of-range session remained active");
        h.succeed();
    }

    /**
     * A stone block at (2,1,1) sits at the face's west bottom corner. A bore-only tick drills it
     * for 200 and places a light block one above the face centre.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void bodyDamageToolSwitchAndLampCleanup(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 10_000);
        ServerPlayer player = player(h, rig);
        int token = RigControlSessions.begin(player, rig, false);
        h.setBlock(new BlockPos(2, 1, 1), Blocks.STONE);
        RigControlSessions.input(player, token, 0, 0, true, false);
        rig.tick();
        BlockPos light = rig.blockPosition().north(2).above();
        h.assertTrue(rig.energy() == 9_800 && rig.boring() && h.getLevel().getBlockState(light).is(Blocks.LIGHT), "Bore/work light did not activate");
        // A non-zero hurtTime makes the session tick end control, which stops boring and removes
        // the light.
        player.hurtTime = 5;
        RigControlSessions.tick(player.server);
        h.assertTrue(rig.operator() == null && !rig.boring() && h.getLevel().getBlockState(light).isAir(), "Damage did not release body camera session/lamp");
        player.hurtTime = 0;
        token = RigControlSessions.begin(player, rig, false);
        // After a new session begins, emptying the main hand makes the next input fail and leaves
        // the rig without an operator.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.assertTrue(!RigControlSessions.input(player, token, 1, 0, true, false) && rig.operator() == null, "Missing controller still drove rig");
        h.succeed();
    }

    /**
     * The rig is saved with a live session, the session is stopped, the contents are cleared and
     * the tag is reloaded. Charge, cargo and pairing come back, but no operator does.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void saveInventoryAndNoLiveSessionAfterReload(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 123_457);
        ServerPlayer player = player(h, rig);
        rig.setItem(5, new ItemStack(Items.DIAMOND, 7));
        RigControlSessions.begin(player, rig, false);
        CompoundTag tag = new CompoundTag();
        rig.saveWithoutId(tag);
        RigControlSessions.stop(player);
        rig.clearContent();
        rig.load(tag);
        h.assertTrue(rig.energy() == 123_457 && rig.getItem(5).getCount() == 7 && rig.operator() == null && rig.paired(player.getMainHandItem(), player), "Save lost contents/pairing or restored live session");
        RemoteRigMenu menu = new RemoteRigMenu(0, player.getInventory(), rig);
        ItemStack battery = new ItemStack(SyrofenTechnology.LARGE_BATTERY.get());
        EnergyCellItem.charge(battery, 234_567);
        player.getInventory().setItem(8, battery);
        // Player inventory index 8 appears as menu slot 67. Shift-moving from there must place the
        // battery in rig slot 1. menu.value(0) must then show the total charge, 123,457 plus
        // 234,567, which is 358,024.
        h.assertTrue(!menu.quickMoveStack(player, 67).isEmpty() && EnergyCellItem.charge(rig.getItem(1)) == 234_567 && menu.value(0) == 358_024, "Last hotbar shift/32-bit charge failed");
        // Menu button 1 unpairs the held controller. The menu's first slot refuses an accumulator,
        // as the rig's own slot 0 does.
        h.assertTrue(menu.clickMenuButton(player, 1) && !rig.paired(player.getMainHandItem(), player) && !menu.slots.get(0).mayPlace(new ItemStack(SyrofenTechnology.ACCUMULATOR.get())), "Unpair/menu filter failed");
        h.succeed();
    }

    /**
     * Sneaking with a wrench removes the rig and gives the player a rig item. That item's custom
     * data, loaded into a fresh entity through restorePortable, must bring back charge and cargo
     * without an operator.
     */
    @GameTest(template = "lectoriatechnology:remote_empty", timeoutTicks = 40)
    public static void wrenchPickupAndPacketRoundTrip(GameTestHelper h) {
        RemoteRigEntity rig = rig(h, 34_567);
        ServerPlayer player = player(h, rig);
        rig.setItem(5, new ItemStack(Items.IRON_INGOT, 11));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.WRENCH.get()));
        player.setShiftKeyDown(true);
        rig.interact(player, InteractionHand.MAIN_HAND);
        h.assertTrue(rig.isRemoved(), "Wrench pickup failed");
        ItemStack item = ItemStack.EMPTY;
        // The loop keeps the last inventory slot holding a rig item. If none is found, item stays
        // EMPTY and the get on the next lines fails.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(SyrofenTechnology.REMOTE_RIG_ITEM.get())) item = player.getInventory().getItem(i);
        RemoteRigEntity restored = SyrofenTechnology.REMOTE_RIG.get().create(h.getLevel());
        restored.restorePortable(item.get(DataComponents.CUSTOM_DATA).copyTag());
        h.assertTrue(restored.energy() == 34_567 && restored.getItem(5).getCount() == 11 && restored.operator() == null, "Portable rig lost contents");
        // Each packet is written and read back from one heap buffer, and the decoded record must
        // equal the original.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        var command = new RemoteRigNetwork.Controls(123, 1, -1, true, false);
        command.write(buf);
        h.assertTrue(command.equals(RemoteRigNetwork.Controls.read(buf)), "Control packet codec wrong");
        // clear resets the read and write indices so the State packet can reuse the buffer.
        // release frees it at the end.
        buf.clear();
        var state = new RemoteRigNetwork.State(47, 123);
        state.write(buf);
        h.assertTrue(state.equals(RemoteRigNetwork.State.read(buf)), "State packet codec wrong");
        buf.release();
        h.succeed();
    }
}

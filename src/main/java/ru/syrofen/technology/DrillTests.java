/*
 * Forge game tests for a mining drill that draws power from a placed backpack block through a
 * cable whose reach depends on the spool in the pack. Most tests use the same helpers: pack places
 * a fresh backpack holding a charged accumulator and a spool, player and survivalPlayer stand a
 * player two blocks away, and drill links a drill to that pack through DrillItem.connect. Each
 * test then changes distance, charge, spool, toggle state, identity or block presence and asserts
 * the expected DrillItem.status code, pack energy or item contents. Tests share no state beyond
 * the fixed relative PACK position inside each test's own structure.
 */
package ru.syrofen.technology;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Registers every static GameTest method in this class under the mod's namespace, and all of them
 * run in the same empty structure template.
 */
@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class DrillTests {
    /**
     * Relative position of the backpack inside the test structure, converted with absolutePos
     * wherever world coordinates are needed.
     */
    private static final BlockPos PACK = new BlockPos(2, 1, 2);

    /**
     * Clears the spot to air before placing the backpack so a new block entity is created on each
     * call; the removedOrReplacedPackCannotPowerDrill test relies on this to get a pack with a
     * different identity at the same coordinates. Slot 0 gets an accumulator charged to the given
     * amount and slot 5 gets an 8-length spool.
     */
    private static BackpackEntity pack(GameTestHelper h, int charge) {
        h.setBlock(PACK, Blocks.AIR);
        h.setBlock(PACK, SyrofenTechnology.BACKPACK.get());
        BackpackEntity pack = (BackpackEntity)h.getLevel().getBlockEntity(h.absolutePos(PACK));
        ItemStack cell = new ItemStack(SyrofenTechnology.ACCUMULATOR.get());
        EnergyCellItem.charge(cell, charge);
        pack.setItem(0, cell);
        pack.setItem(5, new ItemStack(SyrofenTechnology.SPOOL_8.get()));
        return pack;
    }

    /**
     * Uses a mock survival player placed 2 blocks along +x from the pack's block centre, well
     * inside the 8-block reach of the default spool.
     */
    private static Player player(GameTestHelper h, BackpackEntity pack) {
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 center = Vec3.atCenterOf(pack.getBlockPos());
        player.setPos(center.x + 2.0, center.y, center.z);
        return player;
    }

    /**
     * Puts the new drill in the main hand before connecting, then links it to the pack; callers
     * that need the unlinked state build the drill themselves.
     */
    private static ItemStack drill(Player player, BackpackEntity pack) {
        ItemStack drill = new ItemStack(SyrofenTechnology.DRILL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, drill);
        DrillItem.connect(drill, player, pack);
        return drill;
    }

    /**
     * Builds a real ServerPlayer joined to the server's player list, which the tests need where
     * player.gameMode.destroyBlock must run the full server block-breaking path rather than a
     * mock.
     */
    private static ServerPlayer survivalPlayer(GameTestHelper h) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "drill-test");
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the Connection in an in-memory Netty channel gives it a live channel, so
        // placeNewPlayer can send its join packets without a socket.
        new EmbeddedChannel(connection);
        h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void rangeIncludesHeightAndSpoolChanges(GameTestHelper h) {
        // 40_000 charge keeps energy out of the picture, so only distance and spool decide the
        // status.
        BackpackEntity pack = pack(h, 40_000);
        Player player = player(h, pack);
        ItemStack drill = drill(player, pack);
        Vec3 center = Vec3.atCenterOf(pack.getBlockPos());

        player.setPos(center.x + 8.0, center.y, center.z);
        // Exactly 8.0 blocks must still give status 6, so the range check is inclusive at the
        // spool length.
        h.assertTrue(DrillItem.status(drill, player) == 6, "Exact 8-block boundary rejected");
        player.setPos(center.x + 8.01, center.y, center.z);
        h.assertTrue(DrillItem.status(drill, player) == 4, "Cable permitted excess horizontal distance");
        // Moving 8.01 straight up must fail the same way as moving sideways, so height counts
        // toward distance.
        player.setPos(center.x, center.y + 8.01, center.z);
        h.assertTrue(DrillItem.status(drill, player) == 4, "Vertical depth ignored");
        // An offset of 6 and 6 stays inside 8 on each axis but is about 8.49 blocks in a straight
        // line, so status 4 here shows the check is a true distance and not a per-axis box.
        player.setPos(center.x + 6.0, center.y + 6.0, center.z);
        h.assertTrue(DrillItem.status(drill, player) == 4, "Diagonal range treated as a cube");

        // For each longer spool, distance exactly equal to spool.length must pass and 0.01 beyond
        // it must fail, proving the limit follows the spool in slot 5 rather than a constant.
        for (CableSpoolItem spool : List.of(SyrofenTechnology.SPOOL_16.get(), SyrofenTechnology.SPOOL_32.get())) {
            pack.setItem(5, new ItemStack(spool));
            player.setPos(center.x, center.y + spool.length, center.z);
            h.assertTrue(DrillItem.status(drill, player) == 6, "Longer spool not applied");
            player.setPos(center.x, center.y + spool.length + 0.01, center.z);
            h.assertTrue(DrillItem.status(drill, player) == 4, "Longer spool exceeded limit");
        }
        // With slot 5 emptied the status must change to 3 even though the player has not moved.
        pack.removeItem(5, 1);
        h.assertTrue(DrillItem.status(drill, player) == 3, "Removed spool still powered drill");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void atomicCostAcrossCellsAndShutdown(GameTestHelper h) {
        // Slot 0 holds 150 and slot 1 holds 250, 400 in total, so one mining cost has to be split
        // across both cells.
        BackpackEntity pack = pack(h, 150);
        ItemStack second = new ItemStack(SyrofenTechnology.ACCUMULATOR.get());
        EnergyCellItem.charge(second, 250);
        pack.setItem(1, second);
        Player player = player(h, pack);
        ItemStack drill = drill(player, pack);
        BlockPos pos = h.absolutePos(new BlockPos(4, 1, 2));

        // The assertions after this call expect 200 of the 400 to remain, with slot 0 drained to 0
        // before slot 1, which is left at 200.
        SyrofenTechnology.DRILL.get().mineBlock(drill, h.getLevel(), Blocks.STONE.defaultBlockState(), pos, player);
        h.assertTrue(pack.energy() == 200
            && EnergyCellItem.charge(pack.getItem(0)) == 0
            && EnergyCellItem.charge(pack.getItem(1)) == 200, "100 EU not drawn exactly across cells");
        // A second mine empties the remaining 200, after which status must be 5 rather than the
        // powered 6.
        SyrofenTechnology.DRILL.get().mineBlock(drill, h.getLevel(), Blocks.STONE.defaultBlockState(), pos, player);
        h.assertTrue(pack.energy() == 0 && DrillItem.status(drill, player) == 5, "Empty battery did not stop drill");

        // consume must be all-or-nothing: asking for 200 from an empty pack returns false and
        // leaves energy at 0.
        h.assertTrue(!pack.consume(200) && pack.energy() == 0, "Insufficient charge partially debited");
        EnergyCellItem.charge(pack.getItem(1), 400);
        // After recharging slot 1 to 400, toggling the pack off must give status 2 and make
        // consume refuse, leaving the 400 untouched; toggling back on must restore status 6.
        pack.toggle();
        h.assertTrue(DrillItem.status(drill, player) == 2 && !pack.consume(200) && pack.energy() == 400, "Disabled pack spent power");
        pack.toggle();
        h.assertTrue(DrillItem.status(drill, player) == 6, "Re-enabled pack did not resume");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void oneDrillOwnerAndRebinding(GameTestHelper h) {
        BackpackEntity pack = pack(h, 40_000);
        Player first = player(h, pack);
        ItemStack a = drill(first, pack);
        ItemStack b = new ItemStack(SyrofenTechnology.DRILL.get());
        // The pack already belongs to drill a, so connecting drill b must be refused and a must
        // remain powered.
        h.assertTrue(!DrillItem.connect(b, first, pack) && DrillItem.status(a, first) == 6, "Second drill claimed occupied pack");

        // A second mock player is spawned but not kept; the check that follows uses a random UUID
        // as a non-owner.
        player(h, pack);
        h.assertTrue(!pack.boundTo(DrillItem.identity(a), UUID.randomUUID()), "Owner restriction missing");
        // Disconnecting from the pack side must both drop drill a to status 1 and free the pack so
        // drill b can claim it.
        pack.disconnect();
        h.assertTrue(DrillItem.status(a, first) == 1 && DrillItem.connect(b, first, pack) && DrillItem.status(b, first) == 6, "Disconnect did not free pack or old drill stayed active");
        // Disconnecting from the drill side must also clear the pack's link, giving status 0 for
        // the drill.
        DrillItem.disconnect(b, first);
        h.assertTrue(!pack.connected() && DrillItem.status(b, first) == 0, "Drill air disconnect failed");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void removedOrReplacedPackCannotPowerDrill(GameTestHelper h) {
        BackpackEntity pack = pack(h, 40_000);
        Player player = player(h, pack);
        ItemStack drill = drill(player, pack);
        UUID before = pack.identity();
        // Replacing the block with air removes the block entity, so the stored link must resolve
        // to nothing and give status 1.
        h.setBlock(PACK, Blocks.AIR);
        h.assertTrue(DrillItem.status(drill, player) == 1, "Removed pack still powered drill");

        // The new pack at the same coordinates gets a fresh identity, and the drill must not treat
        // it as its partner.
        pack = pack(h, 40_000);
        h.assertTrue(!before.equals(pack.identity()) && DrillItem.status(drill, player) == 1, "Replacement at same coordinates inherited old connection");

        // Rewrites the drill's stored PackDimension in its custom data so the link points at
        // another dimension while keeping the same coordinates.
        CompoundTag tag = DrillItem.tag(drill);
        tag.putString("PackDimension", "minecraft:the_nether");
        drill.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        h.assertTrue(DrillItem.status(drill, player) == 1, "Cross-dimension power enabled");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void saveReloadAndMenuSlots(GameTestHelper h) {
        BackpackEntity pack = pack(h, 39_999);
        Player player = player(h, pack);
        ItemStack drill = drill(player, pack);
        pack.setItem(5, new ItemStack(SyrofenTechnology.SPOOL_32.get()));
        UUID before = pack.identity();
        // Saves the block entity, wipes its items and link, then loads the saved tag back;
        // identity, energy, spool length and the drill link must all return.
        CompoundTag tag = pack.saveWithoutMetadata(h.getLevel().registryAccess());
        pack.clearContent();
        pack.disconnect();
        pack.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(pack.identity().equals(before)
            && pack.energy() == 39_999
            && pack.length() == 32
            && DrillItem.status(drill, player) == 6, "Reload lost cells, cable or paired identity");

        // Window id 0 and the player's inventory open a menu directly on the pack without any
        // client.
        BackpackMenu menu = new BackpackMenu(0, player.getInventory(), pack);
        ItemStack cell = new ItemStack(SyrofenTechnology.ACCUMULATOR.get());
        EnergyCellItem.charge(cell, 12_345);
        player.getInventory().setItem(8, cell);
        // Index 41 assumes the menu lists 6 backpack slots, then 27 main inventory slots, then 9
        // hotbar slots, so hotbar slot 8 is 6 + 27 + 8. Shift-moving it must place the cell in the
        // first free cell slot, slot 1.
        h.assertTrue(!menu.quickMoveStack(player, 41).isEmpty() && EnergyCellItem.charge(pack.getItem(1)) == 12_345, "Last hotbar slot shift-transfer failed");
        // Slot 0 must reject a large battery, and spool slot 5 must reject a cell but accept a
        // spool.
        h.assertTrue(!menu.slots.get(0).mayPlace(new ItemStack(SyrofenTechnology.LARGE_BATTERY.get()))
            && !menu.slots.get(5).mayPlace(cell)
            && menu.slots.get(5).mayPlace(new ItemStack(SyrofenTechnology.SPOOL_16.get())), "Backpack accepted wrong battery/cable slot");
        // value(0) must be the exact sum 39_999 + 12_345 = 52_344, value(1) is expected to be
        // 80_000 with two accumulators, and value(2) the 32 spool length. Button 1 must disconnect
        // the pack.
        h.assertTrue(menu.value(0) == 52_344 && menu.value(1) == 80_000 && menu.value(2) == 32
            && menu.clickMenuButton(player, 1) && !pack.connected(), "Menu charge precision/disconnect failed");
        // Moving the player 100 blocks away must make button 0 return false, so menu buttons
        // depend on the player being near the pack.
        player.setPos(pack.getBlockPos().getX() + 100, pack.getBlockPos().getY(), pack.getBlockPos().getZ());
        h.assertTrue(!menu.clickMenuButton(player, 0), "Remote menu toggled pack");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void carriedLootAndPlacementPreserveContents(GameTestHelper h) {
        BackpackEntity pack = pack(h, 23_457);
        Player player = player(h, pack);
        ItemStack drill = drill(player, pack);
        UUID old = pack.identity();
        pack.setItem(5, new ItemStack(SyrofenTechnology.SPOOL_16.get()));

        // Breaking with drops enabled must yield one backpack item carrying its contents, not the
        // backpack plus loose accumulators.
        h.getLevel().destroyBlock(pack.getBlockPos(), true);
        List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(h.absolutePos(PACK)).inflate(1.0));
        List<ItemStack> carried = drops.stream().map(ItemEntity::getItem)
            .filter(s -> s.is(SyrofenTechnology.BACKPACK.get().asItem()))
            .toList();
        h.assertTrue(carried.size() == 1
            && drops.stream().noneMatch(e -> e.getItem().is(SyrofenTechnology.ACCUMULATOR.get())), "Backpack dropped separately duplicated/lost cells");
        ItemStack item = carried.getFirst().copy();
        // Reads the block entity data stored on the dropped item; PackId and DrillId must be
        // absent so a carried pack keeps no live link.
        CompoundTag data = item.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        h.assertTrue(!data.hasUUID("PackId") && !data.hasUUID("DrillId"), "Carried item retained live link identity");

        BlockPos place = h.absolutePos(new BlockPos(4, 1, 2));
        // Stone under the target gives the placement a solid face to click.
        h.getLevel().setBlockAndUpdate(place.below(), Blocks.STONE.defaultBlockState());
        player.setPos(place.getX() + 2, place.getY(), place.getZ() + 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Calls BlockItem.place directly with a hit on the top face of the stone, so the pack is
        // placed at the target above it.
        InteractionResult result = ((BlockItem)item.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, item, new BlockHitResult(Vec3.atCenterOf(place.below()), Direction.UP, place.below(), false)));
        h.assertTrue(result.consumesAction() && h.getLevel().getBlockEntity(place) instanceof BackpackEntity, "Carried backpack placement failed");
        BackpackEntity restored = (BackpackEntity)h.getLevel().getBlockEntity(place);
        // The placed pack must keep its 23_457 charge and 16 spool but get a new identity and no
        // connection, so the old drill stays at status 1.
        h.assertTrue(restored.energy() == 23_457 && restored.length() == 16 && !restored.connected()
            && !restored.identity().equals(old) && DrillItem.status(drill, player) == 1, "Carried contents lost or old drill reconnected automatically");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void shiftPickupKeepsContents(GameTestHelper h) {
        BackpackEntity pack = pack(h, 30_000);
        Player player = player(h, pack);
        // An empty hand with sneak held is the input expected to pick the backpack up instead of
        // opening it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        h.useBlock(PACK, player);
        h.assertTrue(h.getBlockState(PACK).isAir(), "Shift-click did not pick up backpack");
        ItemStack carried = ItemStack.EMPTY;
        // Scans the whole inventory and keeps the last backpack found.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(SyrofenTechnology.BACKPACK.get().asItem())) {
                carried = player.getInventory().getItem(i);
            }
        }
        h.assertTrue(!carried.isEmpty(), "Picked-up backpack missing from inventory");
        // Six entries match the backpack slots 0 to 5 used here, so loadAllItems can fill both the
        // cell slot and the spool slot.
        NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(carried.get(DataComponents.BLOCK_ENTITY_DATA).copyTag(), items, h.getLevel().registryAccess());
        h.assertTrue(EnergyCellItem.charge(items.get(0)) == 30_000 && items.get(5).is(SyrofenTechnology.SPOOL_8.get()), "Pickup lost cells or spool");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void realMiningChargesAndDeniedMiningDoesNot(GameTestHelper h) {
        BackpackEntity pack = pack(h, 1_000);
        ServerPlayer player = survivalPlayer(h);
        Vec3 center = Vec3.atCenterOf(pack.getBlockPos());
        player.setPos(center.x + 2.0, center.y, center.z);
        ItemStack drill = drill(player, pack);

        BlockPos relative = new BlockPos(4, 1, 2);
        BlockPos pos = h.absolutePos(relative);
        h.setBlock(relative, Blocks.DIAMOND_ORE);
        // destroyBlock goes through the full server harvest path; diamond ore must be removed and
        // the pack must fall from 1_000 to 800.
        h.assertTrue(player.gameMode.destroyBlock(pos) && h.getBlockState(relative).isAir() && pack.energy() == 800, "Actual mining did not consume 100 EU or harvest ore");
        List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0));
        h.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.DIAMOND)), "Drill failed diamond-tier drops");

        h.setBlock(relative, Blocks.STONE);
        // At 9 blocks the default 8-length spool is out of reach, so breaking must fail, leave the
        // stone and spend nothing.
        player.setPos(center.x + 9.0, center.y, center.z);
        h.assertTrue(!player.gameMode.destroyBlock(pos) && h.getBlockState(relative).is(Blocks.STONE) && pack.energy() == 800, "Out-of-range mining destroyed block or spent charge");
        player.setPos(center.x + 2.0, center.y, center.z);
        // With the pack toggled off, breaking must fail at the normal 2-block distance; the second
        // toggle restores it for the bedrock check.
        pack.toggle();
        h.assertTrue(!player.gameMode.destroyBlock(pos) && pack.energy() == 800, "Disabled backpack allowed mining");
        pack.toggle();

        h.setBlock(relative, Blocks.BEDROCK);
        // canMine is checked directly for bedrock because the other tests only show that ordinary
        // blocks can be broken.
        h.assertTrue(!DrillItem.canMine(drill, player, Blocks.BEDROCK.defaultBlockState(), pos), "Drill could mine bedrock");
        h.succeed();
    }

    @GameTest(template = "lectoriatechnology:empty", timeoutTicks = 40)
    public static void breakSpeedAndNoBatteryDurabilityFallback(GameTestHelper h) {
        BackpackEntity pack = pack(h, 40_000);
        Player player = player(h, pack);
        // This drill is held but not connected yet, to test the unpowered state first.
        ItemStack drill = new ItemStack(SyrofenTechnology.DRILL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, drill);
        BlockPos pos = h.absolutePos(new BlockPos(4, 1, 2));

        // Starting from a base break speed of 8.0, DrillEvents.speed must reduce it to 0 for an
        // unlinked drill, and the drill must not be damageable.
        PlayerEvent.BreakSpeed speed = new PlayerEvent.BreakSpeed(player, Blocks.STONE.defaultBlockState(), 8.0F, pos);
        DrillEvents.speed(speed);
        h.assertTrue(speed.getNewSpeed() == 0.0F && !drill.isDamageableItem(), "Unpowered drill had hand-mining fallback or durability");

        DrillItem.connect(drill, player, pack);
        // One inventory tick after connecting is run before checking speed, which must then be 8.0
        // on stone and allow drops from obsidian.
        SyrofenTechnology.DRILL.get().inventoryTick(drill, h.getLevel(), player, 0, true);
        h.assertTrue(drill.getDestroySpeed(Blocks.STONE.defaultBlockState()) == 8.0F
            && drill.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()), "Powered drill speed or tier wrong");
        // Even when powered, canMine must refuse an oak log.
        h.assertTrue(!DrillItem.canMine(drill, player, Blocks.OAK_LOG.defaultBlockState(), pos), "Drill mined unsupported material");
        h.succeed();
    }
}

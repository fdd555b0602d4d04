/*
 * Game tests for powered tech armor. Each test builds a player and equips charged armor through
 * the armor helper. It then drives the armor menu, the armor event handlers or the recipe manager,
 * and checks stored energy, moved items and player state against exact numbers. The helper puts
 * twice its energy argument into the cell, so most expected values start from that doubled amount.
 * Conservation is checked by summing cell charge and item counts across the player's inventory
 * after moves, crafts and breaks.
 */
package ru.syrofen.technology;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Every test uses the empty lift template and the tech_armor batch. Every timeout is 40 ticks
 * except the headlamp test's 60, which leaves room for its 25-tick delayed check.
 */
@GameTestHolder(
        value = "lectoriatechnology",
        namespace = "lectoriatechnology")
public final class TechArmorTests {
    /**
     * Creates a survival mock player at the center of relative block (3,1,3). The previous-tick
     * coordinates are copied from the new position, so the player starts with no apparent movement
     * between ticks.
     */
    private static Player player(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 1, 3))));
        player.xo = player.getX();
        player.yo = player.getY();
        player.zo = player.getZ();
        return player;
    }

    /**
     * Builds the piece named from the set and type tables. Content slot 0 gets the cell tier for
     * the set (0 accumulator, 1 large battery, otherwise energy cell), and slot 1 gets the named
     * module unless the module string is empty. The list is written back through the setter before
     * the stack goes into the equipment slot the menu maps to that type.
     */
    private static ItemStack armor(Player player, int set, int type, int energy, String module) {
        ItemStack stack = new ItemStack(ProductionRecipes.item(
                TechArmorContent.SETS[set] + "_" + TechArmorContent.TYPES[type].getName()));
        NonNullList<ItemStack> contents = TechArmorItem.contents(stack);
        ItemStack cell = new ItemStack(set == 0 ? SyrofenTechnology.ACCUMULATOR.get()
                : set == 1 ? SyrofenTechnology.LARGE_BATTERY.get()
                        : SyrofenTechnology.ENERGY_CELL.get());
        // Charge is doubled: an argument of 10000 puts 20000 in the cell, which is the starting
        // figure for the energy checks below.
        EnergyCellItem.charge(cell, energy * 2);
        contents.set(0, cell);
        if (!module.isEmpty()) contents.set(1, new ItemStack(
                ProductionRecipes.item("armor_" + module + "_module")));
        TechArmorItem.contents(stack, contents);
        player.setItemSlot(TechArmorMenu.EQUIPMENT[type], stack);
        return stack;
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void batterySpendSerializationRemovalConserveExactly(GameTestHelper helper) {
        Player player = player(helper);
        ItemStack chest = armor(player, 2, 1, 10000, "cargo");
        // Spending is all-or-nothing: 20000 - 1234 = 18766. A later request for 20000 exceeds
        // that, so it must return false and leave 18766 untouched.
        helper.assertTrue(TechArmorItem.spend(chest, 1234) && TechArmorItem.energy(chest) == 18766
                && !TechArmorItem.spend(chest, 20000) && TechArmorItem.energy(chest) == 18766,
                "Charge non-atomic");
        // Round-trips the stack through its saved tag so charge and module must survive
        // serialization; the cargo module reads back as 3.
        ItemStack loaded = ItemStack.parseOptional(helper.getLevel().registryAccess(),
                (CompoundTag) chest.save(helper.getLevel().registryAccess()));
        helper.assertTrue(TechArmorItem.energy(loaded) == 18766 && TechArmorItem.module(loaded)
                == 3, "Charge/module failed reload");
        TechArmorMenu menu = new TechArmorMenu(1, player.getInventory(), 1);
        // Shift-moving slot 0 takes the cell out, so the armor must report 0. The energy-cell
        // items in the inventory must together hold exactly the 18766, with nothing lost or
        // duplicated.
        helper.assertTrue(menu.quickMoveStack(player, 0).getCount() == 1
                && TechArmorItem.energy(chest) == 0, "Cell removal failed");
        helper.assertTrue(player.getInventory().items.stream().filter(stack ->
                stack.is(SyrofenTechnology.ENERGY_CELL.get()))
                .mapToInt(EnergyCellItem::charge).sum() == 18766,
                "Cell energy lost/duplicated");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void realMenuInsertTickAndExtractUseLatestCharge(GameTestHelper helper) {
        Player player = player(helper);
        // Set 0 armor starts with an uncharged accumulator, which is cleared from slot 0 so a
        // charged one can be inserted from the inventory.
        ItemStack chest = armor(player, 0, 1, 0, "");
        TechArmorMenu menu = new TechArmorMenu(1, player.getInventory(), 1);
        menu.slots.get(0).set(ItemStack.EMPTY);
        ItemStack cell = new ItemStack(SyrofenTechnology.ACCUMULATOR.get());
        // Charged directly rather than through the helper, so the armor should read 10000, not a
        // doubled value.
        EnergyCellItem.charge(cell, 10000);
        player.getInventory().setItem(9, cell);
        // Shift-moving menu slot 11, which the test expects to show inventory slot 9 where the
        // accumulator was put, fills the cell slot.
        helper.assertTrue(menu.quickMoveStack(player, 11).getCount() == 1
                && TechArmorItem.energy(chest) == 10000, "Battery insertion failed");
        TechArmorItem.spend(chest, 600);
        // After 600 is spent through the armor, picking up slot 0 must give a cell holding 9400,
        // the current charge, not the 10000 it had when inserted.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(SyrofenTechnology.ACCUMULATOR.get())
                && EnergyCellItem.charge(menu.getCarried()) == 9400
                && TechArmorItem.energy(chest) == 0, "Menu extracted stale/duplicate battery");
        // Set 0 armor accepts only its own cell tier; the energy cell is rejected.
        helper.assertTrue(!menu.slots.get(0).mayPlace(new ItemStack(
                SyrofenTechnology.ENERGY_CELL.get())), "Wrong tier cell accepted");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void cargoCannotLoseItsModuleOrNestArmor(GameTestHelper helper) {
        Player player = player(helper);
        ItemStack chest = armor(player, 2, 1, 2000, "cargo");
        TechArmorMenu menu = new TechArmorMenu(1, player.getInventory(), 1);
        // Five diamonds in cargo slot 2 must lock the cargo module in slot 1 against pickup,
        // shift-move and a plain click.
        menu.slots.get(2).set(new ItemStack(Items.DIAMOND, 5));
        helper.assertTrue(!menu.slots.get(1).mayPickup(player)
                && menu.quickMoveStack(player, 1).isEmpty(), "Loaded cargo module removed");
        menu.clicked(1, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty()
                && TechArmorItem.module(chest) == 3, "Module click bypassed cargo lock");
        // Cargo refuses the armor piece itself and a shulker box, so storage cannot be nested.
        helper.assertTrue(!menu.slots.get(2).mayPlace(chest)
                && !menu.slots.get(2).mayPlace(new ItemStack(Items.SHULKER_BOX)),
                "Nested storage accepted");
        // Emptying cargo back into the inventory unlocks the module. The second shift-move then
        // removes it, leaving module 0 and cargo() 0.
        menu.quickMoveStack(player, 2);
        helper.assertTrue(TechArmorItem.cargoEmpty(chest)
                && menu.slots.get(1).mayPickup(player), "Cargo did not return safely");
        menu.quickMoveStack(player, 1);
        helper.assertTrue(TechArmorItem.module(chest) == 0 && menu.cargo() == 0,
                "Cargo module did not remove");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void beltSwapsRealToolsAndRejectsInvalidMenus(GameTestHelper helper) {
        Player player = player(helper);
        // Set 0 chest with no module; slot 2 here holds tools for the belt swap.
        armor(player, 0, 1, 1000, "");
        TechArmorMenu menu = new TechArmorMenu(1, player.getInventory(), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(
                SyrofenTechnology.ENGINEERING_TABLET.get()));
        menu.slots.get(2).set(new ItemStack(SyrofenTechnology.WRENCH.get()));
        // Button 100 swaps the main hand with slot 2: the wrench goes to the hand and the tablet
        // into slot 2. A stackable diamond in hand must be refused.
        helper.assertTrue(menu.clickMenuButton(player, 100)
                && player.getMainHandItem().is(SyrofenTechnology.WRENCH.get())
                && menu.slots.get(2).getItem().is(SyrofenTechnology.ENGINEERING_TABLET.get()),
                "Belt swap lost tools");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
        helper.assertTrue(!menu.clickMenuButton(player, 100), "Stackable item accepted in tool belt");
        // With the chest slot emptied, the menu must stop being valid and refuse both shift-moves
        // and button 4.
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        helper.assertTrue(!menu.stillValid(player) && menu.quickMoveStack(player, 0).isEmpty()
                && !menu.clickMenuButton(player, 4), "Removed armor remains editable");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void fallProtectionRequiresFullChargeAndPower(GameTestHelper helper) {
        Player player = player(helper);
        // Runs once per set with fresh type 3 armor holding 2000. A fall costs 1000 and sets the
        // multiplier to .75, .5 or .25 by set. After 950 of the remaining 1000 is spent, the 50
        // left cannot pay, so the multiplier stays 1 and nothing is taken.
        for (int set = 0; set < 3; set++) {
            ItemStack chest = armor(player, set, 3, 1000, "");
            LivingFallEvent event = new LivingFallEvent(player, 10F, 1F);
            TechArmorEvents.fall(event);
            helper.assertTrue(Math.abs(event.getDamageMultiplier() - (set == 0 ? .75F : set == 1 ? .5F : .25F)) < .001
                    && TechArmorItem.energy(chest) == 1000, "Fall mitigation/cost wrong");
            TechArmorItem.spend(chest, 950);
            event = new LivingFallEvent(player, 10F, 1F);
            TechArmorEvents.fall(event);
            helper.assertTrue(event.getDamageMultiplier() == 1F
                    && TechArmorItem.energy(chest) == 50, "Partial charge granted fall protection");
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void shieldReducesDamageAtomicallyAndVoidBypasses(GameTestHelper helper) {
        Player player = player(helper);
        // Set 2 chest with the shield module and 20000 stored. A 10-point attack becomes 7 for
        // 3000, and void damage passes unchanged and free. After 16000 more is spent, the
        // remaining 1000 cannot cover 3000, so the hit stays 10 and the charge stays 1000.
        ItemStack chest = armor(player, 2, 1, 10000, "shield");
        LivingHurtEvent event = new LivingHurtEvent(player,
                helper.getLevel().damageSources().playerAttack(player), 10F);
        TechArmorEvents.hurt(event);
        helper.assertTrue(Math.abs(event.getAmount() - 7F) < .001F
                && TechArmorItem.energy(chest) == 17000, "Shield cost/reduction wrong");
        event = new LivingHurtEvent(player,
                helper.getLevel().damageSources().fellOutOfWorld(), 10F);
        TechArmorEvents.hurt(event);
        helper.assertTrue(event.getAmount() == 10F
                && TechArmorItem.energy(chest) == 17000, "Shield prevented void damage");
        TechArmorItem.spend(chest, 16000);
        event = new LivingHurtEvent(player,
                helper.getLevel().damageSources().playerAttack(player), 10F);
        TechArmorEvents.hurt(event);
        helper.assertTrue(event.getAmount() == 10F
                && TechArmorItem.energy(chest) == 1000, "Shield partly paid");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void lightningProtectionOnlyUsesEngineerChest(GameTestHelper helper) {
        Player player = player(helper);
        // Set 0 chest, no module, 20000 stored: a 10-point lightning hit is halved to 5 for 5000.
        ItemStack chest = armor(player, 0, 1, 10000, "");
        LivingHurtEvent event = new LivingHurtEvent(player,
                helper.getLevel().damageSources().lightningBolt(), 10F);
        TechArmorEvents.hurt(event);
        helper.assertTrue(event.getAmount() == 5F
                && TechArmorItem.energy(chest) == 15000, "Lightning shield failed");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void jetBurstOverheatCoolingAndEmptyCellNeverGrantFlight(GameTestHelper helper) {
        Player player = player(helper);
        // Airborne so flight applies. The 100000 argument stores 200000; 120 thrust calls must
        // leave 104000 (96000 spent), the overheat flag set and upward speed at .35.
        player.setOnGround(false);
        ItemStack chest = armor(player, 2, 1, 100000, "flight");
        for (int tick = 0; tick < 120; tick++) TechArmorEvents.flight(player, chest, true);
        helper.assertTrue(DrillItem.tag(chest).getBoolean("ArmorOverheated")
                && TechArmorItem.energy(chest) == 104000
                && Math.abs(player.getDeltaMovement().y - .35) < .001,
                "Jet burst cost/heat wrong");
        // While overheated, a thrust call must spend nothing.
        TechArmorEvents.flight(player, chest, true);
        helper.assertTrue(TechArmorItem.energy(chest) == 104000,
                "Overheated jets spent thrust energy");
        // Sixty calls without thrust must clear the overheat flag in the armor tag.
        for (int tick = 0; tick < 60; tick++) TechArmorEvents.flight(player, chest, false);
        helper.assertTrue(!DrillItem.tag(chest).getBoolean("ArmorOverheated"),
                "Jets never cooled");

        // After draining the armor to zero and zeroing velocity, one thrust call must leave
        // vertical speed at exactly 0.
        TechArmorItem.spend(chest, TechArmorItem.energy(chest));
        player.setDeltaMovement(Vec3.ZERO);
        TechArmorEvents.flight(player, chest, true);
        helper.assertTrue(player.getDeltaMovement().y == 0D,
                "Empty jets generated thrust");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void poweredDescentIsBoundedAndCostsEnergy(GameTestHelper helper) {
        Player player = player(helper);
        player.setOnGround(false);
        ItemStack chest = armor(player, 2, 1, 1000, "flight");
        // Falling at -1 with fall distance 10 and no thrust, one call must slow descent to -.12,
        // reset fall distance and spend 40 of 2000.
        player.setDeltaMovement(0, -1, 0);
        player.fallDistance = 10F;
        TechArmorEvents.flight(player, chest, false);
        helper.assertTrue(Math.abs(player.getDeltaMovement().y + .12) < .001
                && player.fallDistance == 0F && TechArmorItem.energy(chest) == 1960,
                "Controlled descent wrong");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void exoSpeedAndJumpStopWhenRemoved(GameTestHelper helper) {
        Player player = player(helper);
        ItemStack legs = armor(player, 2, 2, 1000, "");
        // Set 2 legs with 2000: a tick raises movement speed from the base .10 to .12, and a jump
        // at .42 becomes .64 for 400.
        TechArmorEvents.tick(player);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        helper.assertTrue(Math.abs(speed.getValue() - .12) < .001, "Exo speed missing");
        player.setDeltaMovement(0, .42, 0);
        TechArmorEvents.jump(new LivingEvent.LivingJumpEvent(player));
        helper.assertTrue(Math.abs(player.getDeltaMovement().y - .64) < .001
                && TechArmorItem.energy(legs) == 1600, "Jump cost wrong");
        // The attribute instance fetched earlier is read again after unequipping and ticking, so
        // the bonus must be gone from the player's own attribute.
        player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        TechArmorEvents.tick(player);
        helper.assertTrue(Math.abs(speed.getValue() - .10) < .001,
                "Speed remained after removal");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void minerMagnetHonorsPickupDelayAndOwner(GameTestHelper helper) {
        Player player = player(helper);
        // Set 1 chest with 2000. The drop sits two blocks along +x with a pickup delay of 20, so
        // the magnet must spend nothing.
        ItemStack chest = armor(player, 1, 1, 1000, "");
        Vec3 position = player.position().add(2, 0, 0);
        ItemEntity drop = new ItemEntity(helper.getLevel(), position.x, position.y, position.z,
                new ItemStack(Items.IRON_INGOT));
        drop.setDeltaMovement(Vec3.ZERO);
        drop.setPickUpDelay(20);
        helper.getLevel().addFreshEntity(drop);
        TechArmorEvents.magnet(player, chest);
        helper.assertTrue(TechArmorItem.energy(chest) == 2000,
                "Magnet ignored pickup delay");
        // The delay is cleared, then the drop reloads with a random Owner UUID in its tag; an
        // owned drop must still be ignored.
        drop.setNoPickUpDelay();
        CompoundTag serialized = drop.saveWithoutId(new CompoundTag());
        serialized.putUUID("Owner", UUID.randomUUID());
        drop.load(serialized);
        TechArmorEvents.magnet(player, chest);
        helper.assertTrue(TechArmorItem.energy(chest) == 2000,
                "Magnet stole owned drop");

        // An unowned drop with no delay costs 4 (2000 to 1996) and is pulled toward the player, so
        // its x velocity turns negative.
        ItemEntity free = new ItemEntity(helper.getLevel(), position.x, position.y, position.z,
                new ItemStack(Items.GOLD_INGOT));
        free.setDeltaMovement(Vec3.ZERO);
        free.setNoPickUpDelay();
        helper.getLevel().addFreshEntity(free);
        TechArmorEvents.magnet(player, chest);
        helper.assertTrue(TechArmorItem.energy(chest) == 1996
                && free.getDeltaMovement().x < 0D, "Magnet did not attract safely");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", batch = "tech_armor", timeoutTicks = 60)
    public static void headlampMakesRealLightAndExpires(GameTestHelper helper) {
        Player player = player(helper);
        // Set 1 helmet with 2000.
        ItemStack head = armor(player, 1, 0, 1000, "");
        var position = TechArmorEvents.lightPosition(player);
        // Forcing the chunk holding the light position keeps it loaded for block ticks; the
        // delayed check releases it afterwards.
        helper.getLevel().setChunkForced(position.getX() >> 4, position.getZ() >> 4, true);
        // Round the game time up to a multiple of 10 ticks
        helper.getLevel().getServer().getWorldData().overworldData().setGameTime(
                ((helper.getLevel().getGameTime() + 9L) / 10L) * 10L);
        // With game time on a multiple of ten (e.g. 1234 becomes (1243/10)*10 = 1240), one tick
        // must place a light block of emission 13 and spend 10.
        TechArmorEvents.tick(player);
        helper.assertTrue(helper.getLevel().getBlockState(position)
                .is(TechArmorContent.LIGHT.get()) && helper.getLevel()
                .getBlockState(position).getLightEmission() == 13 && TechArmorItem.energy(head) == 1990,
                "Lamp not emitting/cost incorrect");
        // After the helmet is removed, the light must be air within 25 ticks. The failure message
        // reports whether a tick for it was still scheduled.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        helper.runAfterDelay(25, () -> {
            helper.assertTrue(helper.getLevel().getBlockState(position).isAir()
                    && !helper.getLevel().getBlockState(position).is(TechArmorContent.LIGHT.get()),
                    "Orphan light remained; scheduled=" + helper.getLevel().getBlockTicks()
                    .hasScheduledTick(position, TechArmorContent.LIGHT.get()));
            helper.getLevel().setChunkForced(position.getX() >> 4, position.getZ() >> 4, false);
            helper.succeed();
        });
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void craftingRepairReturnsContentsAndGrindstoneBlocksLoss(GameTestHelper helper) {
        Player player = player(helper);
        // Set 2 chest with 10000 in the cell, the cargo module and 4 diamonds; the copy makes a
        // second identical loaded stack.
        ItemStack loaded = armor(player, 2, 1, 5000, "cargo");
        NonNullList<ItemStack> contents = TechArmorItem.contents(loaded);
        contents.set(2, new ItemStack(Items.DIAMOND, 4));
        TechArmorItem.contents(loaded, contents);
        ItemStack second = loaded.copy();
        // Placing loaded armor in a grindstone must be canceled.
        GrindstoneEvent.OnPlaceItem grind = new GrindstoneEvent.OnPlaceItem(loaded, second, -1);
        TechArmorEvents.grindstone(grind);
        helper.assertTrue(grind.isCanceled(), "Grindstone could lose loaded contents");

        // A craft event with both stacks as grid inputs must empty both. Each input's contents
        // come back once: 8 diamonds and 20000 charge in total.
        SimpleContainer craftingGrid = new SimpleContainer(loaded, second);
        TechArmorEvents.crafted(new PlayerEvent.ItemCraftedEvent(player,
                new ItemStack(loaded.getItem()), craftingGrid));
        helper.assertTrue(!TechArmorEvents.loaded(loaded) && !TechArmorEvents.loaded(second)
                && player.getInventory().items.stream().filter(stack -> stack.is(Items.DIAMOND))
                .mapToInt(ItemStack::getCount).sum() == 8
                && player.getInventory().items.stream().filter(stack -> stack.is(
                SyrofenTechnology.ENERGY_CELL.get())).mapToInt(EnergyCellItem::charge)
                .sum() == 20000, "Craft repair lost/duplicated contents");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void actualWornArmorBreakReturnsBatteryModuleAndCargoOnce(GameTestHelper helper) {
        // Uses a server player placed in the level rather than a mock player, and equips a loaded
        // set 2 chest on it.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        ItemStack chest = armor(player, 2, 1, 5000, "cargo");
        NonNullList<ItemStack> contents = TechArmorItem.contents(chest);
        contents.set(2, new ItemStack(Items.DIAMOND, 4));
        TechArmorItem.contents(chest, contents);
        // Damage is set one below the maximum, so the single point in hurtAndBreak breaks it.
        chest.setDamageValue(chest.getMaxDamage() - 1);

        chest.hurtAndBreak(1, player, EquipmentSlot.CHEST);
        helper.assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(),
                "Armor did not break");
        // Breaking must return the 10000 cell, the 4 diamonds and one cargo module, each exactly
        // once.
        helper.assertTrue(player.getInventory().items.stream()
                .filter(stack -> stack.is(SyrofenTechnology.ENERGY_CELL.get()))
                .mapToInt(EnergyCellItem::charge).sum() == 10000
                && player.getInventory().items.stream().filter(stack -> stack.is(Items.DIAMOND))
                .mapToInt(ItemStack::getCount).sum() == 4
                && player.getInventory().items.stream().filter(stack -> stack.is(
                ProductionRecipes.item("armor_cargo_module"))).mapToInt(ItemStack::getCount)
                .sum() == 1, "Broken armor contents lost/duplicated");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void paidServerFlightResetsFloatingCounterWithoutGrantingCreativeFlight(
            GameTestHelper helper) throws Exception {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setOnGround(false);
        ItemStack chest = armor(player, 2, 1, 5000, "flight");
        // Server-side counter of ticks the player has spent floating
        Field counter = ObfuscationReflectionHelper.findField(
                ServerGamePacketListenerImpl.class, "f_9737_");
        // Seeds the counter with 70 ticks.
        counter.setInt(player.connection, 70);

        // One paid thrust call must reset the counter to 0 and spend 800 of 10000, while leaving
        // mayfly and flying off.
        TechArmorEvents.flight(player, chest, true);
        helper.assertTrue(counter.getInt(player.connection) == 0
                && !player.getAbilities().mayfly && !player.getAbilities().flying
                && TechArmorItem.energy(chest) == 9200,
                "Powered server flight not acknowledged safely");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void divingModuleSuppliesAirAndConsumesOnlyChestEnergy(GameTestHelper helper) {
        Player player = player(helper);
        // No gravity keeps the player in place inside the water placed at eye level and below.
        player.setNoGravity(true);
        ItemStack chest = armor(player, 2, 1, 5000, "diving");
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        helper.getLevel().setBlockAndUpdate(eye, Blocks.WATER.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(eye.below(), Blocks.WATER.defaultBlockState());
        // Two base ticks refresh the fluid state that isUnderWater reads before the check.
        player.baseTick();
        player.baseTick();
        helper.assertTrue(player.isUnderWater(), "Test player not submerged");
        player.setAirSupply(10);
        int before = TechArmorItem.energy(chest);
        TechArmorEvents.tick(player);
        // From air 10, one tick must raise air to 18 and take exactly 10 from the chest.
        helper.assertTrue(player.getAirSupply() == 18
                && TechArmorItem.energy(chest) == before - 10,
                "Diving air or cost wrong");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "tech_armor")
    public static void everyArmorAndModuleCraftHasAnUnambiguousRealResult(GameTestHelper helper) {
        int checked = 0;
        // Only shaped recipes whose result is tech armor or a module item are checked; the rest
        // are skipped.
        for (RecipeHolder<?> holder : helper.getLevel().getRecipeManager().getRecipes()) {
            ItemStack result = holder.value().getResultItem(helper.getLevel().registryAccess());
            if (!(holder.value() instanceof ShapedRecipe shaped)
                    || !(result.getItem() instanceof TechArmorItem
                    || TechArmorNetwork.moduleItem(result))) continue;
            // Rebuilds the grid from the first item of each ingredient, with an empty stack where
            // the ingredient is empty.
            CraftingInput input = CraftingInput.of(shaped.getWidth(), shaped.getHeight(),
                    shaped.getIngredients().stream()
                    .map(ingredient -> ingredient.isEmpty() ? ItemStack.EMPTY
                            : ingredient.getItems()[0].copy()).toList());
            // Asks the manager which crafting recipe that grid matches; orElseThrow throws if none
            // does.
            var match = helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING,
                    input, helper.getLevel()).orElseThrow();
            ItemStack assembled = match.value().assemble(input, helper.getLevel().registryAccess());
            // The matched recipe must assemble the same item, or another recipe claims this grid.
            helper.assertTrue(assembled.is(result.getItem()), "Ambiguous craft: "
                    + holder.id() + " yielded " + assembled.getHoverName().getString());
            checked++;
        }
        // Exactly 16 armor and module recipes are expected to be checked.
        helper.assertTrue(checked == 16, "Armor recipes missing");
        helper.succeed();
    }
}

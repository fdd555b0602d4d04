/*
 * Boots the game with its client side, lays a 13 by 13 stone floor and joins a mock server player
 * to the client. Each test acts through Minecraft's client game mode and screens, then reads the
 * server side straight from block entities, entities or the player. use() right-clicks with client
 * ticks around the click and returns the open screen. button() finds a visible, active button by
 * the start of its translated label, and press() clicks it between ticks. screen() chains these
 * for one device: open, press, check the server, check the next label is painted, then close with
 * Escape.
 */
package ru.syrofen.technology.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import ru.syrofen.technology.*;
import standin.GameTestRunner;
import standin.Launcher;

/** The mod's screens on the stand-in client: a player's use opens the menu's screen, its buttons change the server side. */
class ScreenTests {
    private final Minecraft mc = Minecraft.getInstance();
    private GameTestHelper world;
    private ServerPlayer player;

    @BeforeEach
    void join() throws Exception {
        Launcher.boot(true);
        world = new GameTestHelper(new MinecraftServer().overworld(), GameTestRunner.ORIGIN);
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) world.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        player = world.makeMockServerPlayerInLevel();
        player.setPos(Vec3.atBottomCenterOf(world.absolutePos(new BlockPos(0, 1, 0))));
        // Joins the client to this player; the client-side calls below pass mc.player, not the
        // server player.
        mc.join(player);
    }

    /**
     * Puts item in the server player's hand, then clicks the centre of pos's top face through the
     * client game mode. The ticks before and after the click let the held item and any menu opened
     * in reply reach the client before mc.screen is read, which is null when nothing opened.
     */
    private Screen use(BlockPos pos, Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        mc.tick();
        BlockPos at = world.absolutePos(pos);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        mc.tick();
        return mc.screen;
    }

    /**
     * Matches on the start of the translated label, so a button whose text adds more after the
     * key's text still counts. Hidden or inactive buttons are skipped, and the first match in
     * children order wins. If none matches it throws an AssertionError naming the label and
     * screen, so a bare button() call asserts that the button is there.
     */
    private Button button(String label) {
        return mc.screen.children().stream().filter(w -> w instanceof Button b && b.visible && b.active && b.getMessage().getString().startsWith(Component.translatable(label).getString()))
            .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("No button " + label + " on " + mc.screen));
    }

    private void press(String label) {
        mc.tick();
        var button = button(label);
        // Clicks one pixel inside the button's top-left corner with the left mouse button (0),
        // through the screen so its own click handling runs.
        mc.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        mc.tick();
    }

    /**
     * Checks one device screen end to end. With block null, the device is placed by using place on
     * the block below pos; the hit is on the top face, so it lands at pos. The screen is opened
     * with an empty hand and label is pressed, after which server must hold. The after button must
     * then show both FactoryGui.FRAME and FactoryGui.WHITE among the pixels in its rectangle, and
     * Escape must close the screen and return the server player to its inventory menu.
     */
    private void screen(Block block, BlockPos pos, Item place, Class<?> type, String label, String after, BooleanSupplier server) {
        if (block != null) world.setBlock(pos, block);
        else use(pos.below(), place);
        assertInstanceOf(type, use(pos, Items.AIR), "screen for " + type.getSimpleName());
        press(label);
        assertTrue(server.getAsBoolean(), type.getSimpleName() + " button did not reach the server");
        var button = button(after);
        var image = mc.render(0, 0);
        var colors = new HashSet<Integer>();
        for (int x = button.getX(); x < button.getX() + button.getWidth(); x++) for (int y = button.getY(); y < button.getY() + button.getHeight(); y++) colors.add(image.getRGB(x, y));
        assertTrue(colors.containsAll(List.of(FactoryGui.FRAME, FactoryGui.WHITE)), "button not painted");
        mc.key(GLFW.GLFW_KEY_ESCAPE, true);
        assertTrue(mc.screen == null && player.containerMenu == player.inventoryMenu, "Esc did not close the menu");
    }

    /**
     * The block entity type comes from the call site; where the result's own method is called
     * inside a lambda nothing gives T a target type, so those calls name it as this.<Type>at(pos).
     */
    private <T extends BlockEntity> T at(BlockPos pos) { return world.getBlockEntity(pos); }

    @Test
    void blockScreensShowTheirMenusAndButtonsReachTheServer() {
        String gui = "gui.lectoriatechnology.";
        // The devices stand apart on the floor around the player at the origin; production and
        // cistern are placed by their items instead of setBlock.
        BlockPos machine = new BlockPos(2, 1, 0), storage = new BlockPos(-2, 1, 0), pack = new BlockPos(0, 1, 2), pipe = new BlockPos(0, 1, -2),
            dock = new BlockPos(2, 1, 2), lift = new BlockPos(-2, 1, 2), anchor = new BlockPos(-2, 1, -2), panel = new BlockPos(2, 1, -2),
            production = new BlockPos(-4, 1, 4), cistern = new BlockPos(4, 1, -4);
        // Each device's first button turns it off or switches its mode, and the predicate reads
        // the new state from its block entity; for the item pipe and the cistern the new mode is
        // the blacklist and fluid output.
        screen(SyrofenTechnology.GENERATOR.get(), machine, null, MachineScreen.class, gui + "disable", gui + "enable", () -> DeviceControls.enabled(at(machine)) == 0);
        screen(SyrofenTechnology.BATTERY_BOX.get(), storage, null, StorageScreen.class, gui + "disable", gui + "enable", () -> DeviceControls.enabled(at(storage)) == 0);
        screen(SyrofenTechnology.BACKPACK.get(), pack, null, BackpackScreen.class, gui + "disable", gui + "enable", () -> !this.<BackpackEntity>at(pack).enabled());
        screen(SyrofenTechnology.ITEM_PIPE.get(), pipe, null, ItemPipeScreen.class, gui + "manage_whitelist", gui + "manage_blacklist", () -> this.<ItemPipeEntity>at(pipe).blacklist());
        screen(SyrofenTechnology.DOCK.get(), dock, null, DockScreen.class, gui + "dock_charge_on", gui + "dock_charge_off", () -> !this.<DockEntity>at(dock).charging());
        screen(SyrofenTechnology.LIFT_DRIVE.get(), lift, null, LiftScreen.class, gui + "lift_pause", gui + "lift_resume", () -> !this.<LiftDriveEntity>at(lift).enabled());
        screen(SyrofenTechnology.CHUNK_ANCHOR.get(), anchor, null, ChunkAnchorScreen.class, gui + "anchor_on", gui + "anchor_off", () -> DeviceControls.enabled(at(anchor)) == 0);
        screen(null, production, SyrofenTechnology.CNC_ITEM.get(), ProductionScreen.class, gui + "production_on", gui + "production_off", () -> DeviceControls.enabled(at(production)) == 0);
        screen(null, cistern, SyrofenTechnology.CISTERN_ITEM.get(), CisternScreen.class, gui + "cistern_input", gui + "cistern_output", () -> this.<CisternEntity>at(cistern).outputsFluid());
        world.setBlock(panel, SyrofenTechnology.FACTORY_PANEL.get());
        assertInstanceOf(FactoryPanelScreen.class, use(panel, Items.AIR));
        // On the panel, the generator's name selects the generator disabled at the start of this
        // test, and manage_toggle switches it, so its enabled value must go from 0 back to 1.
        press("block.lectoriatechnology.solid_fuel_generator");
        press(gui + "manage_toggle");
        assertEquals(1, DeviceControls.enabled(at(machine)), "The panel did not switch the generator back on");
    }

    @Test
    void deviceSettingsOpenThroughTheEngineeringTablet() {
        BlockPos machine = new BlockPos(2, 1, 0);
        world.setBlock(machine, SyrofenTechnology.FURNACE.get());
        // Used on the furnace, the engineering tablet must open DeviceSettingsScreen; pausing
        // there must set the furnace's enabled value to 0, and the resume button must then be
        // shown.
        assertInstanceOf(DeviceSettingsScreen.class, use(machine, SyrofenTechnology.ENGINEERING_TABLET.get()));
        press("gui.lectoriatechnology.manage_pause");
        assertEquals(0, DeviceControls.enabled(at(machine)));
        button("gui.lectoriatechnology.manage_resume");
    }

    @Test
    void teleporterRenameBoxSendsTheRenamePacket() {
        BlockPos root = new BlockPos(0, 1, 2);
        use(root.below(), SyrofenTechnology.TELEPORTER_ITEM.get());
        assertInstanceOf(TeleporterScreen.class, use(root, Items.AIR));
        // The name is typed with spaces around it; after the rename the station must hold it
        // trimmed to Home base.
        mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("  Home base ");
        press("gui.lectoriatechnology.manage_rename");
        assertEquals("Home base", this.<TeleporterEntity>at(root).stationName());
        press("gui.lectoriatechnology.teleport_on");
        // teleport_on must turn into teleport_off, which button() asserts by finding it.
        button("gui.lectoriatechnology.teleport_off");
    }

    @Test
    void remoteRigScreensFromItsEntityAndFromTheController() {
        // The rig item is used on the floor's top face at (0, 0, 2); the rig is then looked up
        // within 4 blocks of the origin, and getFirst() throws if none was spawned.
        use(new BlockPos(0, 0, 2), SyrofenTechnology.REMOTE_RIG_ITEM.get());
        var rig = world.getLevel().getEntitiesOfClass(RemoteRigEntity.class, new AABB(world.absolutePos(BlockPos.ZERO)).inflate(4)).getFirst();
        var battery = new ItemStack(SyrofenTechnology.LARGE_BATTERY.get());
        // The rig gets a large battery charged with 100000 in its slot 0 before it is driven.
        EnergyCellItem.charge(battery, 100000);
        rig.setItem(0, battery);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.REMOTE_CONTROLLER.get()));
        mc.tick();
        // The controller is first used on the rig, then used in the air, which must open the
        // remote control screen.
        mc.gameMode.interact(mc.player, rig, InteractionHand.MAIN_HAND);
        mc.tick();
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(RemoteRigControlScreen.class, mc.screen);
        var start = rig.position();
        // W stays held through 20 rounds of one client and one server tick; the rig must end more
        // than one block further along z.
        mc.key(GLFW.GLFW_KEY_W, true);
        for (int i = 0; i < 20; i++) {
            mc.tick();
            world.getLevel().getServer().tickServer(() -> true);
        }
        assertTrue(rig.position().z > start.z + 1, "W did not drive the rig forward");
        mc.key(GLFW.GLFW_KEY_ESCAPE, true);
        // Escape must both close the screen and clear the rig's operator.
        assertTrue(mc.screen == null && rig.operator() == null, "Esc did not end the session");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        mc.tick();
        // With an empty hand the same interaction opens the rig's own menu, where disable must
        // turn the rig off.
        mc.gameMode.interact(mc.player, rig, InteractionHand.MAIN_HAND);
        assertInstanceOf(RemoteRigScreen.class, mc.screen);
        press("gui.lectoriatechnology.disable");
        assertTrue(!rig.enabled());
        button("gui.lectoriatechnology.enable");
    }

    /**
     * Taps a key: pressed for one client tick, then released.
     */
    private void key(int key) {
        mc.key(key, true);
        mc.tick();
        mc.key(key, false);
    }

    @Test
    void techArmorKeysMenuAndHud() {
        // The helmet's slot 0 gets an accumulator charged with 20000, and the changed list is
        // written back with the two-argument contents call before the helmet is worn.
        var helmet = new ItemStack(ProductionRecipes.item("engineer_helmet"));
        var contents = TechArmorItem.contents(helmet);
        contents.set(0, new ItemStack(SyrofenTechnology.ACCUMULATOR.get()));
        EnergyCellItem.charge(contents.get(0), 20000);
        TechArmorItem.contents(helmet, contents);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        BlockPos machine = new BlockPos(2, 1, 0);
        world.setBlock(machine, SyrofenTechnology.GENERATOR.get());
        // Yaw -90 faces +x and pitch 30 looks down, so the player at the origin looks toward the
        // generator two blocks east; ten client ticks run before the frame is read.
        player.setYRot(-90);
        player.setXRot(30);
        for (int i = 0; i < 10; i++) mc.tick();
        // getRGB returns ARGB, so >>> 24 keeps the alpha byte; at (9, 26) it must be 0xCC, the
        // alpha the test expects of the inspection panel.
        assertEquals(0xCC, mc.render(0, 0).getRGB(9, 26) >>> 24, "no inspection panel on the HUD");
        // V is held across one tick for the boost and then released; G is tapped to open the armor
        // screen.
        mc.key(GLFW.GLFW_KEY_V, true);
        mc.tick();
        assertTrue(TechArmorNetwork.boost(player), "V did not boost");
        mc.key(GLFW.GLFW_KEY_V, false);
        key(GLFW.GLFW_KEY_G);
        assertInstanceOf(TechArmorScreen.class, mc.screen);
        press("gui.lectoriatechnology.manage_pause");
        // Pausing on the armor screen must disable the worn helmet, read back from the head slot.
        assertTrue(!TechArmorItem.enabled(player.getItemBySlot(EquipmentSlot.HEAD)));
        button("gui.lectoriatechnology.manage_resume");
    }

    @Test
    void handbookKeepsFavouritesAndHistoryAcrossAReopen(@TempDir Path dir) throws Exception {
        // The client's game directory points at a fresh temporary folder, so the favourites and
        // history read later come only from this test.
        mc.gameDirectory = dir.toFile();
        key(GLFW.GLFW_KEY_H);
        assertInstanceOf(HandbookScreen.class, mc.screen);
        mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("electric_drill");
        var frame = mc.render(0, 0);
        // getRGB over the whole frame returns every pixel in one array; the check passes if any of
        // them is FactoryGui.BODY.
        assertTrue(Arrays.stream(frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth())).anyMatch(rgb -> rgb == FactoryGui.BODY), "The background was painted over the handbook");
        // A click at (20, 90) selects the entry the electric_drill search left there, before it is
        // marked as a favourite.
        mc.screen.mouseClicked(20, 90, 0);
        press("gui.lectoriatechnology.handbook_favorite");
        key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(mc.screen == null);
        // A new HandbookMemory must read back what the screen stored on closing: the drill in both
        // favourites and history.
        var saved = new HandbookMemory();
        assertTrue(saved.favorites.contains("lectoriatechnology:electric_drill") && saved.history.contains("lectoriatechnology:electric_drill"), "not saved");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SyrofenTechnology.ENGINEERING_TABLET.get()));
        mc.tick();
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(HandbookScreen.class, mc.screen);
        // Each category button is pressed in turn. The favourites button is only checked for
        // presence. Then the entry clicked at (20, 90) must offer unfavorite, showing that a
        // favourite survived the reopen.
        for (var category : List.of("mod", "all", "materials", "machines", "networks", "energy", "tools", "decor", "armor"))
            press("gui.lectoriatechnology.handbook_cat_" + category);
        button("gui.lectoriatechnology.handbook_cat_favorites");
        mc.render(0, 0);
        mc.screen.mouseClicked(20, 90, 0);
        mc.render(0, 0);
        button("gui.lectoriatechnology.handbook_unfavorite");
    }

    @Test
    void clientModeRegistersEveryScreenRendererKeyAndOverlay() {
        // Entries outside the mod's namespace pass; each of the mod's menu types needs a screen
        // and each of its entity types a renderer.
        for (var menu : ForgeRegistries.MENU_TYPES.getValues())
            assertTrue(!ForgeRegistries.MENU_TYPES.getKey(menu).getNamespace().equals("lectoriatechnology") || MenuScreens.SCREENS.containsKey(menu), "no screen");
        for (var type : ForgeRegistries.ENTITY_TYPES.getValues())
            assertTrue(!ForgeRegistries.ENTITY_TYPES.getKey(type).getNamespace().equals("lectoriatechnology") || Launcher.RENDERERS.entityRenderers.containsKey(type), "no renderer");
        // Every registered renderer factory and overlay layer must build a non-null object, and
        // the counts fix how many block entity renderers (4) and layers (6) are registered.
        Launcher.RENDERERS.entityRenderers.values().forEach(renderer -> assertNotNull(renderer.create(new EntityRendererProvider.Context())));
        Launcher.RENDERERS.blockEntityRenderers.values().forEach(renderer -> assertNotNull(renderer.create(new BlockEntityRendererProvider.Context())));
        Launcher.LAYERS.layers.values().forEach(layer -> assertNotNull(layer.get()));
        assertEquals(4, Launcher.RENDERERS.blockEntityRenderers.size());
        assertEquals(6, Launcher.LAYERS.layers.size());
        // The registered key mappings, sorted by name, must be exactly these three.
        assertEquals(List.of("key.lectoriatechnology.armor", "key.lectoriatechnology.armor_boost", "key.lectoriatechnology.handbook"),
            Launcher.KEYS.mappings.stream().map(KeyMapping::getName).sorted().toList());
        assertTrue(mc.layers.layers.containsKey(ResourceLocation.fromNamespaceAndPath("lectoriatechnology", "tech_armor")));
    }

    @Test
    void screensTooltipsAndMessagesReadInEnglish() throws Exception {
        var keys = new TreeSet<String>();
        // Matches string literals such as "gui.lectoriatechnology.disable": letters, a dot,
        // optional parts, the namespace and an optional suffix ending in a word character. A
        // literal followed by + is skipped, and so is "gui.lectoriatechnology." itself, since a
        // suffix cannot end with a dot; prefixes joined to other text are therefore not taken as
        // keys.
        var literal = Pattern.compile("\"([a-zA-Z]+\\.(?:[\\w.]*\\.)?lectoriatechnology(?:\\.[\\w.]*\\w)?)\"(?!\\s*\\+)");
        // Sources are read from ../src/main/java relative to the working directory, leaving out
        // files whose names end in Tests.java.
        try (var files = Files.walk(Path.of("../src/main/java"))) {
            for (var file : files.filter(f -> f.toString().endsWith(".java") && !f.toString().endsWith("Tests.java")).toList())
                for (var found = literal.matcher(Files.readString(file)); found.find(); ) keys.add(found.group(1));
        }
        ForgeRegistries.ITEMS.getValues().stream().filter(item -> ForgeRegistries.ITEMS.getKey(item).getNamespace().equals(SyrofenTechnology.ID))
            .forEach(item -> keys.add(item.getDescriptionId()));
        Launcher.KEYS.mappings.forEach(mapping -> keys.add(mapping.getName()));
        // Component.translatable gives back the key itself when no English text exists, so those
        // keys are the missing ones; requiring more than 300 keys stops an empty scan from
        // passing.
        var missing = keys.stream().filter(key -> Component.translatable(key).getString().equals(key)).toList();
        assertTrue(keys.size() > 300 && missing.isEmpty(), "No English text for " + missing);

        var shown = new ArrayList<String>();
        var client = ServerPlayer.clientMessage;
        // Wraps the server's message hook so each message sent to a player is recorded and still
        // handed to the previous handler, which lets the later check see it painted.
        ServerPlayer.clientMessage = (target, message, actionBar) -> { shown.add(message.getString()); client.show(target, message, actionBar); };
        BlockPos cable = new BlockPos(1, 1, 0);
        world.setBlock(cable, SyrofenTechnology.CABLE.get());
        var before = mc.render(0, 0);
        // Right-clicking a cable with an empty hand must send exactly one message, the cable's
        // status line.
        use(cable, Items.AIR);
        assertEquals(List.of("Cable: LV, 32 EU/t, network ready"), shown);
        var after = mc.render(0, 0);
        boolean painted = false;
        // Only the bottom 80 pixel rows are compared; any pixel there that differs from the frame
        // before the click counts as the message being painted.
        for (int x = 0; x < after.getWidth(); x++) for (int y = after.getHeight() - 80; y < after.getHeight(); y++) painted |= after.getRGB(x, y) != before.getRGB(x, y);
        assertTrue(painted, "The message was not painted on the client's screen");
    }
}

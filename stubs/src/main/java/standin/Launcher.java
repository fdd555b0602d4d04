// Stand-in for Forge's mod loader: finds the @Mod, registers its content and subscribers (and with client, the client's), then starts a server or runs the GameTests
package standin;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loads a single mod and posts every RegisterEvent and setup event on one thread, whereas Forge
 * loads many mods and dispatches setup events such as FMLCommonSetupEvent in parallel.
 */
public final class Launcher {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;", SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;",
        HOLDER = "Lnet/minecraftforge/gametest/GameTestHolder;";
    private static String modId;
    private static List<Class<?>> holders;
    private static Map<String, List<Class<?>>> found;
    private static EventBus modBus;
    private static boolean client;
    // What the client registration events registered (screens are in MenuScreens, HUD layers in Minecraft.layers)
    public static final RegisterKeyMappingsEvent KEYS = new RegisterKeyMappingsEvent();
    public static final EntityRenderersEvent.RegisterRenderers RENDERERS = new EntityRenderersEvent.RegisterRenderers();
    public static final EntityRenderersEvent.RegisterLayerDefinitions LAYERS = new EntityRenderersEvent.RegisterLayerDefinitions();

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        var tests = boot(mode.equals("client"));
        if (mode.equals("gametest")) System.exit(GameTestRunner.runAll(GameTestRunner.tests(tests, List.of(args).subList(1, args.length))) > 0 ? 1 : 0);
        new MinecraftServer();
        System.out.println("Server started with " + modId);
        print("blocks", ForgeRegistries.BLOCKS);
        print("items", ForgeRegistries.ITEMS);
        print("block entity types", ForgeRegistries.BLOCK_ENTITY_TYPES);
        print("entity types", ForgeRegistries.ENTITY_TYPES);
        print("menus", ForgeRegistries.MENU_TYPES);
        if (!client) return;
        print("screens", MenuScreens.SCREENS.keySet().stream().map(ForgeRegistries.MENU_TYPES::getKey));
        print("block entity renderers", RENDERERS.blockEntityRenderers.keySet().stream().map(ForgeRegistries.BLOCK_ENTITY_TYPES::getKey));
        print("entity renderers", RENDERERS.entityRenderers.keySet().stream().map(ForgeRegistries.ENTITY_TYPES::getKey));
        print("key mappings", KEYS.mappings.stream().map(KeyMapping::getName));
        print("layer definitions", LAYERS.layers.keySet().stream().map(layer -> layer.model() + "#" + layer.layer()));
        print("HUD layers", Minecraft.getInstance().layers.layers.keySet().stream());
        if (args.length == 3) screenshot(ResourceLocation.parse(args[1]), new File(args[2]));
    }

    // A player joins the client, uses the block and the client's screen is saved as a PNG
    private static void screenshot(ResourceLocation block, File file) throws Exception {
        var world = new GameTestHelper(new MinecraftServer().overworld(), GameTestRunner.ORIGIN);
        var pos = new BlockPos(0, 1, 0);
        world.setBlock(pos.below(), Blocks.STONE);
        world.setBlock(pos, ForgeRegistries.BLOCKS.getValue(block));
        var player = world.makeMockServerPlayerInLevel();
        player.setPos(Vec3.atBottomCenterOf(world.absolutePos(pos.north())));
        var mc = Minecraft.getInstance();
        mc.join(player);
        var at = world.absolutePos(pos);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        mc.tick();
        ImageIO.write(mc.render(0, 0), "png", file);
        System.out.println("Saved " + (mc.screen == null ? "the HUD" : mc.screen.getClass().getSimpleName()) + " to " + file);
    }

    private static void print(String what, Stream<?> names) {
        var list = names.map(String::valueOf).sorted().toList();
        System.out.println(list.size() + " " + what + ": " + String.join(", ", list));
    }

    private static <V> void print(String what, IForgeRegistry<V> registry) {
        var names = registry.getValues().stream().map(registry::getKey).filter(key -> key.getNamespace().equals(modId)).map(key -> key.getPath()).toList();
        System.out.println(names.size() + " " + what + ": " + String.join(", ", names));
    }

    public static synchronized List<Class<?>> boot(boolean client) throws Exception {
        if (holders == null) start(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        else if (client && !Launcher.client) subscribe(Dist.CLIENT, true);
        if (client && !Launcher.client) {
            Launcher.client = true;
            modBus.post(new FMLClientSetupEvent());
            modBus.post(KEYS);
            modBus.post(LAYERS);
            modBus.post(RENDERERS);
            modBus.post(new AddGuiOverlayLayersEvent(Minecraft.getInstance().layers));
        }
        return holders;
    }

    // Registers the subscribers of the given side (onlyThere: those not also on the other side, for a client started after the server)
    private static void subscribe(Dist dist, boolean onlyThere) {
        for (Class<?> subscriber : found.getOrDefault(SUBSCRIBER, List.of())) {
            var info = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (info != null && (info.modid().isEmpty() || info.modid().equals(modId)) && List.of(info.value()).contains(dist) && !(onlyThere && info.value().length > 1))
                (info.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }
    }

    private static void start(Dist dist) throws Exception {
        var loader = Launcher.class.getClassLoader();
        var toml = loader.getResource("META-INF/mods.toml");
        List<Path> roots;
        if (toml != null) {
            try (var in = toml.openStream()) {
                // Only the first modId = "..." match in mods.toml is taken, by pattern rather than
                // by parsing the TOML as Forge does, so a file listing several mods keeps its
                // first id.
                var id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (id.find()) modId = id.group(1);
            }
            URI uri = toml.toURI();
            roots = List.of(uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/") : Path.of(uri).getParent().getParent());
        } else {
            roots = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).map(Path::of).filter(Files::isDirectory).toList();
        }
        found = new HashMap<>();
        for (Path root : roots) try (var files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1), name = root.relativize(file).toString();
                for (String annotation : List.of(MOD, SUBSCRIBER, HOLDER))
                    if (bytes.contains(annotation)) found.computeIfAbsent(annotation, a -> new ArrayList<>())
                        .add(Class.forName(name.substring(0, name.length() - 6).replace(file.getFileSystem().getSeparator(), "."), false, loader));
            }
        }
        Class<?> mod = found.getOrDefault(MOD, List.of()).stream().filter(c -> c.isAnnotationPresent(Mod.class)
            && (modId == null || c.getAnnotation(Mod.class).value().equals(modId))).findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class found"));
        modId = mod.getAnnotation(Mod.class).value();

        for (String vanilla : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.entity.EntityType")) Class.forName(vanilla);
        modBus = new EventBus();
        // Only a constructor taking FMLJavaModLoadingContext is looked up, so a @Mod class with
        // just a no-argument constructor fails here with NoSuchMethodException, whereas Forge
        // accepts that constructor too.
        mod.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus));
        subscribe(dist, false);

        // Keyed registries (armor materials) come before items, whose armor needs their holders; creative tabs come last
        var tabs = ForgeRegistries.keyed(Registries.CREATIVE_MODE_TAB);
        var order = new ArrayList<IForgeRegistry<?>>(List.of(ForgeRegistries.BLOCKS));
        ForgeRegistries.KEYED.values().stream().filter(registry -> registry != tabs).forEach(order::add);
        order.addAll(List.of(ForgeRegistries.ITEMS, ForgeRegistries.BLOCK_ENTITY_TYPES, ForgeRegistries.MENU_TYPES, ForgeRegistries.ENTITY_TYPES, tabs));
        for (var registry : order) modBus.post(new RegisterEvent(registry));
        modBus.post(new FMLCommonSetupEvent());
        holders = found.getOrDefault(HOLDER, List.of()).stream().filter(c -> c.isAnnotationPresent(GameTestHolder.class)).toList();
    }
}

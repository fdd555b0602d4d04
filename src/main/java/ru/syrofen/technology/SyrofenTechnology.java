/*
 * Declares the mod's blocks, items, block entity types, entity types, menu types and its creative
 * tab through six deferred registers that all use the mod id as namespace, and hands them to the
 * mod event bus when Forge builds the mod. Most entries are static fields whose suppliers only run
 * later, when the registries fire. The constructor then adds more items and the creative tab
 * before attaching each register to the bus. A static map groups the registry handles of the five
 * generated ore metals. Four static lookups scan that map to turn an input stack into crushing,
 * washing or centrifuge output, returning an empty stack when nothing matches.
 */
package ru.syrofen.technology;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Forge creates this class under the annotation's mod id and passes in the loading context; every
 * register below uses the same ID, so the registry names and the mod id share one namespace.
 */
@Mod(SyrofenTechnology.ID)
public final class SyrofenTechnology {
    /**
     * Every registry name gets this namespace, so "rig_dock" becomes lectoriatechnology:rig_dock.
     */
    public static final String ID = "lectoriatechnology";
    /**
     * A DeferredRegister only collects name and supplier pairs. No supplier runs until the
     * register is attached to the bus and its registry event fires, so calling get() on any
     * RegistryObject here before then fails.
     */
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, ID);
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, ID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ID);

    /**
     * Remote rig entity type: a hitbox 2.7 blocks wide and 1.8 tall, eyes 1.45 above its base,
     * tracked by clients within 8 chunks, with position updates sent every 2 ticks; the build
     * string is the full id the type is built under.
     */
    public static final RegistryObject<EntityType<RemoteRigEntity>>
        REMOTE_RIG = ENTITY_TYPES.register("remote_rig", () -> EntityType.Builder
            .of(RemoteRigEntity::new, MobCategory.MISC)
            .sized(2.7f, 1.8f).eyeHeight(1.45f).clientTrackingRange(8).updateInterval(2)
            .build(ID + ":remote_rig"));
    /**
     * "remote_rig" is reused in ENTITY_TYPES, ITEMS and MENUS. That is allowed because a name only
     * has to be unique within one register, and each register targets a different registry.
     */
    public static final RegistryObject<Item> REMOTE_RIG_ITEM =
        ITEMS.register("remote_rig", RemoteRigItem::new);
    public static final RegistryObject<RemoteControllerItem> REMOTE_CONTROLLER =
        ITEMS.register("remote_controller", RemoteControllerItem::new);
    /**
     * IForgeMenuType.create takes a constructor that also receives a network buffer, so the server
     * can send extra data when the menu opens.
     */
    public static final RegistryObject<MenuType<RemoteRigMenu>> REMOTE_RIG_MENU =
        MENUS.register("remote_rig", () -> IForgeMenuType.create(RemoteRigMenu::new));

    public static final RegistryObject<DockBlock> DOCK =
        BLOCKS.register("rig_dock", DockBlock::new);
    /**
     * This supplier calls DOCK.get(), which works only because Forge fills the block registry
     * before the item registry; calling it while this static field initializes would fail.
     */
    public static final RegistryObject<Item> DOCK_ITEM =
        ITEMS.register("rig_dock", () -> new BlockItem(DOCK.get(), new Item.Properties()));
    /**
     * Builder.of lists the blocks that may host this block entity; build(null) attaches no
     * data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<DockEntity>> DOCK_ENTITY =
        ENTITIES.register("rig_dock", () -> BlockEntityType.Builder
            .of(DockEntity::new, DOCK.get()).build(null));
    public static final RegistryObject<MenuType<DockMenu>> DOCK_MENU =
        MENUS.register("rig_dock", () -> IForgeMenuType.create(DockMenu::new));
    public static final RegistryObject<MenuType<MachineMenu>> MACHINE_MENU =
        MENUS.register("machine", () -> IForgeMenuType.create(MachineMenu::new));
    public static final RegistryObject<MenuType<BackpackMenu>> BACKPACK_MENU =
        MENUS.register("backpack", () -> IForgeMenuType.create(BackpackMenu::new));

    public static final RegistryObject<BackpackBlock> BACKPACK =
        BLOCKS.register("accumulator_backpack", BackpackBlock::new);
    public static final RegistryObject<BlockEntityType<BackpackEntity>> BACKPACK_ENTITY =
        ENTITIES.register("accumulator_backpack", () -> BlockEntityType.Builder
            .of(BackpackEntity::new, BACKPACK.get()).build(null));

    public static final RegistryObject<DrillItem> DRILL = ITEMS.register("electric_drill", DrillItem::new);

    public static final RegistryObject<CableSpoolItem> SPOOL_8 =
        ITEMS.register("cable_spool_8", () -> new CableSpoolItem(8));
    public static final RegistryObject<CableSpoolItem> SPOOL_16 =
        ITEMS.register("cable_spool_16", () -> new CableSpoolItem(16));
    public static final RegistryObject<CableSpoolItem> SPOOL_32 =
        ITEMS.register("cable_spool_32", () -> new CableSpoolItem(32));

    public static final RegistryObject<MenuType<StorageMenu>> STORAGE_MENU =
        MENUS.register("storage", () -> IForgeMenuType.create(StorageMenu::new));
    /**
     * These three blocks differ only by the StorageKind they are given and share STORAGE_ENTITY;
     * their block items are registered in the constructor, not here.
     */
    public static final RegistryObject<StorageBlock> BATTERY_BOX =
        BLOCKS.register("battery_box", () -> new StorageBlock(StorageKind.BATTERY_BOX));
    public static final RegistryObject<StorageBlock> BATTERY_BLOCK =
        BLOCKS.register("battery_block", () -> new StorageBlock(StorageKind.BATTERY_BLOCK));
    public static final RegistryObject<StorageBlock> ENERGY_STORAGE =
        BLOCKS.register("energy_storage", () -> new StorageBlock(StorageKind.ENERGY_STORAGE));
    /**
     * One block entity type serves all three storage blocks, so a new StorageKind block also has
     * to be added to this list.
     */
    public static final RegistryObject<BlockEntityType<StorageEntity>> STORAGE_ENTITY =
        ENTITIES.register("storage", () -> BlockEntityType.Builder
            .of(StorageEntity::new, BATTERY_BOX.get(), BATTERY_BLOCK.get(), ENERGY_STORAGE.get())
            .build(null));

    /**
     * Three EnergyCellItem variants that differ only by the constructor number, which grows
     * tenfold at each step: 20,000, 200,000 and 2,000,000.
     */
    public static final RegistryObject<EnergyCellItem> ACCUMULATOR =
        ITEMS.register("accumulator", () -> new EnergyCellItem(20_000));
    public static final RegistryObject<EnergyCellItem> LARGE_BATTERY =
        ITEMS.register("large_battery", () -> new EnergyCellItem(200_000));
    public static final RegistryObject<EnergyCellItem> ENERGY_CELL =
        ITEMS.register("energy_cell", () -> new EnergyCellItem(2_000_000));

    /**
     * Each MachineBlock field is passed one or two boolean flags, and all eleven share
     * MACHINE_ENTITY; their block items are created in the constructor.
     */
    public static final RegistryObject<MachineBlock> GENERATOR =
        BLOCKS.register("solid_fuel_generator", () -> new MachineBlock(true));
    public static final RegistryObject<MachineBlock> TRANSFORMER_MV =
        BLOCKS.register("transformer_mv", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> TRANSFORMER_HV =
        BLOCKS.register("transformer_hv", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> METALLURGICAL =
        BLOCKS.register("metallurgical_furnace", () -> new MachineBlock(false, true));
    public static final RegistryObject<MachineBlock> GEOTHERMAL =
        BLOCKS.register("geothermal_generator", () -> new MachineBlock(true, true));
    public static final RegistryObject<MachineBlock> FURNACE =
        BLOCKS.register("electric_furnace", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> CRUSHER =
        BLOCKS.register("crusher", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> WASHER =
        BLOCKS.register("washing_station", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> PUMP =
        BLOCKS.register("pump", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> EXTRACTOR =
        BLOCKS.register("item_extractor", () -> new MachineBlock(false));
    public static final RegistryObject<MachineBlock> CENTRIFUGE =
        BLOCKS.register("centrifuge", () -> new MachineBlock(false));

    /**
     * Unlike the fluid pipes, the item pipe has its own block entity type and menu,
     * ITEM_PIPE_MENU.
     */
    public static final RegistryObject<ItemPipeBlock> ITEM_PIPE =
        BLOCKS.register("item_pipe", ItemPipeBlock::new);
    public static final RegistryObject<BlockEntityType<ItemPipeEntity>> ITEM_PIPE_ENTITY =
        ENTITIES.register("item_pipe", () -> BlockEntityType.Builder
            .of(ItemPipeEntity::new, ITEM_PIPE.get()).build(null));

    /**
     * The four fluid pipe materials share PIPE_ENTITY, which is declared further down. Declaration
     * order does not matter for this, because its supplier only runs during registration, after
     * these blocks exist.
     */
    public static final RegistryObject<PipeBlock> IRON_PIPE =
        BLOCKS.register("iron_pipe", () -> new PipeBlock(PipeMaterial.IRON));
    public static final RegistryObject<PipeBlock> COPPER_PIPE =
        BLOCKS.register("copper_pipe", () -> new PipeBlock(PipeMaterial.COPPER));
    public static final RegistryObject<PipeBlock> CAST_IRON_PIPE =
        BLOCKS.register("cast_iron_pipe", () -> new PipeBlock(PipeMaterial.CAST_IRON));
    public static final RegistryObject<PipeBlock> STEEL_PIPE =
        BLOCKS.register("steel_pipe", () -> new PipeBlock(PipeMaterial.STEEL));
    public static final RegistryObject<FluidTankBlock> FLUID_TANK =
        BLOCKS.register("fluid_tank", FluidTankBlock::new);

    public static final RegistryObject<ChunkAnchorBlock> CHUNK_ANCHOR =
        BLOCKS.register("chunk_anchor", ChunkAnchorBlock::new);
    public static final RegistryObject<Item> CHUNK_ANCHOR_ITEM =
        ITEMS.register("chunk_anchor", () -> new BlockItem(CHUNK_ANCHOR.get(), new Item.Properties()));
    /**
     * stacksTo(1) keeps each expansion in its own slot, so expansions never stack.
     */
    public static final RegistryObject<Item> ANCHOR_EXPANSION =
        ITEMS.register("anchor_expansion", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final RegistryObject<BlockEntityType<ChunkAnchorEntity>> CHUNK_ANCHOR_ENTITY =
        ENTITIES.register("chunk_anchor", () -> BlockEntityType.Builder
            .of(ChunkAnchorEntity::new, CHUNK_ANCHOR.get()).build(null));
    public static final RegistryObject<MenuType<ChunkAnchorMenu>> CHUNK_ANCHOR_MENU =
        MENUS.register("chunk_anchor", () -> IForgeMenuType.create(ChunkAnchorMenu::new));

    public static final RegistryObject<TeleporterBlock> TELEPORTER =
        BLOCKS.register("teleporter", TeleporterBlock::new);
    /**
     * The teleporter's item is a TeleporterItem wrapping the block rather than a plain BlockItem,
     * and the same goes for the production items below.
     */
    public static final RegistryObject<Item> TELEPORTER_ITEM =
        ITEMS.register("teleporter", () -> new TeleporterItem(TELEPORTER.get()));
    public static final RegistryObject<Item> DIMENSION_MODULE =
        ITEMS.register("dimension_module", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final RegistryObject<BlockEntityType<TeleporterEntity>> TELEPORTER_ENTITY =
        ENTITIES.register("teleporter", () -> BlockEntityType.Builder
            .of(TeleporterEntity::new, TELEPORTER.get()).build(null));
    public static final RegistryObject<MenuType<TeleporterMenu>> TELEPORTER_MENU =
        MENUS.register("teleporter", () -> IForgeMenuType.create(TeleporterMenu::new));

    public static final RegistryObject<FactoryPanelBlock> FACTORY_PANEL =
        BLOCKS.register("factory_panel", FactoryPanelBlock::new);
    public static final RegistryObject<Item> FACTORY_PANEL_ITEM =
        ITEMS.register("factory_panel", () -> new BlockItem(FACTORY_PANEL.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<FactoryPanelEntity>> FACTORY_PANEL_ENTITY =
        ENTITIES.register("factory_panel", () -> BlockEntityType.Builder
            .of(FactoryPanelEntity::new, FACTORY_PANEL.get()).build(null));
    public static final RegistryObject<MenuType<FactoryPanelMenu>> FACTORY_PANEL_MENU =
        MENUS.register("factory_panel", () -> IForgeMenuType.create(FactoryPanelMenu::new));
    public static final RegistryObject<MenuType<ItemPipeMenu>> ITEM_PIPE_MENU =
        MENUS.register("item_pipe", () -> IForgeMenuType.create(ItemPipeMenu::new));
    public static final RegistryObject<MenuType<DeviceSettingsMenu>> SETTINGS_MENU =
        MENUS.register("device_settings", () -> IForgeMenuType.create(DeviceSettingsMenu::new));
    public static final RegistryObject<Item> ENGINEERING_TABLET =
        ITEMS.register("engineering_tablet", EngineeringTabletItem::new);

    public static final RegistryObject<Item> SPEED_UPGRADE =
        ITEMS.register("speed_upgrade", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final RegistryObject<Item> EFFICIENCY_UPGRADE =
        ITEMS.register("efficiency_upgrade", () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * ASSEMBLER uses ProductionBlock's int constructor and the other two use its boolean one; all
     * three share PRODUCTION_ENTITY and its single menu type.
     */
    public static final RegistryObject<ProductionBlock> ASSEMBLER =
        BLOCKS.register("assembly_machine", () -> new ProductionBlock(2));
    public static final RegistryObject<Item> ASSEMBLER_ITEM =
        ITEMS.register("assembly_machine", () -> new ProductionItem(ASSEMBLER.get()));

    public static final RegistryObject<ProductionBlock> CNC =
        BLOCKS.register("cnc_machine", () -> new ProductionBlock(false));
    public static final RegistryObject<ProductionBlock> CHIP_FABRICATOR =
        BLOCKS.register("chip_fabricator", () -> new ProductionBlock(true));
    public static final RegistryObject<Item> CNC_ITEM =
        ITEMS.register("cnc_machine", () -> new ProductionItem(CNC.get()));
    public static final RegistryObject<Item> CHIP_FABRICATOR_ITEM =
        ITEMS.register("chip_fabricator", () -> new ProductionItem(CHIP_FABRICATOR.get()));
    public static final RegistryObject<BlockEntityType<ProductionEntity>> PRODUCTION_ENTITY =
        ENTITIES.register("production", () -> BlockEntityType.Builder
            .of(ProductionEntity::new, CNC.get(), CHIP_FABRICATOR.get(), ASSEMBLER.get()).build(null));
    public static final RegistryObject<MenuType<ProductionMenu>> PRODUCTION_MENU =
        MENUS.register("production", () -> IForgeMenuType.create(ProductionMenu::new));

    static {
        // Static initializers run in source order together with the field initializers, so these
        // items join ITEMS after every entry above and before LIFT_DRIVE. The RegistryObjects
        // returned are not kept, so other code can only reach these items through the registry by
        // name.
        for (String name : new String[]{"steel_gear", "steel_shaft", "steel_screw",
                "precision_housing", "silicon_ingot", "silicon_wafer", "blank_pcb",
                "basic_chip", "advanced_chip", "processor_chip", "steel_shavings", "iron_shavings", "spent_cassette",
                "blueprint_gear", "blueprint_shaft", "blueprint_screw", "blueprint_housing", "blueprint_wafer",
                "scheme_basic", "scheme_advanced", "scheme_processor"}) {
            // Each iteration creates its own supplier, and every supplier builds a separate Item
            // instance when the item registry fires.
            ITEMS.register(name, () -> new Item(new Item.Properties()));
        }
        for (String name : new String[]{"servo_drive", "control_unit", "robotic_arm", "pump_module", "assembly_plan_motor", "assembly_plan_circuit", "assembly_plan_servo", "assembly_plan_control", "assembly_plan_arm", "assembly_plan_pump"}) {
            ITEMS.register(name, () -> new Item(new Item.Properties()));
        }
        // durability() gives the item a damage bar and also limits its stack size to 1, so these
        // tools never stack.
        ITEMS.register("assembly_toolkit", () -> new Item(new Item.Properties().durability(256)));
        ITEMS.register("titanium_cutter", () -> new Item(new Item.Properties().durability(128)));
        ITEMS.register("tungsten_cutter", () -> new Item(new Item.Properties().durability(256)));
        ITEMS.register("chip_cassette", () -> new Item(new Item.Properties().durability(128)));
    }

    public static final RegistryObject<LiftDriveBlock> LIFT_DRIVE =
        BLOCKS.register("lift_drive", LiftDriveBlock::new);
    /**
     * The rail and the stop share LiftRailBlock and differ only in the boolean passed in; all
     * three lift blocks get plain BlockItems.
     */
    public static final RegistryObject<LiftRailBlock> LIFT_RAIL =
        BLOCKS.register("lift_rail", () -> new LiftRailBlock(false));
    public static final RegistryObject<LiftRailBlock> LIFT_STOP =
        BLOCKS.register("lift_stop", () -> new LiftRailBlock(true));
    public static final RegistryObject<Item> LIFT_DRIVE_ITEM =
        ITEMS.register("lift_drive", () -> new BlockItem(LIFT_DRIVE.get(), new Item.Properties()));
    public static final RegistryObject<Item> LIFT_RAIL_ITEM =
        ITEMS.register("lift_rail", () -> new BlockItem(LIFT_RAIL.get(), new Item.Properties()));
    public static final RegistryObject<Item> LIFT_STOP_ITEM =
        ITEMS.register("lift_stop", () -> new BlockItem(LIFT_STOP.get(), new Item.Properties()));
    /**
     * The platform item is a plain single-stack Item, separate from the LIFT_PLATFORM entity type
     * below.
     */
    public static final RegistryObject<Item> LIFT_PLATFORM_ITEM =
        ITEMS.register("lift_platform", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final RegistryObject<BlockEntityType<LiftDriveEntity>> LIFT_DRIVE_ENTITY =
        ENTITIES.register("lift_drive", () -> BlockEntityType.Builder
            .of(LiftDriveEntity::new, LIFT_DRIVE.get()).build(null));
    /**
     * The lift platform is 2.9 blocks wide but only 0.25 tall, and it sends updates every tick,
     * twice as often as the remote rig.
     */
    public static final RegistryObject<EntityType<LiftPlatformEntity>>
        LIFT_PLATFORM = ENTITY_TYPES.register("lift_platform", () -> EntityType.Builder
            .of(LiftPlatformEntity::new, MobCategory.MISC)
            .sized(2.9f, 0.25f).clientTrackingRange(8).updateInterval(1).build(ID + ":lift_platform"));
    public static final RegistryObject<MenuType<LiftMenu>> LIFT_MENU =
        MENUS.register("lift", () -> IForgeMenuType.create(LiftMenu::new));

    public static final RegistryObject<CisternBlock> CISTERN = BLOCKS.register("horizontal_cistern", CisternBlock::new);
    /**
     * The cistern's item is its own CisternItem class, which is given no block here.
     */
    public static final RegistryObject<Item> CISTERN_ITEM = ITEMS.register("horizontal_cistern", CisternItem::new);
    public static final RegistryObject<BlockEntityType<CisternEntity>> CISTERN_ENTITY =
        ENTITIES.register("horizontal_cistern", () -> BlockEntityType.Builder
            .of(CisternEntity::new, CISTERN.get()).build(null));
    public static final RegistryObject<MenuType<CisternMenu>> CISTERN_MENU =
        MENUS.register("horizontal_cistern", () -> IForgeMenuType.create(CisternMenu::new));

    /**
     * This one type covers all four fluid pipe blocks; a new PipeMaterial block needs to be added
     * to this list.
     */
    public static final RegistryObject<BlockEntityType<PipeEntity>> PIPE_ENTITY =
        ENTITIES.register("pipe", () -> BlockEntityType.Builder.of(PipeEntity::new,
            IRON_PIPE.get(), COPPER_PIPE.get(), CAST_IRON_PIPE.get(), STEEL_PIPE.get()).build(null));
    public static final RegistryObject<BlockEntityType<FluidTankEntity>> TANK_ENTITY =
        ENTITIES.register("fluid_tank", () -> BlockEntityType.Builder
            .of(FluidTankEntity::new, FLUID_TANK.get()).build(null));
    public static final RegistryObject<Item> WRENCH =
        ITEMS.register("wrench", () -> new Item(new Item.Properties().stacksTo(1)));

    public static final RegistryObject<Item> CAST_IRON_BLEND =
        ITEMS.register("cast_iron_blend", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CAST_IRON_INGOT =
        ITEMS.register("cast_iron_ingot", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STEEL_BLEND =
        ITEMS.register("steel_blend", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STEEL_INGOT =
        ITEMS.register("steel_ingot", () -> new Item(new Item.Properties()));

    /**
     * CABLE is typed as a plain Block and built with CableBlock's no-argument constructor, while
     * the other three pass a CableMaterial; code that needs it as a CableBlock has to cast.
     */
    public static final RegistryObject<Block> CABLE = BLOCKS.register("copper_cable", CableBlock::new);
    public static final RegistryObject<CableBlock> ALUMINIUM_CABLE =
        BLOCKS.register("aluminium_cable", () -> new CableBlock(CableMaterial.ALUMINIUM));
    public static final RegistryObject<CableBlock> GOLD_CABLE =
        BLOCKS.register("gold_cable", () -> new CableBlock(CableMaterial.GOLD));
    public static final RegistryObject<CableBlock> SILVER_CABLE =
        BLOCKS.register("silver_cable", () -> new CableBlock(CableMaterial.SILVER));

    /**
     * All eleven MachineBlock fields are listed, so any MachineBlock added later must be appended
     * here as well.
     */
    public static final RegistryObject<BlockEntityType<MachineEntity>> MACHINE_ENTITY =
        ENTITIES.register("machine", () -> BlockEntityType.Builder
            .of(MachineEntity::new, GENERATOR.get(), FURNACE.get(), CRUSHER.get(), WASHER.get(), PUMP.get(), CENTRIFUGE.get(), EXTRACTOR.get(), GEOTHERMAL.get(), METALLURGICAL.get(), TRANSFORMER_MV.get(), TRANSFORMER_HV.get())
            .build(null));

    public static final RegistryObject<Item> NICKEL_DUST = ITEMS.register("nickel_dust", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NICKEL_INGOT = ITEMS.register("nickel_ingot", () -> new Item(new Item.Properties()));
    /**
     * TITANIUM_CONCENTRATE and NICKEL_DUST are what centrifugeResult returns for some sediments.
     */
    public static final RegistryObject<Item> TITANIUM_CONCENTRATE = ITEMS.register("titanium_concentrate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TITANIUM_INGOT = ITEMS.register("titanium_ingot", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SLAG = ITEMS.register("slag", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> STONE_DUST = ITEMS.register("stone_dust", () -> new Item(new Item.Properties()));

    /**
     * Holds the seven registry handles made for one metal; the ore fields use a wildcard because
     * the blocks are registered as RegistryObject<DropExperienceBlock>.
     */
    public record Metal(RegistryObject<? extends Block> ore, RegistryObject<? extends Block> deepOre,
            RegistryObject<Item> raw, RegistryObject<Item> crushed, RegistryObject<Item> washed,
            RegistryObject<Item> ingot, RegistryObject<Item> sediment) {}

    /**
     * The LinkedHashMap keeps the order aluminium, tin, lead, tungsten, silver, which is the order
     * every lookup below scans. It must be declared above the static block that fills it.
     */
    public static final Map<String, Metal> METALS = new LinkedHashMap<>();

    static {
        // For each metal this registers two ore blocks, their block items and five items. For
        // example, "tin" yields tin_ore, deepslate_tin_ore, raw_tin, crushed_tin, washed_tin,
        // tin_ingot and tin_sediment.
        for (String metal : new String[]{"aluminium", "tin", "lead", "tungsten", "silver"}) {
            // ConstantInt.of(0) makes the ore drop no experience, and the block copies all
            // properties of vanilla iron ore, or of deepslate iron ore for the deep variant.
            RegistryObject<DropExperienceBlock> ore = BLOCKS.register(metal + "_ore",
                () -> new DropExperienceBlock(ConstantInt.of(0), BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)));
            RegistryObject<DropExperienceBlock> deep = BLOCKS.register("deepslate_" + metal + "_ore",
                () -> new DropExperienceBlock(ConstantInt.of(0), BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)));
            // The suppliers capture this iteration's own ore and deep locals, so each block item
            // is bound to its own metal's block.
            ITEMS.register(metal + "_ore", () -> new BlockItem(ore.get(), new Item.Properties()));
            ITEMS.register("deepslate_" + metal + "_ore", () -> new BlockItem(deep.get(), new Item.Properties()));
            RegistryObject<Item> raw = ITEMS.register("raw_" + metal, () -> new Item(new Item.Properties()));
            RegistryObject<Item> crushed = ITEMS.register("crushed_" + metal, () -> new Item(new Item.Properties()));
            RegistryObject<Item> washed = ITEMS.register("washed_" + metal, () -> new Item(new Item.Properties()));
            RegistryObject<Item> ingot = ITEMS.register(metal + "_ingot", () -> new Item(new Item.Properties()));
            RegistryObject<Item> sediment = ITEMS.register(metal + "_sediment", () -> new Item(new Item.Properties()));
            // The raw, crushed, washed, ingot and sediment handles are stored, but the two ore
            // block items are not; crushingResult reaches those items through asItem() on the
            // blocks.
            METALS.put(metal, new Metal(ore, deep, raw, crushed, washed, ingot, sediment));
        }
    }

    /**
     * Forge calls this once, passing a context that supplies the mod event bus. Every register
     * call here comes before ITEMS.register(bus) and TABS.register(bus) below, so the new entries
     * are part of the batch submitted when those registries fire.
     */
    public SyrofenTechnology(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        DecorContent.register();

        // These items wrap blocks that are declared as static fields; their suppliers call get()
        // on those blocks, which is safe because blocks are registered before items.
        ITEMS.register("accumulator_backpack", BackpackItem::new);
        ITEMS.register("battery_box", () -> new BlockItem(BATTERY_BOX.get(), new Item.Properties()));
        ITEMS.register("battery_block", () -> new BlockItem(BATTERY_BLOCK.get(), new Item.Properties()));
        ITEMS.register("energy_storage", () -> new BlockItem(ENERGY_STORAGE.get(), new Item.Properties()));
        // Both tools share the CraftingTool constructor and differ only by registry name.
        ITEMS.register("hammer", CraftingTool::new);
        ITEMS.register("wire_cutters", CraftingTool::new);
        ITEMS.register("solid_fuel_generator", () -> new BlockItem(GENERATOR.get(), new Item.Properties()));
        ITEMS.register("transformer_mv", () -> new BlockItem(TRANSFORMER_MV.get(), new Item.Properties()));
        ITEMS.register("transformer_hv", () -> new BlockItem(TRANSFORMER_HV.get(), new Item.Properties()));
        ITEMS.register("aluminium_cable", () -> new BlockItem(ALUMINIUM_CABLE.get(), new Item.Properties()));
        ITEMS.register("gold_cable", () -> new BlockItem(GOLD_CABLE.get(), new Item.Properties()));
        ITEMS.register("silver_cable", () -> new BlockItem(SILVER_CABLE.get(), new Item.Properties()));
        ITEMS.register("metallurgical_furnace", () -> new BlockItem(METALLURGICAL.get(), new Item.Properties()));
        ITEMS.register("geothermal_generator", () -> new BlockItem(GEOTHERMAL.get(), new Item.Properties()));
        ITEMS.register("electric_furnace", () -> new BlockItem(FURNACE.get(), new Item.Properties()));
        ITEMS.register("crusher", () -> new BlockItem(CRUSHER.get(), new Item.Properties()));
        ITEMS.register("washing_station", () -> new BlockItem(WASHER.get(), new Item.Properties()));
        ITEMS.register("pump", () -> new BlockItem(PUMP.get(), new Item.Properties()));
        ITEMS.register("item_extractor", () -> new BlockItem(EXTRACTOR.get(), new Item.Properties()));
        ITEMS.register("centrifuge", () -> new BlockItem(CENTRIFUGE.get(), new Item.Properties()));
        ITEMS.register("item_pipe", () -> new BlockItem(ITEM_PIPE.get(), new Item.Properties()));
        ITEMS.register("iron_pipe", () -> new BlockItem(IRON_PIPE.get(), new Item.Properties()));
        ITEMS.register("copper_pipe", () -> new BlockItem(COPPER_PIPE.get(), new Item.Properties()));
        ITEMS.register("cast_iron_pipe", () -> new BlockItem(CAST_IRON_PIPE.get(), new Item.Properties()));
        ITEMS.register("steel_pipe", () -> new BlockItem(STEEL_PIPE.get(), new Item.Properties()));
        ITEMS.register("fluid_tank", () -> new BlockItem(FLUID_TANK.get(), new Item.Properties()));
        ITEMS.register("copper_cable", () -> new BlockItem(CABLE.get(), new Item.Properties()));

        for (String name : new String[]{"iron_plate", "gold_plate", "copper_plate",
                "copper_wire", "basic_circuit", "machine_casing", "electric_motor", "heating_coil"}) {
            ITEMS.register(name, () -> new Item(new Item.Properties()));
        }

        // The tab's title is a literal string rather than a translation key, and its icon is the
        // solid fuel generator's block item. displayItems runs when the tab contents are built,
        // after registration, so get() works there. It lists every entry in ITEMS, including ones
        // from the static blocks and the constructor, except those whose path starts with "deco_".
        TABS.register("technology", () -> CreativeModeTab.builder()
            .title(Component.literal("SyrofenTechnology"))
            .icon(() -> new ItemStack(GENERATOR.get()))
            .displayItems((p, out) -> ITEMS.getEntries().stream()
                .filter(i -> !i.getId().getPath().startsWith("deco_"))
                .forEach(i -> out.accept(i.get())))
            .build());

        // Attaching each register to the mod bus is what makes Forge call the suppliers above when
        // the matching registry events fire; a register that is never attached leaves its
        // RegistryObjects empty.
        BLOCKS.register(bus);
        TechArmorContent.init(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TABS.register(bus);
        MENUS.register(bus);
        ENTITY_TYPES.register(bus);
        RemoteRigNetwork.init();
        ManagementNetwork.init();
    }

    /**
     * Only the item type is compared, never the count, and each call returns a new stack. A raw
     * item gives 2 crushed and either ore block gives 6. For example, deepslate_lead_ore gives 6
     * crushed_lead. Any other input, including a crushed item, gives ItemStack.EMPTY.
     */
    public static ItemStack crushingResult(ItemStack input) {
        for (Map.Entry<String, Metal> e : METALS.entrySet()) {
            Metal m = e.getValue();
            // Each metal's items are distinct, so at most one metal can match, and the scan order
            // does not change the result.
            if (input.is(m.raw().get())) return new ItemStack(m.crushed().get(), 2);
            if (input.is(m.ore().get().asItem()) || input.is(m.deepOre().get().asItem()))
                return new ItemStack(m.crushed().get(), 6);
        }
        return ItemStack.EMPTY;
    }

    /**
     * A crushed item gives one washed item of the same metal; crushed_tungsten, for example, gives
     * 1 washed_tungsten. The same input gives its sediment from washingByproduct below.
     */
    public static ItemStack washingResult(ItemStack input) {
        for (Metal m : METALS.values()) {
            if (input.is(m.crushed().get())) return new ItemStack(m.washed().get());
        }
        return ItemStack.EMPTY;
    }

    /**
     * Matches on the same crushed items as washingResult but returns one sediment of that metal
     * instead, or EMPTY when nothing matches.
     */
    public static ItemStack washingByproduct(ItemStack input) {
        for (Metal m : METALS.values()) {
            if (input.is(m.crushed().get())) return new ItemStack(m.sediment().get());
        }
        return ItemStack.EMPTY;
    }

    /**
     * Only sediment items match, and the result depends on the metal's map key rather than its
     * item. For example, lead_sediment gives 1 nickel_dust and aluminium_sediment gives 1
     * titanium_concentrate.
     */
    public static ItemStack centrifugeResult(ItemStack input) {
        for (Map.Entry<String, Metal> e : METALS.entrySet()) {
            if (!input.is(e.getValue().sediment().get())) continue;
            return switch (e.getKey()) {
                case "aluminium", "tungsten" -> new ItemStack(TITANIUM_CONCENTRATE.get());
                case "tin", "lead" -> new ItemStack(NICKEL_DUST.get());
                // Silver is the only key left for this branch, so silver_sediment gives 1
                // crushed_silver. A metal added to the array above would also land here. This
                // branch relies on a "silver" entry existing in METALS.
                default -> new ItemStack(METALS.get("silver").crushed().get());
            };
        }
        // Anything that is not a sediment, including ordinary items, gives ItemStack.EMPTY.
        return ItemStack.EMPTY;
    }
}

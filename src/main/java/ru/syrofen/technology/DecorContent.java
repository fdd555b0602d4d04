/*
 * Turns the ENTRIES table into registered blocks, block items and one creative tab. register walks
 * the table once, passing each entry to SyrofenTechnology's block and item registers under a
 * "deco_" prefix and recording the results in BLOCKS and ITEMS keyed by the bare name. The kind
 * chooses the class: slabs, stairs, posts and fences get their own block types, every other kind a
 * DecorBlock. The tab then lists ITEMS in insertion order, so ENTRIES order is the display order.
 */
package ru.syrofen.technology;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.RegistryObject;

/**
 * Decorative blocks, their items and the decorations creative tab,
 * generated from a table of entries.
 */
public final class DecorContent {
    /**
     * FULL, MESH, CRATE, CONSOLE and VENT become DecorBlock instances with kind-specific shapes;
     * SLAB, STAIRS, POST and FENCE are sent to other block classes in register.
     */
    public enum Kind { FULL, MESH, SLAB, STAIRS, POST, FENCE, CRATE, CONSOLE, VENT }
    /**
     * light is a constant block light level for every state and reaches only kinds built as
     * DecorBlock; base names another entry by its bare name.
     */
    public record Entry(String name, Kind kind, int light, String base) {}

    /**
     * Keys are entry names without the prefix, and LinkedHashMap keeps ENTRIES order; a repeated
     * name would replace the earlier map value.
     */
    public static final Map<String, RegistryObject<Block>> BLOCKS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Item>> ITEMS = new LinkedHashMap<>();

    // Slabs and stairs name their base block in "base"; stairs look it up in BLOCKS.
    public static final Entry[] ENTRIES = {
            new Entry("white_panel", Kind.FULL, 0, ""),
            new Entry("blue_panel", Kind.FULL, 0, ""),
            new Entry("graphite_panel", Kind.FULL, 0, ""),
            new Entry("riveted_panel", Kind.FULL, 0, ""),
            new Entry("inset_panel", Kind.FULL, 0, ""),
            new Entry("ribbed_panel", Kind.FULL, 0, ""),
            new Entry("segmented_panel", Kind.FULL, 0, ""),
            new Entry("service_panel", Kind.FULL, 0, ""),
            new Entry("steel_floor", Kind.FULL, 0, ""),
            new Entry("aluminium_floor", Kind.FULL, 0, ""),
            new Entry("tread_floor", Kind.FULL, 0, ""),
            new Entry("checker_floor", Kind.FULL, 0, ""),
            new Entry("striped_floor", Kind.FULL, 0, ""),
            new Entry("border_floor", Kind.FULL, 0, ""),
            new Entry("arrow_floor", Kind.FULL, 0, ""),
            new Entry("drain_floor", Kind.FULL, 0, ""),
            new Entry("reinforced_concrete", Kind.FULL, 0, ""),
            new Entry("white_concrete", Kind.FULL, 0, ""),
            new Entry("blue_concrete", Kind.FULL, 0, ""),
            new Entry("graphite_concrete", Kind.FULL, 0, ""),
            new Entry("steel_bricks", Kind.FULL, 0, ""),
            new Entry("white_bricks", Kind.FULL, 0, ""),
            new Entry("blue_bricks", Kind.FULL, 0, ""),
            new Entry("graphite_bricks", Kind.FULL, 0, ""),
            new Entry("steel_beam", Kind.FULL, 0, ""),
            new Entry("white_beam", Kind.FULL, 0, ""),
            new Entry("blue_beam", Kind.FULL, 0, ""),
            new Entry("graphite_beam", Kind.FULL, 0, ""),
            new Entry("reinforced_column", Kind.FULL, 0, ""),
            new Entry("cross_brace", Kind.FULL, 0, ""),
            new Entry("framed_panel", Kind.FULL, 0, ""),
            new Entry("corner_frame", Kind.FULL, 0, ""),
            new Entry("horizontal_vent", Kind.FULL, 0, ""),
            new Entry("vertical_vent", Kind.FULL, 0, ""),
            new Entry("square_vent", Kind.FULL, 0, ""),
            new Entry("round_vent", Kind.FULL, 0, ""),
            new Entry("cooling_fins", Kind.FULL, 0, ""),
            new Entry("filter_panel", Kind.FULL, 0, ""),
            new Entry("fan_panel", Kind.FULL, 0, ""),
            new Entry("intake_panel", Kind.FULL, 0, ""),
            new Entry("maintenance_hatch", Kind.FULL, 0, ""),
            new Entry("cable_panel", Kind.FULL, 0, ""),
            new Entry("pipe_panel", Kind.FULL, 0, ""),
            new Entry("conduit_panel", Kind.FULL, 0, ""),
            new Entry("meter_panel", Kind.FULL, 0, ""),
            new Entry("control_panel", Kind.FULL, 0, ""),
            new Entry("warning_panel", Kind.FULL, 0, ""),
            new Entry("circuit_panel", Kind.FULL, 0, ""),
            new Entry("white_tiles", Kind.FULL, 0, ""),
            new Entry("blue_tiles", Kind.FULL, 0, ""),
            new Entry("white_trim", Kind.FULL, 0, ""),
            new Entry("blue_trim", Kind.FULL, 0, ""),
            new Entry("graphite_trim", Kind.FULL, 0, ""),
            new Entry("copper_trim", Kind.FULL, 0, ""),
            new Entry("steel_mesh", Kind.MESH, 0, ""),
            new Entry("blue_mesh", Kind.MESH, 0, ""),
            new Entry("white_light", Kind.FULL, 12, ""),
            new Entry("blue_light", Kind.FULL, 12, ""),
            new Entry("amber_light", Kind.FULL, 12, ""),
            new Entry("ceiling_light", Kind.FULL, 12, ""),
            new Entry("light_strip", Kind.FULL, 12, ""),
            new Entry("arrow_sign", Kind.FULL, 0, ""),
            new Entry("danger_sign", Kind.FULL, 0, ""),
            new Entry("exit_sign", Kind.FULL, 0, ""),
            new Entry("white_panel_slab", Kind.SLAB, 0, "white_panel"),
            new Entry("white_panel_stairs", Kind.STAIRS, 0, "white_panel"),
            new Entry("blue_panel_slab", Kind.SLAB, 0, "blue_panel"),
            new Entry("blue_panel_stairs", Kind.STAIRS, 0, "blue_panel"),
            new Entry("graphite_panel_slab", Kind.SLAB, 0, "graphite_panel"),
            new Entry("graphite_panel_stairs", Kind.STAIRS, 0, "graphite_panel"),
            new Entry("riveted_panel_slab", Kind.SLAB, 0, "riveted_panel"),
            new Entry("riveted_panel_stairs", Kind.STAIRS, 0, "riveted_panel"),
            new Entry("steel_floor_slab", Kind.SLAB, 0, "steel_floor"),
            new Entry("steel_floor_stairs", Kind.STAIRS, 0, "steel_floor"),
            new Entry("aluminium_floor_slab", Kind.SLAB, 0, "aluminium_floor"),
            new Entry("aluminium_floor_stairs", Kind.STAIRS, 0, "aluminium_floor"),
            new Entry("tread_floor_slab", Kind.SLAB, 0, "tread_floor"),
            new Entry("tread_floor_stairs", Kind.STAIRS, 0, "tread_floor"),
            new Entry("checker_floor_slab", Kind.SLAB, 0, "checker_floor"),
            new Entry("checker_floor_stairs", Kind.STAIRS, 0, "checker_floor"),
            new Entry("steel_bricks_slab", Kind.SLAB, 0, "steel_bricks"),
            new Entry("steel_bricks_stairs", Kind.STAIRS, 0, "steel_bricks"),
            new Entry("white_bricks_slab", Kind.SLAB, 0, "white_bricks"),
            new Entry("white_bricks_stairs", Kind.STAIRS, 0, "white_bricks"),
            new Entry("blue_bricks_slab", Kind.SLAB, 0, "blue_bricks"),
            new Entry("blue_bricks_stairs", Kind.STAIRS, 0, "blue_bricks"),
            new Entry("graphite_bricks_slab", Kind.SLAB, 0, "graphite_bricks"),
            new Entry("graphite_bricks_stairs", Kind.STAIRS, 0, "graphite_bricks"),
            new Entry("reinforced_concrete_slab", Kind.SLAB, 0, "reinforced_concrete"),
            new Entry("reinforced_concrete_stairs", Kind.STAIRS, 0, "reinforced_concrete"),
            new Entry("white_concrete_slab", Kind.SLAB, 0, "white_concrete"),
            new Entry("white_concrete_stairs", Kind.STAIRS, 0, "white_concrete"),
            new Entry("blue_concrete_slab", Kind.SLAB, 0, "blue_concrete"),
            new Entry("blue_concrete_stairs", Kind.STAIRS, 0, "blue_concrete"),
            new Entry("graphite_concrete_slab", Kind.SLAB, 0, "graphite_concrete"),
            new Entry("graphite_concrete_stairs", Kind.STAIRS, 0, "graphite_concrete"),
            new Entry("steel_post", Kind.POST, 0, ""),
            new Entry("white_post", Kind.POST, 0, ""),
            new Entry("blue_post", Kind.POST, 0, ""),
            new Entry("steel_railing", Kind.FENCE, 0, ""),
            new Entry("blue_railing", Kind.FENCE, 0, ""),
            new Entry("metal_crate", Kind.CRATE, 0, ""),
            new Entry("service_console", Kind.CONSOLE, 0, ""),
            new Entry("ventilation_unit", Kind.VENT, 0, ""),

    };

    private DecorContent() {
    }

    /**
     * Shared settings: strength 2.5, correct tool needed for drops, metal sounds. The light lambda
     * returns the same level for every state, for example 12 for white_light and 0 for panels.
     */
    private static BlockBehaviour.Properties properties(int light) {
        return BlockBehaviour.Properties.of()
                .strength(2.5F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(states -> light);
    }

    public static void register() {
        // Once BLOCKS holds entries, repeat calls return at once, so each name is handed to the
        // registers a single time.
        if (!BLOCKS.isEmpty()) {
            return;
        }
        for (Entry entry : ENTRIES) {
            // The kind switch sits inside the supplier, so blocks are constructed when the
            // register calls it, not during this loop.
            RegistryObject<Block> block = SyrofenTechnology.BLOCKS.register("deco_" + entry.name(), () -> switch (entry.kind()) {
                case SLAB -> new SlabBlock(properties(0));
                // Looks up the base by bare name when the supplier runs; a missing or misspelt
                // base makes BLOCKS.get return null and this line throw, and the base's
                // RegistryObject must already hold its block by then.
                case STAIRS -> new DecorStairBlock(BLOCKS.get(entry.base()).get().defaultBlockState(), properties(0));
                case POST -> new DecorPostBlock(properties(0).noOcclusion());
                case FENCE -> new FenceBlock(properties(0).noOcclusion());
                default -> new DecorBlock(entry.kind(), properties(entry.light()));
            });
            // Stored under the bare name so stair lookups and the tab icon can find blocks without
            // the deco_ prefix.
            BLOCKS.put(entry.name(), block);
            // The item supplier calls block.get(), so it needs the block registered before the
            // item is built.
            ITEMS.put(entry.name(), SyrofenTechnology.ITEMS.register("deco_" + entry.name(),
                    () -> new BlockItem(block.get(), new Item.Properties())));
        }
        // The icon needs white_panel to be among ENTRIES; displayItems resolves every ITEMS entry
        // each time the tab fills its contents.
        SyrofenTechnology.TABS.register("decorations", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.lectoriatechnology.decorations"))
                .icon(() -> new ItemStack(BLOCKS.get("white_panel").get()))
                .displayItems((p, out) -> ITEMS.values().forEach(item -> out.accept(item.get())))
                .build());
    }
}

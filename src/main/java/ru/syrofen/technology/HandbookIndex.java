/*
 * Builds the handbook's searchable list of recipe entries. Each vanilla-style recipe from the
 * recipe manager becomes an entry, and smelting recipes get an extra electric furnace entry.
 * Synthetic machine entries come from crushing, washing and centrifuge lookups over every
 * registered item, from metallurgy pairs, and from the CNC, chip and assembly tables. The list is
 * sorted by id and frozen. find then filters it by produced or used item. modItem and category
 * classify items for the handbook's grouping.
 */
package ru.syrofen.technology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class HandbookIndex {
    /**
     * Columns is the crafting grid width for display and is 0 for non-grid stations. Note holds a
     * short key or tag such as "shapeless", "water" or "heat:<temperature>".
     */
    public record Entry(String id, Component station, List<Ingredient> inputs, List<ItemStack> outputs,
                        List<ItemStack> equipment, int columns, int ticks, int eu, String tier, String note) {
        public boolean produces(Item item) { return outputs.stream().anyMatch(stack -> stack.is(item)); }
        /**
         * Tests a count-one stack against each ingredient, and also matches required equipment by
         * item. A tool or blueprint therefore counts as "used" even though it is not consumed.
         */
        public boolean uses(Item item) {
            var stack = new ItemStack(item);
            return inputs.stream().anyMatch(ingredient -> ingredient.test(stack))
                    || equipment.stream().anyMatch(required -> required.is(item));
        }
    }

    /**
     * Every handbook text key shares one prefix. For example, "smelting" becomes
     * gui.lectoriatechnology.handbook_smelting.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("gui.lectoriatechnology.handbook_" + key, args);
    }

    /**
     * Resolves a station's display name from its mod item id.
     */
    private static Component name(String id) { return new ItemStack(ProductionRecipes.item(id)).getHoverName(); }
    private static Ingredient in(ItemStack stack) { return Ingredient.of(stack); }

    /**
     * Wraps each input stack as an exact-stack ingredient and prefixes the id with "machine:".
     * Columns is always 0, so machine entries never render as a grid.
     */
    private static void machine(List<Entry> list, String id, String station, List<ItemStack> inputs,
                                List<ItemStack> outputs, int ticks, int eu, String tier, String note,
                                List<ItemStack> equipment) {
        list.add(new Entry("machine:" + id, name(station), inputs.stream().map(HandbookIndex::in).toList(),
                outputs, equipment, 0, ticks, eu, tier, note));
    }

    public static List<Entry> build(Level level) {
        var list = new ArrayList<Entry>();
        for (var holder : level.getRecipeManager().getRecipes()) {
            var recipe = holder.value();
            var result = recipe.getResultItem(level.registryAccess());
            // Recipes with an empty result or no ingredients have nothing to show, so they are
            // dropped.
            if (result.isEmpty()) continue;
            var ingredients = List.copyOf(recipe.getIngredients());
            if (ingredients.isEmpty()) continue;
            // A shaped 2×2 recipe gives 2, a shapeless crafting recipe gives 3, and a cooking or
            // stonecutting recipe gives 0.
            int columns = recipe instanceof ShapedRecipe shaped ? shaped.getWidth()
                    : recipe instanceof CraftingRecipe ? 3 : 0;
            String type = recipe.getType() == RecipeType.CRAFTING ? "crafting"
                    : recipe.getType() == RecipeType.SMELTING ? "smelting"
                    : recipe.getType() == RecipeType.BLASTING ? "blasting"
                    : recipe.getType() == RecipeType.SMOKING ? "smoking"
                    : recipe.getType() == RecipeType.CAMPFIRE_COOKING ? "campfire"
                    : recipe.getType() == RecipeType.STONECUTTING ? "stonecutting" : "other";
            // Ticks come from the cooking time for cooking recipes and are 0 otherwise. Vanilla
            // entries carry 0 EU and no tier.
            list.add(new Entry(holder.id().toString(), text(type), ingredients, List.of(result.copy()), List.of(), columns,
                    recipe instanceof AbstractCookingRecipe cook ? cook.getCookingTime() : 0, 0, "",
                    recipe instanceof ShapelessRecipe ? "shapeless" : ""));
            // Each smelting recipe is listed a second time under the electric furnace, using the
            // furnace kind's duration and power at tier LV.
            if (recipe.getType() == RecipeType.SMELTING) {
                list.add(new Entry("electric:" + holder.id(), name("electric_furnace"), ingredients, List.of(result.copy()),
                        List.of(), 0, MachineKind.FURNACE.duration, MachineKind.FURNACE.power, "LV", ""));
            }
        }

        // Every registered item is probed as a possible input. Items whose results are empty
        // produce no entry.
        for (var item : ForgeRegistries.ITEMS) {
            var ore = new ItemStack(item);
            var dust = SyrofenTechnology.crushingResult(ore);
            if (!dust.isEmpty()) machine(list, "crush/" + ForgeRegistries.ITEMS.getKey(item), "crusher", List.of(ore),
                    List.of(dust), MachineKind.CRUSHER.duration, MachineKind.CRUSHER.power, "LV", "", List.of());
            var washed = SyrofenTechnology.washingResult(ore);
            if (!washed.isEmpty()) machine(list, "wash/" + ForgeRegistries.ITEMS.getKey(item), "washing_station",
                    List.of(ore), List.of(washed, SyrofenTechnology.washingByproduct(ore)), MachineKind.WASHER.duration,
                    MachineKind.WASHER.power, "LV", "water", List.of());
            var enriched = SyrofenTechnology.centrifugeResult(ore);
            if (!enriched.isEmpty()) {
                // The centrifuge input is shown as four of the item, with two stone dust as a
                // second output.
                ore.setCount(4);
                machine(list, "centrifuge/" + ForgeRegistries.ITEMS.getKey(item), "centrifuge",
                        List.of(ore), List.of(enriched, new ItemStack(SyrofenTechnology.STONE_DUST.get(), 2)),
                        MachineKind.CENTRIFUGE.duration, MachineKind.CENTRIFUGE.power, "MV", "", List.of());
            }
        }

        // Four metals times two carbons give up to eight metallurgy lookups.
        var metals = List.of(Items.IRON_INGOT, SyrofenTechnology.STEEL_BLEND.get(), SyrofenTechnology.CAST_IRON_BLEND.get(), SyrofenTechnology.TITANIUM_CONCENTRATE.get());
        var carbons = List.of(Items.COAL, Items.CHARCOAL);
        for (var metal : metals) for (var carbon : carbons) {
            var recipe = Metallurgy.recipe(new ItemStack(metal), new ItemStack(carbon));
            // When a recipe needs no carbon, the charcoal pairing would duplicate the coal one, so
            // only the coal entry is kept.
            if (recipe == null || recipe.carbonCount() == 0 && carbon == Items.CHARCOAL) continue;
            var inputs = new ArrayList<ItemStack>(); inputs.add(new ItemStack(metal, recipe.metalCount()));
            if (recipe.carbonCount() > 0) inputs.add(new ItemStack(carbon, recipe.carbonCount()));
            machine(list, "metal/" + ForgeRegistries.ITEMS.getKey(metal) + "/" + ForgeRegistries.ITEMS.getKey(carbon),
                    "metallurgical_furnace", inputs, List.of(recipe.output(), new ItemStack(SyrofenTechnology.SLAG.get())),
                    recipe.ticks(), MachineKind.METALLURGICAL.power, "MV", "heat:" + recipe.temperature(), List.of());
        }

        for (int operation = 0; operation < 3; operation++) for (var production : operation == 0 ? ProductionRecipes.CNC : operation == 1 ? ProductionRecipes.CHIPS : ProductionRecipes.ASSEMBLY) {
            var inputs = new ArrayList<ItemStack>();
            // The inputs and amounts arrays are parallel. Index i pairs an input id with its
            // count.
            for (int i = 0; i < production.inputs().length; i++) inputs.add(new ItemStack(ProductionRecipes.item(production.inputs()[i]), production.amounts()[i]));
            var outputs = new ArrayList<ItemStack>(); outputs.add(new ItemStack(ProductionRecipes.item(production.output()), production.count()));
            if (!production.waste().isEmpty()) outputs.add(new ItemStack(ProductionRecipes.item(production.waste())));
            var equipment = new ArrayList<ItemStack>();
            // The plan item's prefix follows the operation. For example, blueprint 5 in CNC gives
            // blueprint_5. A CNC entry also requires the tungsten cutter as extra equipment.
            equipment.add(new ItemStack(ProductionRecipes.item((operation == 0 ? "blueprint_" : operation == 1 ? "scheme_" : "assembly_plan_") + production.blueprint())));
            equipment.add(new ItemStack(ProductionRecipes.item(operation == 0 ? "titanium_cutter" : operation == 1 ? "chip_cassette" : "assembly_toolkit")));
            if (operation == 0) equipment.add(new ItemStack(ProductionRecipes.item("tungsten_cutter")));
            // Power rises with the operation: 16 for CNC, 32 for chips and 64 for assembly. The
            // tier is the recipe tier's enum name.
            machine(list, "production/" + operation + "/" + production.blueprint(),
                    operation == 0 ? "cnc_machine" : operation == 1 ? "chip_fabricator" : "assembly_machine", inputs, outputs,
                    production.ticks(), operation == 0 ? 16 : operation == 1 ? 32 : 64, production.tier().name(),
                    operation == 0 ? "cnc_tool" : "tool", equipment);
        }
        // Sorting by id gives a stable order across builds, and copyOf returns an unmodifiable
        // list.
        list.sort(Comparator.comparing(Entry::id));
        return List.copyOf(list);
    }

    /**
     * With uses true, it matches entries that take the item as input or equipment; otherwise it
     * matches entries that output it.
     */
    public static List<Entry> find(List<Entry> index, Item item, boolean uses) {
        return index.stream().filter(entry -> uses ? entry.uses(item) : entry.produces(item)).toList();
    }

    /**
     * Unregistered items have no key and yield false.
     */
    public static boolean modItem(Item item) {
        var id = ForgeRegistries.ITEMS.getKey(item);
        return id != null && id.getNamespace().equals("lectoriatechnology");
    }

    /**
     * The checks run in order and the first match wins. A path containing both "dust" and "pipe"
     * lands in materials, and anything unmatched falls to machines.
     */
    public static String category(Item item) {
        if (item instanceof TechArmorItem || ForgeRegistries.ITEMS.getKey(item).getPath().startsWith("armor_")) return "armor";
        var id = ForgeRegistries.ITEMS.getKey(item); var path = id == null ? "" : id.getPath();
        if (path.startsWith("deco_")) return "decor";
        if (path.contains("ore") || path.contains("ingot") || path.contains("raw_") || path.contains("dust") || path.contains("washed") || path.contains("crushed") || path.contains("sediment") || path.contains("concentrate") || path.contains("blend")) return "materials";
        if (path.contains("pipe") || path.contains("cable") || path.contains("extractor")) return "networks";
        if (path.contains("battery") || path.contains("accumulator") || path.contains("energy_cell") || path.contains("energy_storage")) return "energy";
        if (path.contains("drill") || path.contains("tablet") || path.contains("wrench") || path.contains("remote") || path.contains("backpack")) return "tools";
        return "machines";
    }
}

/*
 * Game tests that build the handbook index from the test level and check its entries against the
 * data they mirror: the production recipe tables, each metal's ore chain, the metallurgy entries,
 * the level's recipe manager, and the engineering tablet item. Each test calls HandbookIndex.build
 * on the level, looks entries up by string id through the shared lookup helper, and asserts fields
 * such as outputs, inputs, ticks, EU, tier and note before calling succeed. Entry ids follow
 * prefix patterns such as "machine:production/<index>/<blueprint>", "machine:crush/<item id>" and
 * "electric:<recipe id>", so a change to the id scheme breaks these lookups.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder(value = "lectoriatechnology", namespace = "lectoriatechnology")
public final class HandbookTests {
    /**
     * Returns the first entry whose id matches exactly; if none exists, orElseThrow throws
     * NoSuchElementException, which fails the test without a custom message. If ids were
     * duplicated, only the first would be checked.
     */
    private static HandbookIndex.Entry entry(List<HandbookIndex.Entry> entries, String id) {
        return entries.stream().filter(value -> value.id().equals(id)).findFirst().orElseThrow();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "handbook")
    public static void allFixedMachineRecipesAndBlueprintsAreIndexed(GameTestHelper helper) {
        List<HandbookIndex.Entry> entries = HandbookIndex.build(helper.getLevel());
        // The count covers every entry with the "machine:" prefix, not only production ones, so
        // adding or removing any machine operation changes this total.
        helper.assertTrue(entries.stream().filter(value -> value.id().startsWith("machine:")).count() == 45,
                "Missing machine operations");
        // The loop index picks the table (0 for CNC, 1 for CHIPS, 2 for ASSEMBLY) and is also
        // written into the id, so a CNC recipe with blueprint "x" is looked up as
        // "machine:production/0/x". The table order must match the numbering the index uses.
        for (int index = 0; index < 3; index++) {
            for (ProductionRecipes.Recipe recipe : index == 0 ? ProductionRecipes.CNC : index == 1
                    ? ProductionRecipes.CHIPS : ProductionRecipes.ASSEMBLY) {
                HandbookIndex.Entry entry = entry(entries, "machine:production/" + index + "/" + recipe.blueprint());
                helper.assertTrue(entry.outputs().getFirst().is(ProductionRecipes.item(recipe.output()))
                        && entry.outputs().getFirst().getCount() == recipe.count()
                        && entry.ticks() == recipe.ticks() && entry.tier().equals(recipe.tier().name()),
                        "Production output/time/tier drifted");
                // Inputs are compared by position, so the entry's input order must follow
                // recipe.inputs(), and amounts() is read in parallel with it. Only the first item
                // of each ingredient is checked.
                for (int item = 0; item < recipe.inputs().length; item++) {
                    ItemStack input = entry.inputs().get(item).getItems()[0];
                    helper.assertTrue(input.is(ProductionRecipes.item(recipe.inputs()[item]))
                            && input.getCount() == recipe.amounts()[item], "Ingredient count lost");
                }
                // CNC entries need three equipment stacks and the other tables need two. The first
                // equipment item must also be reported by uses().
                helper.assertTrue(entry.equipment().size() == (index == 0 ? 3 : 2)
                        && entry.uses(entry.equipment().getFirst().getItem()), "Missing physical plan/tool uses");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "handbook")
    public static void oreOutputsWaterAndCentrifugeMatchGameplay(GameTestHelper helper) {
        List<HandbookIndex.Entry> entries = HandbookIndex.build(helper.getLevel());
        for (SyrofenTechnology.Metal metal : SyrofenTechnology.METALS.values()) {
            // The raw item id is rebuilt from the mod namespace plus the registry path, while the
            // ore id uses the full registry key, whose string form already includes the namespace.
            HandbookIndex.Entry raw = entry(entries, "machine:crush/lectoriatechnology:"
                    + ForgeRegistries.ITEMS.getKey(metal.raw().get()).getPath());
            HandbookIndex.Entry ore = entry(entries, "machine:crush/"
                    + ForgeRegistries.ITEMS.getKey(metal.ore().get().asItem()));
            // Crushing must give 2 of the first output for a raw item and 6 for an ore block.
            helper.assertTrue(raw.outputs().getFirst().getCount() == 2
                    && ore.outputs().getFirst().getCount() == 6, "Silk multiplier wrong");
            HandbookIndex.Entry clean = entry(entries, "machine:wash/"
                    + ForgeRegistries.ITEMS.getKey(metal.crushed().get()));
            // Washing is tagged with the "water" note, and the second output (index 1) must be
            // that metal's sediment.
            helper.assertTrue(clean.note().equals("water")
                    && clean.outputs().get(1).is(metal.sediment().get()), "Water or byproduct omitted");
            HandbookIndex.Entry machine = entry(entries, "machine:centrifuge/"
                    + ForgeRegistries.ITEMS.getKey(metal.sediment().get()));
            // The centrifuge entry must take 4 sediment, give 2 of its second output, and cost 64
            // EU at the MV tier.
            helper.assertTrue(machine.inputs().getFirst().getItems()[0].getCount() == 4
                    && machine.outputs().get(1).getCount() == 2 && machine.eu() == 64
                    && machine.tier().equals("MV"), "Centrifuge drifted");
        }
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "handbook")
    public static void metallurgyIncludesCarbonAlternativesAndHeating(GameTestHelper helper) {
        List<HandbookIndex.Entry> entries = HandbookIndex.build(helper.getLevel());
        List<HandbookIndex.Entry> metallurgy = entries.stream()
                .filter(value -> value.id().startsWith("machine:metal/")).toList();
        // Exactly six metallurgy entries are allowed, so an extra blend or a missing carbon
        // variant fails here.
        helper.assertTrue(metallurgy.size() == 6, "Duplicate blend or missing carbon recipe");
        List<HandbookIndex.Entry> titanium = metallurgy.stream()
                .filter(value -> value.produces(SyrofenTechnology.TITANIUM_INGOT.get())).toList();
        // Titanium has two entries, and both must use 4 of the first input, 2 of the second, a
        // "heat:1600" note and 600 ticks.
        helper.assertTrue(titanium.size() == 2 && titanium.stream()
                .allMatch(value -> value.inputs().get(0).getItems()[0].getCount() == 4
                        && value.inputs().get(1).getItems()[0].getCount() == 2
                        && value.note().equals("heat:1600") && value.ticks() == 600), "Titanium count/heat wrong");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "handbook")
    public static void currentWorldCraftsAndSmeltingAreReadWithoutCopies(GameTestHelper helper) {
        List<HandbookIndex.Entry> entries = HandbookIndex.build(helper.getLevel());
        int vanilla = 0;
        // Recipes with an empty result or no ingredients are skipped and are not counted. Every
        // other recipe must have an entry whose id is the plain recipe id.
        for (RecipeHolder<?> holder : helper.getLevel().getRecipeManager().getRecipes()) {
            Recipe<?> recipe = holder.value();
            ItemStack output = recipe.getResultItem(helper.getLevel().registryAccess());
            if (output.isEmpty() || recipe.getIngredients().isEmpty()) continue;
            HandbookIndex.Entry entry = entry(entries, holder.id().toString());
            // Output item, components and count must match the manager, and the entry must have
            // one input per ingredient.
            helper.assertTrue(
                    ItemStack.isSameItemSameComponents(output, entry.outputs().getFirst())
                            && output.getCount() == entry.outputs().getFirst().getCount()
                            && entry.inputs().size() == recipe.getIngredients().size(),
                    "Recipe does not reflect manager");
            if (recipe instanceof ShapedRecipe shaped) {
                // For shaped recipes, the entry's column count must equal the recipe width, so the
                // grid layout is kept as written.
                helper.assertTrue(entry.columns() == shaped.getWidth(), "Shaped grid altered");
            }
            if (recipe.getType() == RecipeType.SMELTING) {
                // Each smelting recipe must also appear under "electric:" plus its id, with 100
                // ticks, 8 EU and the same output count as the furnace recipe.
                HandbookIndex.Entry electric = entry(entries, "electric:" + holder.id());
                helper.assertTrue(electric.ticks() == 100 && electric.eu() == 8
                        && electric.outputs().getFirst().getCount() == output.getCount(),
                        "Electric furnace drifted");
            }
            vanilla++;
        }
        // At least 273 recipes must pass the filter above.
        helper.assertTrue(vanilla >= 273, "Current recipes missing");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "handbook")
    public static void usageSearchIncludesByproductsAndToolingAndNoItemsAreConsumed(GameTestHelper helper) {
        List<HandbookIndex.Entry> entries = HandbookIndex.build(helper.getLevel());
        // The boolean selects the search mode. With false, steel shavings must turn up in some CNC
        // (production/0) entry.
        List<HandbookIndex.Entry> shavings = HandbookIndex.find(entries,
                ProductionRecipes.item("steel_shavings"), false);
        helper.assertTrue(shavings.stream().anyMatch(value -> value.id().startsWith("machine:production/0/")),
                "Byproduct cannot be found");
        // With true, the motor assembly plan must turn up in the assembly entry
        // "machine:production/2/motor".
        List<HandbookIndex.Entry> plans = HandbookIndex.find(entries,
                ProductionRecipes.item("assembly_plan_motor"), true);
        helper.assertTrue(plans.stream().anyMatch(value -> value.id().equals("machine:production/2/motor")),
                "Blueprint uses not indexed");
        // The player holds 5 diamonds while build and find run again with their results discarded.
        // The count must still be 5 afterwards.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        HandbookIndex.build(helper.getLevel());
        HandbookIndex.find(entries, Items.DIAMOND, true);
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 5, "Read-only catalogue consumed items");
        // Every entry id must be unique, which the entry lookup helper relies on.
        helper.assertTrue(entries.stream().map(HandbookIndex.Entry::id).distinct().count() == entries.size(),
                "Duplicate recipe IDs");
        helper.succeed();
    }

    @GameTest(template = "lectoriatechnology:lift_empty", timeoutTicks = 40, batch = "handbook")
    public static void tabletAirUseIsSuccessfulAndDoesNotConsumeIt(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(SyrofenTechnology.ENGINEERING_TABLET.get()));
        // use is called directly with no block targeted. The result must be one that consumes the
        // action, and the held stack must still hold 1 tablet.
        InteractionResultHolder<ItemStack> result = SyrofenTechnology.ENGINEERING_TABLET.get()
                .use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(result.getResult().consumesAction() && player.getMainHandItem().getCount() == 1,
                "Tablet air action failed/consumed");
        helper.succeed();
    }

}

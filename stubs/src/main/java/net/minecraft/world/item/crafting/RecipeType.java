// Stand-in for Minecraft's RecipeType: identity tokens for the recipe kinds.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<AbstractCookingRecipe> SMELTING = simple("smelting");
    RecipeType<AbstractCookingRecipe> BLASTING = simple("blasting");
    RecipeType<AbstractCookingRecipe> SMOKING = simple("smoking");
    RecipeType<AbstractCookingRecipe> CAMPFIRE_COOKING = simple("campfire_cooking");
    RecipeType<Recipe<SingleRecipeInput>> STONECUTTING = simple("stonecutting");

    /**
     * Unlike Minecraft, these types are not added to the recipe-type registry.
     */
    private static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() { @Override public String toString() { return name; } };
    }
}

// Stand-in for Minecraft's AbstractCookingRecipe: one ingredient cooked into a result over a number of ticks.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    /**
     * Takes no group, category or experience, which Minecraft's constructor also requires.
     */
    protected AbstractCookingRecipe(RecipeType<?> type, Ingredient ingredient, ItemStack result, int cookingTime) {
        this.type = type; this.ingredient = ingredient; this.result = result; this.cookingTime = cookingTime;
    }

    public int getCookingTime() { return cookingTime; }
    @Override public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    @Override public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public NonNullList<Ingredient> getIngredients() { return NonNullList.withSize(1, ingredient); }
    @Override public RecipeType<?> getType() { return type; }
}

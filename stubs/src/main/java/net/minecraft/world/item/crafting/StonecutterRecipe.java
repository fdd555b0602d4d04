// Stand-in for Minecraft's StonecutterRecipe: one input item cut into a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class StonecutterRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient ingredient;
    private final ItemStack result;

    public StonecutterRecipe(Ingredient ingredient, ItemStack result) { this.ingredient = ingredient; this.result = result; }

    @Override public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    @Override public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public NonNullList<Ingredient> getIngredients() { return NonNullList.withSize(1, ingredient); }
    @Override public RecipeType<?> getType() { return RecipeType.STONECUTTING; }
}

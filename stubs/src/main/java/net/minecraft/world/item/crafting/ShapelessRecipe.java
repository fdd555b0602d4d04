// Stand-in for Minecraft's ShapelessRecipe: ingredients in any grid position.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, NonNullList<Ingredient> ingredients) { this.result = result; this.ingredients = ingredients; }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    /**
     * Each stack takes the first unused ingredient that accepts it, without the full search
     * Minecraft's matcher does, so overlapping ingredients may fail here.
     */
    @Override public boolean matches(CraftingInput input, Level level) {
        var left = new ArrayList<>(ingredients);
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            var found = left.stream().filter(i -> i.test(stack)).findFirst();
            if (found.isEmpty()) return false;
            left.remove(found.get());
        }
        return left.isEmpty();
    }
}

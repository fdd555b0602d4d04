// Stand-in for Minecraft's CraftingRecipe: a recipe made on a crafting grid, which leaves each item's crafting remainder in it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }

    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        var left = NonNullList.withSize(input.items().size(), ItemStack.EMPTY);
        for (int i = 0; i < left.size(); i++) {
            var stack = input.items().get(i);
            if (stack.getItem().hasCraftingRemainingItem(stack)) left.set(i, stack.getItem().getCraftingRemainingItem(stack));
        }
        return left;
    }
}

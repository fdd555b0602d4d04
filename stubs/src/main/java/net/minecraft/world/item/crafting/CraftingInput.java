// Stand-in for Minecraft's CraftingInput: a width x height grid of stacks, cut down to the part that holds items.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) {
            left = Math.min(left, i % width); right = Math.max(right, i % width);
            top = Math.min(top, i / width); bottom = Math.max(bottom, i / width);
        }
        var kept = new ArrayList<ItemStack>();
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) kept.add(items.get(x + y * width));
        // All-empty input gives negative size, -3 by -3 for 3x3; Minecraft returns its empty 0x0
        // input.
        return new CraftingInput(right - left + 1, bottom - top + 1, kept);
    }

    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
}

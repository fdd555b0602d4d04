/*
 * Holds the smelting rules for metal and carbon. metal and carbon classify input stacks, and
 * recipe picks the output for a pair, or returns null when the pair has none.
 */
package ru.syrofen.technology;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Metallurgy {

    /**
     * metalCount and carbonCount are how many of each input a recipe consumes, alongside its
     * temperature and ticks values.
     */
    public record Recipe(Item result, int metalCount, int carbonCount, int temperature, int ticks) {

        public ItemStack output() {
            return new ItemStack(result);
        }
    }

    public static boolean metal(ItemStack stack) {
        return stack.is(Items.IRON_INGOT)
            || stack.is(SyrofenTechnology.TITANIUM_CONCENTRATE.get())
            || stack.is(SyrofenTechnology.STEEL_BLEND.get())
            || stack.is(SyrofenTechnology.CAST_IRON_BLEND.get());
    }

    public static boolean carbon(ItemStack stack) {
        return stack.is(Items.COAL) || stack.is(Items.CHARCOAL);
    }

    /**
     * Blends are checked first and ignore the carbon stack (carbonCount 0). Iron gives steel with
     * one charcoal or cast iron with two coal. Titanium concentrate needs four units plus two of
     * either carbon.
     */
    public static Recipe recipe(ItemStack metal, ItemStack carbon) {
        if (metal.is(SyrofenTechnology.STEEL_BLEND.get())) {
            return new Recipe(SyrofenTechnology.STEEL_INGOT.get(), 1, 0, 1200, 400);
        }
        if (metal.is(SyrofenTechnology.CAST_IRON_BLEND.get())) {
            return new Recipe(SyrofenTechnology.CAST_IRON_INGOT.get(), 1, 0, 1000, 300);
        }
        if (metal.is(Items.IRON_INGOT) && carbon.is(Items.CHARCOAL)) {
            return new Recipe(SyrofenTechnology.STEEL_INGOT.get(), 1, 1, 1200, 400);
        }
        if (metal.is(Items.IRON_INGOT) && carbon.is(Items.COAL)) {
            return new Recipe(SyrofenTechnology.CAST_IRON_INGOT.get(), 1, 2, 1000, 300);
        }
        if (metal.is(SyrofenTechnology.TITANIUM_CONCENTRATE.get()) && carbon(carbon)) {
            return new Recipe(SyrofenTechnology.TITANIUM_INGOT.get(), 4, 2, 1600, 600);
        }
        return null;
    }

}

package ru.syrofen.technology;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A hand tool (hammer, wire cutters) that stays in the crafting grid and loses one point of durability per craft. */
public final class CraftingTool extends Item {
    public CraftingTool() { super(new Properties().durability(128)); }

    @Override public boolean hasCraftingRemainingItem(ItemStack stack) { return true; }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        if (stack.getDamageValue() + 1 >= stack.getMaxDamage()) return ItemStack.EMPTY;
        ItemStack tool = stack.copyWithCount(1);
        tool.setDamageValue(stack.getDamageValue() + 1);
        return tool;
    }
}

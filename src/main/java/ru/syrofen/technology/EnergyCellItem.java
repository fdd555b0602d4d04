/*
 * Item for a single-stack energy cell whose charge lives in the stack's custom data tag in half-EU
 * units. The static read and write methods clamp it to the cell's capacity. Tooltip and durability
 * bar read the same value.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public final class EnergyCellItem extends Item {
    /** Capacity in half-EU units. */
    public final int capacity;

    public EnergyCellItem(int capacity) {
        super(new Properties().stacksTo(1));
        // The constructor takes whole EU and doubles it, so a cell built with 100 holds 200 half
        // units.
        this.capacity = capacity * 2;
    }

    public static int charge(ItemStack stack) {
        if (stack.getItem() instanceof EnergyCellItem cell) {
            // A missing tag or key reads as 0. Non-cell stacks also return 0.
            return Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("SyrofenCharge"), 0, cell.capacity);
        }
        return 0;
    }

    public static void charge(ItemStack stack, int amount) {
        if (stack.getItem() instanceof EnergyCellItem cell) {
            // The tag is copied, edited and stored back as a new component, so any other custom
            // data keys on the stack are kept.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.putInt("SyrofenCharge", Math.clamp(amount, 0, cell.capacity));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        int stored = charge(stack);
        // Half units are shown as EU: a stored 7 prints "3.5", while 8 prints "4".
        lines.add(Component.translatable("gui.lectoriatechnology.cell_charge",
            stored % 2 == 0 ? Integer.toString(stored / 2) : (stored / 2) + ".5", capacity / 2));
    }

    @Override public boolean isBarVisible(ItemStack stack) { return charge(stack) > 0; }
    /**
     * The long multiply avoids int overflow on large capacities, and the integer division floors
     * the width to 0–13. For example, 150 of 200 gives 1950 / 200 = 9.
     */
    @Override public int getBarWidth(ItemStack stack) { return (int)(charge(stack) * 13L / capacity); }
    @Override public int getBarColor(ItemStack stack) { return 0x64D4B1; }
}

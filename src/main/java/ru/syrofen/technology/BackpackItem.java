/*
 * Item form of the backpack block, limited to one per stack, whose tooltip summarises the contents
 * saved in the stack's block entity data component. The saved inventory is read into six slots:
 * slots 0 to 4 are scanned for accumulators and slot 5 for a cable spool.
 */
package ru.syrofen.technology;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public final class BackpackItem extends BlockItem {
    public BackpackItem() {
        super(SyrofenTechnology.BACKPACK.get(), new Item.Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        // Loading saved items needs the registry lookup, so without one only the base tooltip is
        // shown.
        if (context.registries() == null) {
            return;
        }

        NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag(), items, context.registries());

        int count = 0;
        int charge = 0;
        // Only accumulators count. Other items in slots 0 to 4 add nothing, and slot 5 is never
        // summed.
        for (int i = 0; i < 5; i++) {
            if (items.get(i).is(SyrofenTechnology.ACCUMULATOR.get())) {
                count++;
                charge += EnergyCellItem.charge(items.get(i));
            }
        }

        // Integer division: accumulators charged 3 and 4 give a total of 7, shown as 3.
        lines.add(Component.translatable("gui.lectoriatechnology.pack_carried", count, charge / 2));
        if (items.get(5).getItem() instanceof CableSpoolItem spool) {
            lines.add(Component.translatable("gui.lectoriatechnology.spool_length", spool.length));
        }
    }
}

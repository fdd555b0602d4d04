// Stand-in for Minecraft's FurnaceBlockEntity: input (0), fuel (1) and result (2) slots, reached by side as in vanilla.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;

public class FurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.FURNACE, pos, state, 3); }

    @Override public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? new int[]{2, 1} : side == Direction.UP ? new int[]{0} : new int[]{1};
    }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 || slot == 1 && (ForgeHooks.getBurnTime(stack, RecipeType.SMELTING) > 0
                || stack.is(Items.BUCKET) && !getItem(1).is(Items.BUCKET));
    }

    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return canPlaceItem(slot, stack); }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.DOWN || slot != 1 || stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET);
    }
}

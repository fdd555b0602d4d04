// Stand-in for Forge's ForgeHooks: the vanilla fuel table for the items named, and the break event of a player's block break
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;

public final class ForgeHooks {
    private static final Map<Item, Integer> FUEL = Map.of(Items.COAL, 1600, Items.CHARCOAL, 1600, Items.LAVA_BUCKET, 20000);

    public static int getBurnTime(ItemStack stack, RecipeType<?> type) { return stack.isEmpty() ? 0 : FUEL.getOrDefault(stack.getItem(), 0); }

    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer player, BlockPos pos) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)) ? -1 : 0;
    }
}

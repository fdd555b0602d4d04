/*
 * Cancels breaking one part of a production multiblock unless the player could break every part.
 * It walks all twelve positions derived from the root and facing, and cancels on an unloaded
 * chunk, a denied interaction, or a vetoed break event for another part.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lectoriatechnology")
public final class ProductionEvents {
    /**
     * Set while break events are re-posted, so the nested posts reaching this handler return at
     * once instead of recursing.
     */
    private static boolean checking;

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (checking || !(event.getState().getBlock() instanceof ProductionBlock)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();
        BlockPos root = ProductionBlock.root(event.getPos(), event.getState());
        checking = true;
        try {
            for (int part = 0; part < 12; part++) {
                BlockPos position = ProductionBlock.position(root, event.getState().getValue(ProductionBlock.FACING), part);
                if (!level.hasChunkAt(position) || !level.mayInteract(player, position)) {
                    event.setCanceled(true);
                    return;
                }
                // The broken position is skipped because its own event is the one being handled.
                if (position.equals(event.getPos())) continue;
                BlockState state = level.getBlockState(position);
                if (state.is(event.getState().getBlock())) {
                    BlockEvent.BreakEvent extra = new BlockEvent.BreakEvent(level, position, state, player);
                    // Posting lets other listeners veto breaking this part; post returns true when
                    // the event was cancelled.
                    if (MinecraftForge.EVENT_BUS.post(extra)) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        } finally {
            // Reset in finally so an exception from a listener cannot leave later checks disabled.
            checking = false;
        }
    }
}

/*
 * Lets a player break one block of a teleporter only if they could also break each of its other
 * parts. It finds the root, walks the used slots of a 36-slot layout and posts a nested break
 * event for each other teleporter block, cancelling the original break on any refusal.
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
public final class TeleporterEvents {
    /**
     * Set only while nested events are posted, so this handler ignores the events it posts itself;
     * static, so it is shared across all levels.
     */
    private static boolean checking;

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (checking || !(event.getState().getBlock() instanceof TeleporterBlock) || !(event.getPlayer() instanceof ServerPlayer p)) return;
        ServerLevel l = p.serverLevel();
        BlockPos root = TeleporterBlock.root(event.getPos(), event.getState());
        checking = true;
        try {
            for (int n = 0; n < 36; n++)
                if (TeleporterBlock.used(n)) {
                    BlockPos q = TeleporterBlock.position(root, event.getState().getValue(TeleporterBlock.FACING), n);
                    // An unloaded chunk or a position the player may not touch vetoes the whole
                    // break.
                    if (!l.hasChunkAt(q) || !l.mayInteract(p, q)) {
                        event.setCanceled(true);
                        return;
                    }
                    if (q.equals(event.getPos())) continue;
                    BlockState part = l.getBlockState(q);
                    if (part.is(event.getState().getBlock())) {
                        BlockEvent.BreakEvent nested = new BlockEvent.BreakEvent(l, q, part, p);
                        // post returns true when a listener cancelled the nested event.
                        if (MinecraftForge.EVENT_BUS.post(nested)) {
                            event.setCanceled(true);
                            return;
                        }
                    }
                }
        } finally {
            // Cleared in finally so the early returns and exceptions cannot leave later breaks
            // unchecked.
            checking = false;
        }
    }
}

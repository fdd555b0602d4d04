/*
 * Lets a player break a cistern part only if they may break all 45 grid positions. A break event
 * is fired for each position, and the original break is cancelled if any of them is refused. The
 * wrench path in CisternBlock calls the same check directly.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lectoriatechnology")
public final class CisternEvents {
    /**
     * Set while mayDismantle fires its own break events, which would otherwise reach breaking and
     * recurse.
     */
    private static boolean checking;

    public static boolean mayDismantle(ServerPlayer player, BlockPos origin, BlockPos exclude) {
        // Any nested call made while a check is already running passes.
        if (checking) return true;
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(origin);
        if (!(state.getBlock() instanceof CisternBlock)) return false;
        BlockPos root = CisternBlock.root(origin, state);
        Direction facing = state.getValue(CisternBlock.FACING);
        checking = true;
        try {
            for (int i = 0; i < 45; i++) {
                BlockPos pos = CisternBlock.position(root, facing, i);
                if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos)) return false;
                // exclude skips the position whose break event is already in progress. A negative
                // result means some handler cancelled that break.
                if (!pos.equals(exclude) && ForgeHooks.onBlockBreakEvent(level, player.gameMode.getGameModeForPlayer(),
                        player, pos) < 0) return false;
            }
        } finally {
            checking = false;
        }
        return true;
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (checking || !(event.getState().getBlock() instanceof CisternBlock) ||
                !(event.getPlayer() instanceof ServerPlayer player) ||
                mayDismantle(player, event.getPos(), event.getPos())) return;
        event.setCanceled(true);
    }
}

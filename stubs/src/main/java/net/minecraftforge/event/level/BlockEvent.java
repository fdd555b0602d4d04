// Stand-in for Forge's BlockEvent: block events with their position and state (break, entity placement)
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final BlockPos pos;
    private final BlockState state;

    /**
     * Holds no level, unlike Forge's block events, which return one from getLevel.
     */
    public BlockEvent(BlockPos pos, BlockState state) { this.pos = pos; this.state = state; }

    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) { super(pos, state); this.player = player; }

        public Player getPlayer() { return player; }
    }

    public static class EntityPlaceEvent extends BlockEvent {
        /**
         * Drops the placing entity and the block placed against.
         */
        public EntityPlaceEvent(BlockSnapshot snapshot) { super(snapshot.getPos(), snapshot.getCurrentBlock()); }
    }

    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> snapshots) { super(snapshots.getFirst()); this.snapshots = List.copyOf(snapshots); }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }
}

/*
 * Block entity behind PipeBlock that stores which sides are closed and the flow seen in the latest
 * recorded tick. Toggling a side refreshes the pipe's own connection state, notifies neighbours
 * and pushes the mask to clients. The mask is saved and sent in update data, and the client
 * re-derives connections when it arrives.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PipeEntity extends BlockEntity {
    // One bit per direction ordinal; a set bit marks that side as closed.
    private int closed;
    /**
     * Game tick of the last recordFlow call, -1 before any call; flow holds the amount recorded in
     * that one tick. Neither field is saved.
     */
    private long flowTick = -1;
    private int flow;

    public PipeEntity(BlockPos pos, BlockState state) {
        super(SyrofenTechnology.PIPE_ENTITY.get(), pos, state);
    }

    public boolean open(Direction side) {
        return (closed & 1 << side.ordinal()) == 0;
    }

    public void toggle(Direction side) {
        // Neighbours are notified after the pipe's own refresh, so their updateShape sees this
        // side's new state.
        closed ^= 1 << side.ordinal();
        setChanged();
        if (level != null) {
            PipeBlock.refresh(level, worldPosition);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Calls within the same tick add up; the first call in a new tick discards the old total.
     */
    public void recordFlow(long tick, int amount) {
        if (flowTick != tick) {
            flowTick = tick;
            flow = 0;
        }
        flow += amount;
    }

    public int recentFlow(long tick) {
        // Scales the last tick's amount to a per-second rate while it is at most 20 ticks old: 5
        // units at tick 100 reads 100 at tick 120 and 0 at tick 121.
        return tick - flowTick <= 20 ? flow * 20 : 0;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The one-tick delay lets PipeBlock.tick recompute connections after the saved mask is in
        // place.
        if (level instanceof ServerLevel server)
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Closed", closed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Only the six direction bits are kept.
        closed = tag.getInt("Closed") & 0b111111;
        // On the client this runs when update data arrives, so connection states follow the new
        // mask.
        if (level != null && level.isClientSide) {
            PipeBlock.refresh(level, worldPosition);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A full save, so the closed mask reaches clients.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

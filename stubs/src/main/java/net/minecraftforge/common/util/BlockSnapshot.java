// Stand-in for Forge's BlockSnapshot: a position's state and block entity data, captured to be put back
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag data;

    private BlockSnapshot(Level level, BlockPos pos, BlockState state, CompoundTag data) { this.level = level; this.pos = pos; this.state = state; this.data = data; }

    /**
     * The dimension is ignored, and the accessor must be a Level or the cast throws; Forge keeps
     * both as given.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor accessor, BlockPos pos) {
        Level level = (Level) accessor;
        BlockEntity entity = level.getBlockEntity(pos);
        return new BlockSnapshot(level, pos.immutable(), level.getBlockState(pos), entity == null ? null : entity.saveWithoutMetadata(level.registryAccess()));
    }

    public BlockPos getPos() { return pos; }
    public BlockState getCurrentBlock() { return level.getBlockState(pos); }

    public boolean restore(boolean force, boolean notifyNeighbors) {
        if (getCurrentBlock() != state && !force) return false;
        level.setBlock(pos, state, notifyNeighbors ? 3 : 2);
        BlockEntity entity = level.getBlockEntity(pos);
        if (data != null && entity != null) entity.loadWithComponents(data, level.registryAccess());
        return true;
    }
}

// Stand-in for Minecraft's ChestBlock: a single 27-slot chest that drops its contents when removed.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends BaseEntityBlock {
    public ChestBlock(Properties properties) { super(properties); }

    @Nullable public static Container getContainer(ChestBlock chest, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // Minecraft merges the halves of a double chest and honours ignoreBlocked; this stub
        // ignores chest, state and ignoreBlocked and returns only the entity at pos.
        return level.getBlockEntity(pos) instanceof ChestBlockEntity entity ? entity : null;
    }

    @Override protected MapCodec<? extends ChestBlock> codec() { return simpleCodec(ChestBlock::new); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Container container)
            Containers.dropContents(level, pos, container);
        super.onRemove(state, level, pos, newState, moved);
    }
}

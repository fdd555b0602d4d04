// Stand-in for Minecraft's FurnaceBlock: holds a sided furnace inventory and drops it when removed (no smelting).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlock extends BaseEntityBlock {
    public FurnaceBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends FurnaceBlock> codec() { return simpleCodec(FurnaceBlock::new); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Unlike Minecraft's furnace, removal here drops only the slots and releases no stored
        // smelting experience.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Container container)
            Containers.dropContents(level, pos, container);
        super.onRemove(state, level, pos, newState, moved);
    }
}

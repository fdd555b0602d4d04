// Stand-in for Minecraft's Tool: the blocks an item mines fast and harvests correctly.
package net.minecraft.world.item.component;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(TagKey<Block> blocks, float speed) {
    public float getMiningSpeed(BlockState state) { return state.is(blocks) ? speed : 1.0F; }
    public boolean isCorrectForDrops(BlockState state) { return state.is(blocks); }
}

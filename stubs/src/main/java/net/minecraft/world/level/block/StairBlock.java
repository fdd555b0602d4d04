// Stand-in for Minecraft's StairBlock: stairs made of a base block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The base state is ignored in this stub; Minecraft's StairBlock keeps it.
 */
public class StairBlock extends Block {
    public StairBlock(BlockState base, Properties properties) { super(properties); }
}

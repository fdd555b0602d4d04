/*
 * Stair block that passes its base state and properties straight to StairBlock, which draws parts
 * of its behaviour from that base.
 */
package ru.syrofen.technology;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Stairs modelled on a base block state. */
public final class DecorStairBlock extends StairBlock {
    public DecorStairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(base, properties);
    }
}

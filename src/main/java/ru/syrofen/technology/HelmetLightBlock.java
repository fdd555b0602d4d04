/*
 * A block with no visible model and no outline that stays in the world only while a living
 * player's helmet lamp points at it. Once a tick has been scheduled for it, each tick checks every
 * player in the level and either schedules the next check or removes the block, so the chain of
 * checks ends at the first failed one.
 */
package ru.syrofen.technology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HelmetLightBlock extends Block {
    public HelmetLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // This empty outline also becomes the default collision shape, so players can neither
        // target nor bump into the light.
        return Shapes.empty();
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // The light stays only while some living player's helmet lamp still points at this position
        boolean keep = level.players().stream().anyMatch(player -> player.isAlive()
                && TechArmorEvents.lamp(player) && TechArmorEvents.lightPosition(player).equals(position));
        if (keep) {
            // Rechecks every 20 game ticks (one second); each check schedules the next one.
            level.scheduleTick(position, this, 20);
        } else {
            // Removing the block ends the tick chain, because nothing schedules another check.
            level.removeBlock(position, false);
        }
    }
}

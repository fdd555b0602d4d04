// Stand-in for Minecraft's Rotation: a quarter-turn count about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction facing) {
        if (facing == Direction.UP || facing == Direction.DOWN) return facing;
        for (int i = 0; i < ordinal(); i++) facing = facing.getClockWise();
        return facing;
    }
}

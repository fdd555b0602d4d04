// Stand-in for Minecraft's Mirror: a mirroring, expressed as the rotation it causes for a facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation getRotation(Direction facing) {
        boolean z = facing == Direction.NORTH || facing == Direction.SOUTH, x = facing == Direction.WEST || facing == Direction.EAST;
        return this == LEFT_RIGHT && z || this == FRONT_BACK && x ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}

// Stand-in for Minecraft's SoundType: a block's sound set (no sounds play here).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType METAL = new SoundType();
}

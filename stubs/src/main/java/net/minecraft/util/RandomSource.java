// Stand-in for Minecraft's RandomSource: the random source passed to block ticks (nothing draws from it here).
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new RandomSource() {}; }
}

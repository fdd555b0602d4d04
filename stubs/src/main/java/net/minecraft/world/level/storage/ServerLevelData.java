// Stand-in for Minecraft's ServerLevelData: the world clock every server level reads.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    long getGameTime();
    void setGameTime(long time);
}

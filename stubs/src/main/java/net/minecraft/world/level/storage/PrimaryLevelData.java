// Stand-in for Minecraft's PrimaryLevelData: the world data and the overworld's clock in one.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private long gameTime;

    @Override public ServerLevelData overworldData() { return this; }
    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
}

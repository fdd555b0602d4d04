// Stand-in for Minecraft's WorldData: the saved world settings, here just the overworld's level data.
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();
}

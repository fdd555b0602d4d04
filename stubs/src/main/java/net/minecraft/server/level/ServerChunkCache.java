// Stand-in for Minecraft's ServerChunkCache: a server level's chunks (all of them are loaded here).
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    @Nullable public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
}

// Stand-in for Minecraft's ForcedChunksSavedData: a level's forced chunks and Forge's ticket trackers, saved as Forge saves them.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

public class ForcedChunksSavedData extends SavedData {
    private final LongSet chunks = new LongOpenHashSet();
    private final ForgeChunkManager.TicketTracker<BlockPos> blockForcedChunks = new ForgeChunkManager.TicketTracker<>();
    private final ForgeChunkManager.TicketTracker<UUID> entityForcedChunks = new ForgeChunkManager.TicketTracker<>();

    public static SavedData.Factory<ForcedChunksSavedData> factory() {
        return new SavedData.Factory<>(ForcedChunksSavedData::new, ForcedChunksSavedData::load, null);
    }

    public static ForcedChunksSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new ForcedChunksSavedData();
        ForgeChunkManager.readForgeForcedChunks(tag, data.blockForcedChunks, data.entityForcedChunks);
        return data;
    }

    /**
     * Only Forge's ticket trackers are written, and load reads only those. The chunks set, which
     * Minecraft saves under Forced, is neither saved nor loaded.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ForgeChunkManager.writeForgeForcedChunks(tag, blockForcedChunks, entityForcedChunks);
        return tag;
    }

    public LongSet getChunks() { return chunks; }
    public ForgeChunkManager.TicketTracker<BlockPos> getBlockForcedChunks() { return blockForcedChunks; }
    public ForgeChunkManager.TicketTracker<UUID> getEntityForcedChunks() { return entityForcedChunks; }
}

/*
 * Per-dimension saved data that maps anchor UUIDs to block positions and is stored under a fixed
 * name in the level's data storage. get loads the stored copy or creates an empty one. put and
 * remove mark the data dirty only when the map actually changes, so repeated identical writes do
 * not force a save. On disk it is a list of compounds, each with an Id UUID and a Pos packed into
 * a long.
 */
package ru.syrofen.technology;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Where each anchor that holds forced chunks stands, so saved tickets can be checked on load. One per dimension. */
public final class ChunkAnchorRegistry extends SavedData {
    private final Map<UUID, BlockPos> anchors = new HashMap<>();

    public static ChunkAnchorRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ChunkAnchorRegistry::new, ChunkAnchorRegistry::load, null), "syrofen_chunk_anchors");
    }

    public void put(UUID id, BlockPos pos) {
        // Map.put returns the old position, or null for a new id. A new id or a moved anchor marks
        // the data dirty; putting the same position again does not.
        if (!pos.equals(anchors.put(id, pos))) setDirty();
    }

    public void remove(UUID id) {
        if (anchors.remove(id) != null) setDirty();
    }

    public BlockPos find(UUID id) {
        return anchors.get(id);
    }

    public static ChunkAnchorRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        ChunkAnchorRegistry data = new ChunkAnchorRegistry();
        for (Tag item : tag.getList("Anchors", Tag.TAG_COMPOUND)) {
            CompoundTag child = (CompoundTag) item;
            // Entries without an Id are skipped. A missing Pos reads as 0, which decodes to the
            // origin.
            if (child.hasUUID("Id")) data.anchors.put(child.getUUID("Id"), BlockPos.of(child.getLong("Pos")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, BlockPos> entry : anchors.entrySet()) {
            CompoundTag child = new CompoundTag();
            child.putUUID("Id", entry.getKey());
            child.putLong("Pos", entry.getValue().asLong());
            list.add(child);
        }
        tag.put("Anchors", list);
        return tag;
    }
}

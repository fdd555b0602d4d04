// Stand-in for Forge's ForgeChunkManager: mod-owned forced-chunk tickets, kept in the level's ForcedChunksSavedData and saved in Forge's layout
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;

public final class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) { CALLBACKS.put(modId, callback); }

    private static ForcedChunksSavedData data(ServerLevel level) { return level.getDataStorage().computeIfAbsent(ForcedChunksSavedData.factory(), "chunks"); }

    /**
     * Only records the ticket in the level's stored data; Forge's method also adds or removes a
     * matching ticket on the level's chunk source, which keeps the chunk loaded, and marks that
     * data dirty.
     */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        var tickets = data(level).getEntityForcedChunks();
        var key = new TicketOwner<>(modId, owner);
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        return add ? tickets.add(key, chunk, ticking) : tickets.remove(key, chunk, ticking);
    }

    /**
     * Where Forge reinstates the saved tickets on the level's chunk source, this copies them into
     * the level's own stored data, and skips that step when both are the same object.
     */
    public static void reinstatePersistentChunks(ServerLevel level, ForcedChunksSavedData saved) {
        CALLBACKS.forEach((modId, callback) -> {
            var blocks = saved.getBlockForcedChunks().owned(modId);
            var entities = saved.getEntityForcedChunks().owned(modId);
            if (!blocks.isEmpty() || !entities.isEmpty()) callback.validateTickets(level, new TicketHelper(saved, modId, blocks, entities));
        });
        var live = data(level);
        if (live == saved) return;
        saved.getBlockForcedChunks().copyTo(live.getBlockForcedChunks());
        saved.getEntityForcedChunks().copyTo(live.getEntityForcedChunks());
    }

    public static void writeForgeForcedChunks(CompoundTag nbt, TicketTracker<BlockPos> blocks, TicketTracker<UUID> entities) {
        Map<String, Map<Long, Map<String, ListTag>>> byMod = new TreeMap<>();
        blocks.write(byMod, "Blocks", pos -> { var tag = new CompoundTag(); tag.putLong("Pos", pos.asLong()); return tag; });
        entities.write(byMod, "Entities", NbtUtils::createUUID);
        if (byMod.isEmpty()) return;
        var forced = new ListTag();
        byMod.forEach((modId, chunks) -> {
            var modForced = new ListTag();
            chunks.forEach((chunk, owners) -> {
                var entry = new CompoundTag();
                entry.putLong("Chunk", chunk);
                owners.forEach(entry::put);
                modForced.add(entry);
            });
            var mod = new CompoundTag();
            mod.putString("Mod", modId);
            mod.put("ModForced", modForced);
            forced.add(mod);
        });
        nbt.put("ForgeForced", forced);
    }

    public static void readForgeForcedChunks(CompoundTag nbt, TicketTracker<BlockPos> blocks, TicketTracker<UUID> entities) {
        for (Tag rawMod : nbt.getList("ForgeForced", Tag.TAG_COMPOUND)) {
            var mod = (CompoundTag) rawMod;
            String modId = mod.getString("Mod");
            for (Tag rawChunk : mod.getList("ModForced", Tag.TAG_COMPOUND)) {
                var entry = (CompoundTag) rawChunk;
                long chunk = entry.getLong("Chunk");
                for (boolean ticking : new boolean[]{false, true}) {
                    String prefix = ticking ? "Ticking" : "";
                    for (Tag pos : entry.getList(prefix + "Blocks", Tag.TAG_COMPOUND))
                        blocks.add(new TicketOwner<>(modId, BlockPos.of(((CompoundTag) pos).getLong("Pos"))), chunk, ticking);
                    for (Tag id : entry.getList(prefix + "Entities", Tag.TAG_INT_ARRAY))
                        entities.add(new TicketOwner<>(modId, NbtUtils.loadUUID(id)), chunk, ticking);
                }
            }
        }
    }

    private record TicketOwner<T>(String modId, T owner) {}

    public static final class TicketTracker<T> {
        private final Map<TicketOwner<T>, LongSet> chunks = new LinkedHashMap<>(), tickingChunks = new LinkedHashMap<>();

        private Map<TicketOwner<T>, LongSet> of(boolean ticking) { return ticking ? tickingChunks : chunks; }

        private boolean add(TicketOwner<T> owner, long chunk, boolean ticking) { return of(ticking).computeIfAbsent(owner, o -> new LongLinkedOpenHashSet()).add(chunk); }

        private boolean remove(TicketOwner<T> owner, long chunk, boolean ticking) {
            LongSet set = of(ticking).get(owner);
            if (set == null || !set.remove(chunk)) return false;
            if (set.isEmpty()) of(ticking).remove(owner);
            return true;
        }

        private void removeAll(TicketOwner<T> owner) { chunks.remove(owner); tickingChunks.remove(owner); }

        private void copyTo(TicketTracker<T> target) {
            for (boolean ticking : new boolean[]{false, true})
                of(ticking).forEach((owner, set) -> { for (long chunk : set.toLongArray()) target.add(owner, chunk, ticking); });
        }

        private Map<T, Pair<LongSet, LongSet>> owned(String modId) {
            Map<T, Pair<LongSet, LongSet>> result = new LinkedHashMap<>();
            for (boolean ticking : new boolean[]{false, true})
                of(ticking).forEach((owner, set) -> {
                    if (!owner.modId().equals(modId)) return;
                    var pair = result.computeIfAbsent(owner.owner(), o -> Pair.of(new LongOpenHashSet(), new LongOpenHashSet()));
                    (ticking ? pair.getSecond() : pair.getFirst()).addAll(set);
                });
            return result;
        }

        private void write(Map<String, Map<Long, Map<String, ListTag>>> byMod, String key, Function<T, Tag> writer) {
            for (boolean ticking : new boolean[]{false, true})
                of(ticking).forEach((owner, set) -> {
                    for (long chunk : set.toLongArray())
                        byMod.computeIfAbsent(owner.modId(), m -> new TreeMap<>()).computeIfAbsent(chunk, c -> new LinkedHashMap<>())
                            .computeIfAbsent(ticking ? "Ticking" + key : key, k -> new ListTag()).add(writer.apply(owner.owner()));
                });
        }
    }

    public static final class TicketHelper {
        private final ForcedChunksSavedData data;
        private final String modId;
        private final Map<BlockPos, Pair<LongSet, LongSet>> blockTickets;
        private final Map<UUID, Pair<LongSet, LongSet>> entityTickets;

        private TicketHelper(ForcedChunksSavedData data, String modId, Map<BlockPos, Pair<LongSet, LongSet>> blockTickets, Map<UUID, Pair<LongSet, LongSet>> entityTickets) {
            this.data = data; this.modId = modId; this.blockTickets = blockTickets; this.entityTickets = entityTickets;
        }

        public Map<BlockPos, Pair<LongSet, LongSet>> getBlockTickets() { return blockTickets; }
        public Map<UUID, Pair<LongSet, LongSet>> getEntityTickets() { return entityTickets; }
        public void removeAllTickets(BlockPos owner) { data.getBlockForcedChunks().removeAll(new TicketOwner<>(modId, owner)); }
        public void removeAllTickets(UUID owner) { data.getEntityForcedChunks().removeAll(new TicketOwner<>(modId, owner)); }
        /**
         * Only the UUID form is present here; Forge's helper also removes a single ticket of a
         * block position.
         */
        public void removeTicket(UUID owner, long chunk, boolean ticking) { data.getEntityForcedChunks().remove(new TicketOwner<>(modId, owner), chunk, ticking); }
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper helper);
    }
}

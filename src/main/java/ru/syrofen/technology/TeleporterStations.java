/*
 * Keeps one world-wide registry of teleporter stations keyed by id, plus each player's set of
 * favorite station ids, and persists both as SavedData on the overworld. Every mutator calls
 * setDirty when state changes, so save writes the stations and favorites lists that load reads
 * back. The registry keeps these rules: each player's favorite set is capped at 256 ids and never
 * stored empty after a toggle, and listing is sorted and capped at 256 to match the menu's network
 * limit.
 */
package ru.syrofen.technology;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class TeleporterStations extends SavedData {
    public record Station(UUID id, ResourceKey<Level> dimension, BlockPos pos, String name) {
        /**
         * The network layout must match read field for field; names are limited to 64 characters
         * on both sides.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.writeUUID(id);
            buffer.writeResourceLocation(dimension.location());
            buffer.writeBlockPos(pos);
            buffer.writeUtf(name, 64);
        }

        public static Station read(FriendlyByteBuf buffer) {
            return new Station(
                    buffer.readUUID(),
                    ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation()),
                    buffer.readBlockPos(),
                    buffer.readUtf(64));
        }
    }

    private final Map<UUID, Station> stations = new HashMap<>();
    private final Map<UUID, Set<UUID>> favorites = new HashMap<>();

    /**
     * A player with no entry has no favorites.
     */
    public boolean favorite(UUID player, UUID station) {
        return favorites.getOrDefault(player, Set.of()).contains(station);
    }

    public boolean toggleFavorite(UUID player, UUID station) {
        // Unknown stations are refused before any set is created for the player.
        if (!stations.containsKey(station)) return false;
        Set<UUID> set = favorites.computeIfAbsent(player, key -> new HashSet<>());
        if (!set.remove(station)) {
            if (set.size() >= 256) return false;
            set.add(station);
        }
        // A set left empty is dropped so that idle players take no space.
        if (set.isEmpty()) favorites.remove(player);
        setDirty();
        return true;
    }

    public static TeleporterStations get(ServerLevel level) {
        // Always stored in the overworld, so teleporters in every dimension share one instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TeleporterStations::new, TeleporterStations::load, null), "syrofen_teleporters");
    }

    public void put(Station station) {
        // Map.put returns the old value, and records compare by all fields. The data is marked
        // dirty only for a new or changed station; a new one compares against null.
        if (!station.equals(stations.put(station.id(), station))) setDirty();
    }

    public void remove(UUID id) {
        // Deleting a station also removes it from every player's favorites.
        if (stations.remove(id) != null) {
            for (Set<UUID> set : favorites.values()) set.remove(id);
            setDirty();
        }
    }

    /**
     * Returns null for unknown ids.
     */
    public Station find(UUID id) {
        return stations.get(id);
    }

    /**
     * Sorts by name, then by id string, so the order is stable. For example, two stations named
     * "A" are ordered by their UUID text.
     */
    public List<Station> list(UUID except) {
        return stations.values().stream()
                .filter(station -> !station.id().equals(except))
                .sorted(Comparator.comparing(Station::name).thenComparing(station -> station.id().toString()))
                .limit(256)
                .toList();
    }

    public static TeleporterStations load(CompoundTag tag, HolderLookup.Provider registries) {
        TeleporterStations data = new TeleporterStations();
        // Each station is parsed on its own, and an entry that throws, such as one with an
        // unparsable dimension, is skipped. Names are trimmed to 64 characters to fit
        // Station.write.
        for (Tag item : tag.getList("Stations", Tag.TAG_COMPOUND)) {
            CompoundTag child = (CompoundTag) item;
            try {
                Station station = new Station(
                        child.getUUID("Id"),
                        ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(child.getString("Dimension"))),
                        BlockPos.of(child.getLong("Pos")),
                        child.getString("Name").substring(0, Math.min(64, child.getString("Name").length())));
                data.stations.put(station.id(), station);
            } catch (RuntimeException ignored) {
            }
        }
        // Favorites are loaded after the stations so only ids of stations that loaded are kept,
        // with at most 256 per player and no empty sets.
        for (Tag item : tag.getList("Favorites", Tag.TAG_COMPOUND)) {
            CompoundTag child = (CompoundTag) item;
            if (!child.hasUUID("Player")) continue;
            Set<UUID> set = new HashSet<>();
            // The type is TAG_INT_ARRAY because NbtUtils.createUUID in save stores each UUID as an
            // int array.
            for (Tag station : child.getList("Stations", Tag.TAG_INT_ARRAY)) {
                try {
                    UUID id = NbtUtils.loadUUID(station);
                    if (data.stations.containsKey(id) && set.size() < 256) set.add(id);
                } catch (RuntimeException ignored) {
                }
            }
            if (!set.isEmpty()) data.favorites.put(child.getUUID("Player"), set);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Station station : stations.values()) {
            CompoundTag child = new CompoundTag();
            child.putUUID("Id", station.id());
            child.putString("Dimension", station.dimension().location().toString());
            child.putLong("Pos", station.pos().asLong());
            child.putString("Name", station.name());
            list.add(child);
        }
        tag.put("Stations", list);
        ListTag favorited = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : favorites.entrySet()) {
            CompoundTag child = new CompoundTag();
            child.putUUID("Player", entry.getKey());
            ListTag saved = new ListTag();
            for (UUID id : entry.getValue()) saved.add(NbtUtils.createUUID(id));
            child.put("Stations", saved);
            favorited.add(child);
        }
        tag.put("Favorites", favorited);
        return tag;
    }
}

/*
 * Stores the handbook's favourites and recently visited entries, persisted as JSON in the game's
 * config folder. The constructor loads the file, and each change through visit() or favorite()
 * rewrites it in full straight away. The caps of 512 favourites and 64 history entries hold both
 * when loading and when changing. Read or write failures are logged and otherwise ignored, leaving
 * the in-memory lists usable.
 */
package ru.syrofen.technology.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

final class HandbookMemory {
    private static final Logger LOG = LogUtils.getLogger();
    final LinkedHashSet<String> favorites = new LinkedHashSet<>();
    final ArrayList<String> history = new ArrayList<>();

    private Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/lectoriatechnology-handbook.json");
    }

    /**
     * A missing file leaves both lists empty. A malformed file stops loading partway, keeping
     * whatever entries were already added before the exception.
     */
    HandbookMemory() {
        try {
            Path path = file();
            if (Files.isRegularFile(path)) {
                var json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                if (json.has("favorites")) for (JsonElement e : json.getAsJsonArray("favorites")) if (favorites.size() < 512) favorites.add(e.getAsString());
                if (json.has("history")) for (JsonElement e : json.getAsJsonArray("history")) if (history.size() < 64) history.add(e.getAsString());
            }
        } catch (Exception error) {
            LOG.warn("Cannot read Syrofen handbook preferences", error);
        }
    }

    /**
     * The history stays most-recent-first without duplicates: revisiting an id moves it to the
     * front, and the 65th oldest entry is dropped.
     */
    void visit(String id) {
        history.remove(id);
        history.addFirst(id);
        while (history.size() > 64) history.removeLast();
        save();
    }

    void favorite(String id) {
        // Toggles membership: an existing id is removed, and a new one is added only below 512, so
        // a full set silently ignores additions. LinkedHashSet keeps insertion order in the saved
        // file.
        if (!favorites.remove(id) && favorites.size() < 512) favorites.add(id);
        save();
    }

    private void save() {
        try {
            var json = new JsonObject();
            var array = new JsonArray();
            favorites.forEach(array::add);
            json.add("favorites", array);
            array = new JsonArray();
            for (var id : history) array.add(id);
            json.add("history", array);
            Path path = file();
            Files.createDirectories(path.getParent());
            // Writing to a sibling temporary file and then moving it over the target means a crash
            // mid-write cannot leave a half-written preferences file; a plain replace is the
            // fallback where atomic moves are unsupported.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(json));
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException error) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            LOG.warn("Cannot save Syrofen handbook preferences", error);
        }
    }
}

// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, created once per name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        var data = cache.get(name);
        if (data == null) cache.put(name, data = factory.constructor().get());
        return (T) data;
    }
}

// Stand-in for Forge's ForgeRegistry: names to values and back; unknown names give the default value when the registry has one
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final ResourceLocation defaultKey;

    public ForgeRegistry(ResourceLocation defaultKey) { this.defaultKey = defaultKey; }

    @Override public void register(ResourceLocation key, V value) {
        if (values.putIfAbsent(key, value) != null) throw new IllegalStateException("Duplicate registration " + key);
        keys.put(value, key);
    }

    /**
     * An unknown value gives null even when there is a default key, while Forge's registry returns
     * the default key then.
     */
    @Override public ResourceLocation getKey(V value) { return keys.get(value); }
    @Override public V getValue(ResourceLocation key) { return values.getOrDefault(key, defaultKey == null ? null : values.get(defaultKey)); }
    @Override public Collection<V> getValues() { return Collections.unmodifiableCollection(values.values()); }
    @Override public Iterator<V> iterator() { return getValues().iterator(); }
}

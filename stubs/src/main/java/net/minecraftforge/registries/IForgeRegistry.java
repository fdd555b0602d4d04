// Stand-in for Forge's IForgeRegistry: a registry of named values, iterable in registration order
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceLocation getKey(V value);
    V getValue(ResourceLocation key);
    void register(ResourceLocation key, V value);
    Collection<V> getValues();
}

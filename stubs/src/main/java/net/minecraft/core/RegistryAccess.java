// Stand-in for Minecraft's RegistryAccess: looks up the data registries by key.
package net.minecraft.core;

import java.util.Map;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    record ImmutableRegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) implements RegistryAccess {
        @SuppressWarnings("unchecked")
        @Override public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            var registry = registries.get(key);
            if (registry == null) throw new IllegalStateException("Missing registry: " + key);
            return (Registry<E>) registry;
        }
    }
}

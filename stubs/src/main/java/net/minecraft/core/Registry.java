// Stand-in for Minecraft's Registry: the ids a data registry holds.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface Registry<T> {
    boolean containsKey(ResourceLocation id);
}

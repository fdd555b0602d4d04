// Stand-in for Minecraft's HolderLookup: Provider is the registry token passed to save/load calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}

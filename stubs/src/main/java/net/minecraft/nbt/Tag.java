// Stand-in for Minecraft's Tag: an NBT value with a vanilla type id and a deep copy.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();
    Tag copy();
}

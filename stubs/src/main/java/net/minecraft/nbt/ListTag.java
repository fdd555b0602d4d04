// Stand-in for Minecraft's ListTag: an NBT list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    byte getElementType() { return list.isEmpty() ? 0 : list.getFirst().getId(); }

    public CompoundTag getCompound(int i) { return list.get(i) instanceof CompoundTag t ? t : new CompoundTag(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    /**
     * Accepts mixed tag types; Minecraft's ListTag throws on a type mismatch.
     */
    @Override public void add(int i, Tag tag) { list.add(i, tag); }
    @Override public byte getId() { return 9; }

    @Override public ListTag copy() {
        var copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }
}

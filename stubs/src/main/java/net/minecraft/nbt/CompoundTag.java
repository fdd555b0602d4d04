// Stand-in for Minecraft's CompoundTag: a keyed NBT map whose getters default for missing keys.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private record Value(byte id, Object value) implements Tag {
        @Override public byte getId() { return id; }
        @Override public Tag copy() { return this; }
    }

    private final Map<String, Tag> tags = new HashMap<>();

    public Set<String> getAllKeys() { return tags.keySet(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    /**
     * A null value is stored in this stub, whereas Minecraft's CompoundTag.put throws
     * IllegalArgumentException; the getters then give their defaults for that key while contains
     * still reports it.
     */
    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void remove(String key) { tags.remove(key); }

    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putByte(String key, byte v) { tags.put(key, new Value((byte) 1, v)); }
    public void putInt(String key, int v) { tags.put(key, new Value((byte) 3, v)); }
    public void putLong(String key, long v) { tags.put(key, new Value((byte) 4, v)); }
    public void putDouble(String key, double v) { tags.put(key, new Value((byte) 6, v)); }
    public void putString(String key, String v) { tags.put(key, new Value((byte) 8, v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putUUID(String key, UUID v) { tags.put(key, NbtUtils.createUUID(v)); }

    /**
     * A stored double read as a byte, int or long is truncated toward zero in this stub (-1.5
     * gives -1), while Minecraft's floating tags floor it (-1.5 gives -2).
     */
    private Number number(String key) { return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : 0; }
    public byte getByte(String key) { return number(key).byteValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public String getString(String key) { return tags.get(key) instanceof Value v && v.value instanceof String s ? s : ""; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4; }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag c && tags.get(key) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(key, value.copy());
        });
        return this;
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        var copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}

// Stand-in for Minecraft's CompoundTag: an NBT map from names to tags with typed getters and setters, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    // put; returns the tag it replaced
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    // putByte
    public void m_128344_(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    // putInt
    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    // putLong
    public void m_128356_(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    // putUUID: four ints
    public void m_128362_(String key, UUID value) {
        tags.put(key, NbtUtils.m_129226_(value));
    }

    // getUUID
    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(m_128423_(key));
    }

    // hasUUID
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    // putFloat
    public void m_128350_(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    // putDouble
    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    // putString
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    // putIntArray
    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    // putLongArray
    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    // putBoolean
    public void m_128379_(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    // get
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    // getTagType: 0 when absent
    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    // contains
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    // contains with a type; 99 matches any number
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag : null;
    }

    // getByte
    public byte m_128445_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.m_7063_();
    }

    // getInt
    public int m_128451_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.m_7047_();
    }

    // getLong
    public long m_128454_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0L : tag.m_7046_();
    }

    // getFloat
    public float m_128457_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0.0F : tag.m_7057_();
    }

    // getDouble
    public double m_128459_(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0.0 : tag.m_7061_();
    }

    // getString: "" when absent or not a string
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    // getIntArray
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.getAsArray() : new int[0];
    }

    // getLongArray
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag tag ? tag.getAsArray() : new long[0];
    }

    // getCompound: a new detached compound when absent
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    // getList of the given element type: a new detached list when absent or of another type
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    // getBoolean
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    // remove
    public void m_128473_(String key) {
        tags.remove(key);
    }

    // getAllKeys (live view)
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    // size
    public int m_128440_() {
        return tags.size();
    }

    // isEmpty
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    // merge: nested compounds merge, everything else is copied over
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag incoming && tags.get(entry.getKey()) instanceof CompoundTag existing) {
                existing.m_128391_(incoming);
            } else {
                tags.put(entry.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new HashMap<>();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) copy.put(entry.getKey(), entry.getValue().m_6426_());
        return new CompoundTag(copy);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().m_7060_());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (String key : new java.util.TreeSet<>(tags.keySet())) {
            if (!first) out.append(',');
            first = false;
            boolean plain = key.matches("[A-Za-z0-9._+-]+");
            out.append(plain ? key : StringTag.quote(key)).append(':').append(tags.get(key));
        }
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}

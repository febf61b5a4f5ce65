// Stand-in for Minecraft's ListTag: an NBT list whose elements share one type, for running the mod without the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    public ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    // element type, 0 while empty
    public byte m_7264_() {
        return type;
    }

    private boolean accepts(Tag tag) {
        if (tag == null || tag.m_7060_() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        // A null tag throws UnsupportedOperationException here, naming type -1. Minecraft's add
        // reads the tag's type first, so a null tag throws NullPointerException there.
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + (tag == null ? -1 : tag.m_7060_()) + " to list of " + type);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    // getCompound(index): an empty compound when absent or of another type
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag) return tag;
        return new CompoundTag();
    }

    // getInt(index)
    public int m_128763_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag) return tag.m_7047_();
        return 0;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && other.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}

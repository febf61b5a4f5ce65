// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags, for running the mod without the game.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    // INSTANCE
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Optional<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? Optional.of(number.m_8103_()) : Optional.empty();
    }

    @Override
    public Optional<String> getStringValue(Tag input) {
        return input instanceof StringTag ? Optional.of(input.m_7916_()) : Optional.empty();
    }

    @Override
    public Optional<Map<String, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return Optional.empty();
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.m_128431_()) map.put(key, compound.m_128423_(key));
        return Optional.of(map);
    }

    @Override
    public Optional<List<Tag>> getListValues(Tag input) {
        if (input instanceof ListTag list) return Optional.of(new ArrayList<>(list));
        List<Tag> values = new ArrayList<>();
        if (input instanceof LongArrayTag array) for (long v : array.getAsArray()) values.add(LongTag.valueOf(v));
        else if (input instanceof IntArrayTag array) for (int v : array.getAsArray()) values.add(IntTag.valueOf(v));
        else if (input instanceof ByteArrayTag array) for (byte v : array.getAsArray()) values.add(ByteTag.valueOf(v));
        else return Optional.empty();
        return Optional.of(values);
    }

    @Override
    public Tag createNumeric(Number value) {
        // The tag is chosen by the boxed type, so an Integer becomes an IntTag. Minecraft's
        // createNumeric always makes a DoubleTag.
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createString(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        // This always makes a ListTag. Minecraft's createList turns a list made only of byte, int
        // or long tags into the matching array tag.
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::m_128365_);
        return tag;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

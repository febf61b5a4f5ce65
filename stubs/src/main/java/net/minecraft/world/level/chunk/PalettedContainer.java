// Stand-in for Minecraft's PalettedContainer: the 16x16x16 values of a section, one shared value until they differ, for running the mod without the game.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.IdMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class PalettedContainer<T> {
    private static final int SIZE = 4096;

    private T single;
    private Object[] values;

    public PalettedContainer(T value) { this.single = value; }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) {
        return values == null ? single : (T) values[index(x & 15, y & 15, z & 15)];
    }

    // Sets one value and returns the one it replaced.
    public T set(int x, int y, int z, T value) {
        T old = m_63087_(x, y, z);
        if (values == null) {
            if (value == single) return old;
            values = new Object[SIZE];
            Arrays.fill(values, single);
        }
        values[index(x & 15, y & 15, z & 15)] = value;
        return old;
    }

    // Whether every value passes the test.
    @SuppressWarnings("unchecked")
    public boolean all(java.util.function.Predicate<T> test) {
        if (values == null) return test.test(single);
        for (Object value : values) if (!test.test((T) value)) return false;
        return true;
    }

    // Reads the saved section form: a palette list and packed indices into it.
    public static <T> Codec<PalettedContainer<T>> m_238371_(IdMap<T> registry, Codec<T> codec, Strategy strategy, T fallback) {
        return new Codec<>() {
            @Override
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                if (!(input instanceof CompoundTag tag)) return DataResult.error("Not a compound: " + input);
                ListTag paletteTag = tag.m_128437_("palette", 10);
                List<T> palette = new ArrayList<>();
                for (int i = 0; i < paletteTag.size(); i++) {
                    T value = codec.parse(ops, (O) paletteTag.m_128728_(i)).result().orElse(null);
                    if (value == null) return DataResult.error("Bad palette entry " + paletteTag.m_128728_(i));
                    palette.add(value);
                }
                if (palette.isEmpty()) return DataResult.success(new PalettedContainer<>(fallback));
                PalettedContainer<T> out = new PalettedContainer<>(palette.get(0));
                long[] data = tag.m_128467_("data");
                if (palette.size() == 1 || data.length == 0) return DataResult.success(out);
                int bits = bitsFor(data.length);
                if (bits == 0) return DataResult.error("Bad data length " + data.length);
                int perLong = 64 / bits;
                long mask = (1L << bits) - 1;
                for (int i = 0; i < SIZE; i++) {
                    int id = (int) (data[i / perLong] >>> (i % perLong * bits) & mask);
                    if (id >= palette.size()) return DataResult.error("Palette index " + id + " out of range");
                    out.set(i & 15, i >> 8, i >> 4 & 15, palette.get(id));
                }
                return DataResult.success(out);
            }
        };
    }

    // Entries never span two longs, so the length fixes the width.
    private static int bitsFor(int longs) {
        for (int bits = 1; bits <= 32; bits++) {
            int perLong = 64 / bits;
            if ((SIZE + perLong - 1) / perLong == longs) return bits;
        }
        return 0;
    }

    // How many values a container holds; only section states are used here.
    public static class Strategy {
        public static final Strategy f_188137_ = new Strategy(4);

        private final int sizeBits;
        protected Strategy(int sizeBits) { this.sizeBits = sizeBits; }
    }
}

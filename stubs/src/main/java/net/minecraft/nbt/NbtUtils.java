// Stand-in for Minecraft's NbtUtils: block states and UUIDs to and from NBT, for running the mod without the game.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    // createUUID: four ints, most significant first
    public static IntArrayTag m_129226_(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    // loadUUID: from a four-int array tag
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + (tag instanceof IntArrayTag a ? a.size() : -1) + ".");
        }
        int[] v = array.getAsArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    // writeBlockState: {Name: "ns:block", Properties: {name: value...}}
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        tag.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                properties.m_128359_(entry.getKey().m_61708_(), valueName(entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    // readBlockState: unknown blocks read as air, unknown properties and values are left at the default
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        // A name that does not parse gives null here and so reads as air, while the game's
        // readBlockState builds the ResourceLocation directly, which throws on such a name.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        if (id == null) return Blocks.f_50016_.m_49966_();
        Optional<Holder.Reference<Block>> block = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (block.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = block.get().m_203334_().m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            for (Property<?> property : state.m_61148_().keySet()) {
                if (properties.m_128425_(property.m_61708_(), Tag.TAG_STRING)) {
                    state = withValue(state, property, properties.m_128461_(property.m_61708_()));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.m_6908_()) {
            if (valueName(value).equals(name)) return state.m_61124_(property, value);
        }
        return state;
    }

    private static String valueName(Comparable<?> value) {
        return value instanceof StringRepresentable named ? named.m_7912_() : String.valueOf(value);
    }
}

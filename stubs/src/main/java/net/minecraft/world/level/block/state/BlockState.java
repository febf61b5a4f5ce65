// Stand-in for Minecraft's BlockState: a block with a map of property values (one shared object per combination), for running the mod without the game.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    // Reads a saved state tag ({Name, Properties}).
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag) || !tag.m_128441_("Name"))
                return DataResult.error("Not a block state: " + input);
            return DataResult.success(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag));
        }
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
        Block.f_49791_.m_122667_(this);
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block); }

    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.valueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (old.equals(value)) return this;
        if (!property.m_6908_().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateDefinition().state(changed);
    }

    public boolean m_155947_() { return block instanceof net.minecraft.world.level.block.EntityBlock; }

    public boolean m_60795_() { return block.properties().isAir(); }

    public boolean m_247087_() { return block.properties().isReplaceable(); }

    public FluidState m_60819_() {
        return values.get(BlockStateProperties.WATERLOGGED) == Boolean.TRUE ? FluidState.water(8) : FluidState.empty();
    }

    public RenderShape m_60799_() { return block.m_7514_(this); }

    public VoxelShape shape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.collisionShape(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); }

    // Whether the collision shape covers the whole face on that side.
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // A face counts only when one box alone both reaches and spans it, while the game tests
        // the face of the whole shape, so two half-width boxes side by side make a sturdy face
        // there but not here.
        for (AABB box : m_60812_(level, pos).toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> box.f_82289_ <= 0;
                case UP -> box.f_82292_ >= 1;
                case NORTH -> box.f_82290_ <= 0;
                case SOUTH -> box.f_82293_ >= 1;
                case WEST -> box.f_82288_ <= 0;
                case EAST -> box.f_82291_ >= 1;
            };
            boolean spansX = box.f_82288_ <= 0 && box.f_82291_ >= 1, spansY = box.f_82289_ <= 0 && box.f_82292_ >= 1,
                    spansZ = box.f_82290_ <= 0 && box.f_82293_ >= 1;
            boolean covers = switch (face.m_122434_()) {
                case X -> spansY && spansZ;
                case Y -> spansX && spansZ;
                case Z -> spansX && spansY;
            };
            if (touches && covers) return true;
        }
        return false;
    }

    private boolean fullCube(VoxelShape shape) {
        return !Shapes.m_83157_(Shapes.m_83144_(), shape, (a, b) -> a && !b);
    }

    // Whether the collision shape is the whole block.
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return fullCube(m_60812_(level, pos)); }

    // An opaque full cube, drawn solid.
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        // m_60739_ and m_60796_ build on this test and differ from the game: there, a block that
        // is not solid and does not let skylight through stops 1 light, not 0, and by default any
        // block whose collision shape is a full cube conducts redstone, with no opacity needed.
        return block.properties().canOcclude() && fullCube(shape(level, pos, CollisionContext.m_82749_()));
    }

    // Conducts redstone: solid opaque full cubes.
    public boolean m_60796_(BlockGetter level, BlockPos pos) { return m_60804_(level, pos) && m_60838_(level, pos); }

    // Light this state stops, 0 to 15.
    public int m_60739_(BlockGetter level, BlockPos pos) { return m_60804_(level, pos) ? 15 : 0; }

    public int getLightEmission(BlockGetter level, BlockPos pos) { return block.properties().lightEmission(this); }

    // No block is drawn offset from its position here.
    public Vec3 m_60824_(BlockGetter level, BlockPos pos) { return Vec3.f_82478_; }

    // A seed from the position, for picking model variants.
    public long m_60726_(BlockPos pos) {
        long seed = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Block{" + block.id() + "}");
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) text.append(',');
                text.append(entry.getKey().m_61708_()).append('=').append(entry.getValue());
                first = false;
            }
            text.append(']');
        }
        return text.toString();
    }
}

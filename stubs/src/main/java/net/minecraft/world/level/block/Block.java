// Stand-in for Minecraft's Block: a block type with its properties, its states and its default state, for running the mod without the game.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    // Every block state made so far, by number.
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.stateDefinition = builder.create(BlockState::new);
        m_49959_(stateDefinition.any());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) { this.defaultState = state; }

    public final BlockState m_49966_() { return defaultState; }

    public StateDefinition<Block, BlockState> stateDefinition() { return stateDefinition; }

    // This block's default state, taking every property it shares with the given state.
    public BlockState m_152465_(BlockState from) {
        BlockState state = defaultState;
        for (Map.Entry<Property<?>, Comparable<?>> entry : from.m_61148_().entrySet())
            if (state.m_61138_(entry.getKey())) state = copy(state, entry.getKey(), entry.getValue());
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState copy(BlockState state, Property<T> property, Comparable<?> value) {
        return state.m_61124_(property, (T) value);
    }

    // A box in sixteenths of a block.
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    // What breaking the state drops: the block's own item unless it drops nothing.
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity breaker, ItemStack tool) {
        Block block = state.m_60734_();
        Item item = block.properties().dropsItself() ? block.m_5456_() : Items.f_41852_;
        return item == Items.f_41852_ ? List.of() : List.of(new ItemStack(item));
    }

    // A face is drawn unless the neighbour is an opaque full cube.
    public static boolean m_152444_(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbour) {
        return !level.m_8055_(neighbour).m_60804_(level, neighbour);
    }

    // The item registered under this block's id, or air.
    @Override
    public Item m_5456_() {
        ResourceLocation id = id();
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        return item == null ? Items.f_41852_ : item;
    }

    public ResourceLocation id() { return BuiltInRegistries.f_256975_.m_7981_(this); }

    @Override
    public String toString() { return "Block{" + id() + "}"; }
}

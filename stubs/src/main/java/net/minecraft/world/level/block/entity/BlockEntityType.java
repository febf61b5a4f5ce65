// Stand-in for Minecraft's BlockEntityType: a kind of block entity, for running the mod without the game.
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest",
            Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel",
            Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50718_));
    public static final BlockEntityType<BedBlockEntity> f_58940_ = register("bed", Builder.m_155273_(BedBlockEntity::new));
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", Builder.m_155273_(HopperBlockEntity::new));

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        BuiltInRegistries.f_257049_.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    // The factory gives the type its block entity class; the blocks make their own block entities, so neither is kept.
    public static final class Builder<T extends BlockEntity> {
        public static <T extends BlockEntity> Builder<T> m_155273_(BiFunction<BlockPos, BlockState, ? extends T> factory, Block... blocks) {
            return new Builder<>();
        }

        // The data fixer type is not used here; callers pass null.
        public BlockEntityType<T> m_58966_(Object dataType) { return new BlockEntityType<>(); }
    }
}

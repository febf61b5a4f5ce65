// Stand-in for Minecraft's BlockEntity: data kept at one block position, saved to and loaded from tags, for running the mod without the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    protected Level f_58857_;
    protected boolean f_58859_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public Level m_58904_() { return f_58857_; }
    public boolean m_58898_() { return f_58857_ != null; }

    public void setLevel(Level level) { this.f_58857_ = level; }
    public void setBlockState(BlockState state) { this.blockState = state; }

    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { f_58859_ = true; }
    public void m_6339_() { f_58859_ = false; }

    // Marks the data changed; the level saves it with the chunk.
    public void m_6596_() {
        if (f_58857_ != null) f_58857_.blockEntityChanged(f_58858_);
    }

    public void m_142466_(CompoundTag tag) {
    }

    protected void m_183515_(CompoundTag tag) {
    }

    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    // The data plus the type id and position.
    public CompoundTag m_187482_() {
        CompoundTag tag = m_187480_();
        ResourceLocation id = BuiltInRegistries.f_257049_.m_7981_(type);
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    // Called once a tick by the level while loaded.
    public void serverTick() {
    }

    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
}

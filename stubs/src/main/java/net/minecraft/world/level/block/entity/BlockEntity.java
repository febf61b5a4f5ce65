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
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return worldPosition; }
    public BlockState m_58900_() { return blockState; }
    public Level m_58904_() { return level; }

    public void setLevel(Level level) { this.level = level; }
    public void setBlockState(BlockState state) { this.blockState = state; }

    public boolean m_58901_() { return remove; }
    public void setRemoved() { remove = true; }

    // Marks the data changed; the level saves it with the chunk.
    public void m_6596_() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    public void m_142466_(CompoundTag tag) {
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    // The data plus the type id and position.
    public CompoundTag m_187482_() {
        CompoundTag tag = m_187480_();
        ResourceLocation id = BuiltInRegistries.f_257049_.m_7981_(type);
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", worldPosition.m_123341_());
        tag.m_128405_("y", worldPosition.m_123342_());
        tag.m_128405_("z", worldPosition.m_123343_());
        return tag;
    }

    // A block event (Level.m_7696_); true when this block entity understood it.
    public boolean triggerEvent(int type, int data) {
        return false;
    }

    // Called once a tick by the level while loaded.
    public void serverTick() {
    }

    public AABB getRenderBoundingBox() { return new AABB(worldPosition); }
}

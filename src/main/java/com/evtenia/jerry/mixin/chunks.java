/*
 * Exposes ChunkAccess's pendingBlockEntities map through a mixin accessor, so other code can read
 * and change that map directly.
 */
package com.evtenia.jerry.mixin;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkAccess.class)
public interface chunks {

    @Accessor("pendingBlockEntities")
    Map<BlockPos, CompoundTag> jerry$pendingBlockEntities();
}

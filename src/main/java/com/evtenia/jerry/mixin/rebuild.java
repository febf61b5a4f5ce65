/*
 * Calls rebirth.changed with the chunk each time a block state in a LevelChunk is set.
 */
package com.evtenia.jerry.mixin;

import com.evtenia.jerry.ai.rebirth;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class rebuild {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void jerry$changed(BlockPos pos, BlockState state, boolean moving,
                               CallbackInfoReturnable<BlockState> result) {
        // setBlockState returns null when nothing was replaced, so placements that change nothing
        // are not reported.
        if (result.getReturnValue() != null) {
            rebirth.changed((LevelChunk) (Object) this);
        }
    }
}

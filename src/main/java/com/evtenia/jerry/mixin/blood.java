/*
 * Forces the averaged water tint to one fixed color while the client's current level is in
 * domain.DIMENSION, and leaves vanilla blending alone everywhere else.
 */
package com.evtenia.jerry.mixin;

import com.evtenia.jerry.ai.domain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BiomeColors.class)
public abstract class blood {

    @Inject(method = "getAverageWaterColor", at = @At("HEAD"), cancellable = true)
    private static void crimson(BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> result) {
        // Reads the client's loaded level, not the level argument, so the check follows the
        // player's dimension; it is null before a world is joined.
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world != null && world.m_46472_().equals(domain.DIMENSION)) {
            // Setting the return value at HEAD cancels the vanilla averaging.
            result.setReturnValue(0x9B101B);
        }
    }
}

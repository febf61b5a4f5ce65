/*
 * Makes levels that world.original accepts use one fixed seed, both in getSeed and in the seed the
 * ServerLevel constructor reads from WorldOptions; other levels keep their configured seed.
 */
package com.evtenia.jerry.mixin;

import com.evtenia.jerry.ai.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
abstract class seed {

    @Inject(method = "getSeed", at = @At("HEAD"), cancellable = true)
    private void jerry$originalSeed(CallbackInfoReturnable<Long> result) {
        if (world.original((ServerLevel) (Object) this)) {
            result.setReturnValue(world.SEED);
        }
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/WorldOptions;seed()J"))
    private long jerry$structureSeed(WorldOptions options) {
        // Other levels get the seed WorldOptions holds.
        return world.original((ServerLevel) (Object) this) ? world.SEED : options.m_245499_();
    }
}

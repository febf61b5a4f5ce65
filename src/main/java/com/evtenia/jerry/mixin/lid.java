/*
 * Lets concealment.lid decide how far a chest lid appears open, passing it the chest, the partial
 * tick and the openness vanilla computed.
 */
package com.evtenia.jerry.mixin;

import com.evtenia.jerry.client.concealment;

import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChestBlockEntity.class)
public abstract class lid {

    @Inject(method = "getOpenNess", at = @At("RETURN"), cancellable = true)
    private void peek(float partial, CallbackInfoReturnable<Float> result) {
        // Whatever concealment.lid returns always replaces the vanilla value, so it must hand that
        // value back to leave a lid unchanged.
        result.setReturnValue(concealment.lid((ChestBlockEntity) (Object) this, partial, result.getReturnValue()));
    }
}

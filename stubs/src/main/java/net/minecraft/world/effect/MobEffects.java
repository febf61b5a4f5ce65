// Stand-in for Minecraft's MobEffects: the vanilla effects the mod names, registered by id, for running the mod without the game.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81));
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));

    private MobEffects() {
    }

    private static MobEffect register(String id, MobEffect effect) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation("minecraft", id), effect);
    }
}

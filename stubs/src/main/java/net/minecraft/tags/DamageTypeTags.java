// Stand-in for Minecraft's DamageTypeTags: the vanilla damage type tags the mod checks, for running the mod without the game.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));

    // bypasses_invulnerability
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(name));
    }
}

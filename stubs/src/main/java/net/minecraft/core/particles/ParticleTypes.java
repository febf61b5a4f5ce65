// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod spawns, registered by name, for running the mod without the game.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the kinds listed here reach the particle registry. Minecraft's class registers every
 * vanilla particle kind, so looking up any other vanilla particle name here gives null.
 */
public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("soul", new SimpleParticleType(false));
    public static final SimpleParticleType f_123747_ = register("effect", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType f_123750_ = register("heart", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123756_ = register("lava", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("portal", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123769_ = register("splash", new SimpleParticleType(false));
    public static final SimpleParticleType f_123780_ = register("totem_of_undying", new SimpleParticleType(false));
    public static final SimpleParticleType f_123784_ = register("witch", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = register("angry_villager", new SimpleParticleType(false));
    public static final SimpleParticleType f_123795_ = register("bubble", new SimpleParticleType(false));
    public static final SimpleParticleType f_123796_ = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("damage_indicator", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("explosion", new SimpleParticleType(false));
    // BLOCK
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false));
    // FALLING_DUST
    public static final ParticleType<BlockParticleOption> f_123814_ = register("falling_dust", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        BuiltInRegistries.f_257034_.register(new ResourceLocation(name), type);
        return type;
    }
}

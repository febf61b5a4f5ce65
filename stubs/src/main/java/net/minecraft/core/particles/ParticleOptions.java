// Stand-in for Minecraft's ParticleOptions: a particle kind with its settings, for running the mod without the game.
package net.minecraft.core.particles;

public interface ParticleOptions {
    // getType
    ParticleType<?> m_6012_();
}

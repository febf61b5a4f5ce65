// Stand-in for Minecraft's ParticleEngine: the live particles of the client level; created on request, ticked, removed when they expire.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private static final int MAX = 16384;
    private final List<Particle> particles = new ArrayList<>();

    public ParticleEngine() {
    }

    // create and add a particle; none without a client level
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft game = Minecraft.m_91087_();
        ClientLevel level = game == null ? null : game.f_91073_;
        if (level == null) return null;
        Particle particle = new Particle(level, x, y, z, dx, dy, dz);
        if (particles.size() >= MAX) particles.remove(0);
        particles.add(particle);
        return particle;
    }

    // tick every particle and drop the expired ones
    public void tick() {
        for (Particle particle : particles) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }
}

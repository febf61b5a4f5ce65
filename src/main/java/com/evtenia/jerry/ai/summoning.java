/*
 * Fires ten bursts at ages 0, 6, …, 54, each 12 particles 0.12 above the performer's position with
 * offsets 0.65, 0.08, 0.65. The first five bursts use one particle type and the last five use
 * another.
 */
package com.evtenia.jerry.ai;

import com.evtenia.jerry.entity.performer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

/** Particle bursts around the performer during the first sixty ticks of a summoning. */
final class summoning {
    private summoning() {}

    static void tick(ServerLevel level, performer pickles, int age) {
        if (age < 0 || age >= 60 || (age % 6) != 0) return;
        level.m_8767_(age < 30 ? ParticleTypes.f_123762_ : ParticleTypes.f_123744_,
            pickles.m_20185_(), pickles.m_20186_() + 0.12D, pickles.m_20189_(),
            12, 0.65D, 0.08D, 0.65D, 0.015D);
    }
}

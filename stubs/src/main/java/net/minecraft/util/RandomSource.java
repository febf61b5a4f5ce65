// Stand-in for Minecraft's RandomSource: a seeded random number source, for running the mod without the game.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    // create: seeded from the clock
    static RandomSource m_216327_() {
        return new Simple(System.nanoTime() ^ Double.doubleToLongBits(Math.random()));
    }

    // create(seed)
    static RandomSource m_216335_(long seed) {
        return new Simple(seed);
    }

    // setSeed
    void m_188584_(long seed);

    // nextInt(bound)
    int m_188503_(int bound);

    // nextBoolean
    boolean m_188499_();

    // nextFloat
    float m_188501_();

    // nextDouble
    double m_188500_();

    // the plain source: java.util.Random
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            random = new Random(seed);
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }
    }
}

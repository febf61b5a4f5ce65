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

    // nextInt()
    int m_188502_();

    // nextInt(bound)
    int m_188503_(int bound);

    // nextLong
    long m_188505_();

    // nextBoolean
    boolean m_188499_();

    // nextFloat
    float m_188501_();

    // nextDouble
    double m_188500_();

    // nextGaussian
    double m_188583_();

    // fork: a new source seeded from this one
    default RandomSource m_213769_() {
        return m_216335_(m_188505_());
    }

    // nextIntBetweenInclusive
    default int m_216332_(int min, int max) {
        return m_188503_(max - min + 1) + min;
    }

    // nextInt(origin, bound)
    default int m_216339_(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + m_188503_(bound - origin);
    }

    // triangle: mode plus a spread that peaks at the mode
    default double m_216328_(double mode, double deviation) {
        return mode + deviation * (m_188500_() - m_188500_());
    }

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
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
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

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}

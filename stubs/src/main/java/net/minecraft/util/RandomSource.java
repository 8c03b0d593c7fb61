// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** The game's random source; here always backed by java.util.Random. */
public interface RandomSource {
    static RandomSource m_216327_() { return new JavaRandom(new Random()); }

    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); }

    RandomSource m_213769_();

    void m_188584_(long seed);

    int m_188502_();

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    double m_188583_();

    default int m_216332_(int min, int max) { return min + m_188503_(max - min); }

    default int m_216339_(int min, int maxInclusive) { return min + m_188503_(maxInclusive - min + 1); }

    default double m_216328_(double mean, double spread) { return mean + spread * (m_188500_() - m_188500_()); }

    /**
     * The game's LegacyRandomSource throws when two threads use it at once; this class has no such
     * check.
     */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) { this.random = random; }

        public RandomSource m_213769_() { return new JavaRandom(new Random(random.nextLong())); }

        public void m_188584_(long seed) { random.setSeed(seed); }

        public int m_188502_() { return random.nextInt(); }

        public int m_188503_(int bound) { return random.nextInt(bound); }

        public long m_188505_() { return random.nextLong(); }

        public boolean m_188499_() { return random.nextBoolean(); }

        public float m_188501_() { return random.nextFloat(); }

        public double m_188500_() { return random.nextDouble(); }

        public double m_188583_() { return random.nextGaussian(); }
    }
}

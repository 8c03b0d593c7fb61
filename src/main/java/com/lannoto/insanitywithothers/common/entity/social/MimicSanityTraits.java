package com.lannoto.insanitywithothers.common.entity.social;

import net.minecraft.util.RandomSource;

/**
 * Per-character sanity traits as pure policy over primitive personality
 * values.
 *
 * <p>{@link #resistance} maps the cause of a sanity change onto a per-mimic
 * multiplier; anything not singled out for a personality stays at 1.0.
 */
public final class MimicSanityTraits {

    private MimicSanityTraits() {}

    // --- personality focus ------------------------------------------------

    /** A cause of sanity change that the personality can make heavier or
     *  lighter. */
    public enum Cause { DARKNESS, NIGHT, SOLITUDE, MONSTERS, FIRE, ALLIES, HOME, CALM_DAY }

    /**
     * Multiplier for a cause by personality: personality 0 feels solitude and
     * night less but darkness and monsters more; personality 2 feels darkness
     * and monsters less but solitude and home more; any other personality
     * feels night slightly more.
     */
    public static float resistance(int personality, Cause cause) {
        // Personality values other than 0 and 2, including negatives, take the default branch.
        return switch (personality) {
            case 0 -> switch (cause) {
                case SOLITUDE -> 0.50f;
                case NIGHT -> 0.60f;
                case DARKNESS -> 1.30f;
                case MONSTERS -> 1.40f;
                // Causes not listed, such as FIRE, ALLIES and CALM_DAY, stay at 1.0.
                default -> 1.00f;
            };
            case 2 -> switch (cause) {
                case SOLITUDE -> 1.50f;
                case DARKNESS -> 0.60f;
                case MONSTERS -> 0.50f;
                case HOME -> 1.30f;
                default -> 1.00f;
            };
            default -> switch (cause) {
                case NIGHT -> 1.10f;
                default -> 1.00f;
            };
        };
    }

    // --- inverted reaction ------------------------------------------------

    /**
     * Roll whether a reaction is inverted: 4% base, +20% for a crazy talker,
     * +10% for a conspiracist.
     */
    public static boolean rollInverted(boolean crazyTalker, boolean conspiracist, RandomSource rng) {
        // Chances add: both flags give 0.34.
        float chance = 0.04f;
        if (crazyTalker) chance += 0.20f;
        if (conspiracist) chance += 0.10f;
        return rng.m_188501_() < chance;
    }

    // --- varied recovery --------------------------------------------------

    /** How a mimic recovers sanity: over time, from a hit, both, or not at all. */
    public enum Recovery { TIME, HIT, BOTH, NONE }

    /**
     * Roll a mimic's recovery mode, weighted by personality. Default weights:
     * 35% time / 25% hit / 25% both / 15% none.
     */
    public static Recovery rollRecovery(int personality, RandomSource rng) {
        float r = rng.m_188501_();
        // One roll per call; thresholds are cumulative. Personality 0: 55% time, 20% both, 15%
        // hit, 10% none. Personality 2: 45% hit, 20% both, 15% time, 20% none.
        return switch (personality) {
            // Personality 0 leans toward recovering over time.
            case 0 -> r < 0.55f ? Recovery.TIME
                    : r < 0.75f ? Recovery.BOTH
                    : r < 0.90f ? Recovery.HIT : Recovery.NONE;
            // Personality 2 leans toward recovering from a hit.
            case 2 -> r < 0.45f ? Recovery.HIT
                    : r < 0.65f ? Recovery.BOTH
                    : r < 0.80f ? Recovery.TIME : Recovery.NONE;
            // Default bands: 0.35, 0.60 and 0.85 give the documented 35/25/25/15 split.
            default -> r < 0.35f ? Recovery.TIME
                    : r < 0.60f ? Recovery.HIT
                    : r < 0.85f ? Recovery.BOTH : Recovery.NONE;
        };
    }
}

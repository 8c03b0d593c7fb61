package com.lannoto.insanitywithothers.common.entity.social;

/**
 * The madness-behaviour policy, with no Minecraft types. Once a mimic's sanity
 * falls, this decides how deep it is ({@link Level}) and, within that, what it
 * does ({@link Madness}).
 */
public final class MimicSanityBehavior {

    private MimicSanityBehavior() {
    }

    /** How deep into insanity the mimic has fallen, by sanity band. */
    public enum Level { SANE, UNEASY, DISTURBED, DERANGED, DEMENTED }

    /** What flavour of madness the mimic is showing. */
    public enum Madness {
        NONE, TALK_SELF, HALLUCINATE, FLEE, PARALYZE, HIDE, ATTACK_ALLIES, RUN_AMOK
    }

    /** Map sanity to a depth band, using the thresholds 80/60/40/20. */
    public static Level levelOf(float sanity) {
        // Bands include their lower edge: 80 is SANE, 79.9 is UNEASY. Anything below 20, and NaN,
        // which fails every test, lands in DEMENTED.
        if (sanity >= 80f) return Level.SANE;
        if (sanity >= 60f) return Level.UNEASY;
        if (sanity >= 40f) return Level.DISTURBED;
        if (sanity >= 20f) return Level.DERANGED;
        return Level.DEMENTED;
    }

    /**
     * Pick a flavour of madness for the depth band. {@code courage} and
     * {@code personality} bias which mode the mimic falls into: brave mimics
     * (courage 8 or more) lean toward attacking allies and running amok,
     * cowardly ones (courage 2 or less) toward paralysis and hiding, and at
     * DEMENTED a mid-courage mimic with personality 2 may rarely turn on its
     * allies.
     *
     * @param level       the depth band
     * @param personality the mimic's personality value
     * @param courage     the mimic's courage value
     * @param roll        a random roll in [0,1)
     */
    public static Madness pickMadness(Level level, int personality, int courage, float roll) {
        if (level == Level.SANE) return Madness.NONE;
        if (level == Level.UNEASY) {
            // Half of uneasy rolls show no madness at all.
            return roll < 0.5f ? Madness.TALK_SELF : Madness.NONE;
        }
        // The deepest band pushes each tendency further.
        boolean deep = level == Level.DEMENTED;
        // DISTURBED and DERANGED share the same tables here; only DEMENTED differs. Courage 3 to 7
        // falls through to the mixed default at the end.
        if (courage <= 2) {
            // Cowardly: freezes/hides/flees rather than fight.
            if (deep) {
                // Deep coward odds: 45% paralyze, 30% hide, 25% flee; never hallucinates.
                return roll < 0.45f ? Madness.PARALYZE : roll < 0.75f ? Madness.HIDE : Madness.FLEE;
            }
            // 35% paralyze, 25% hide, 20% flee, 20% hallucinate.
            return roll < 0.35f ? Madness.PARALYZE : roll < 0.6f ? Madness.HIDE
                    : roll < 0.8f ? Madness.FLEE : Madness.HALLUCINATE;
        }
        if (courage >= 8) {
            // Bold: lashes out at allies and runs amok.
            if (deep) {
                // 60% attack allies, 25% run amok, 15% hallucinate.
                return roll < 0.6f ? Madness.ATTACK_ALLIES : roll < 0.85f ? Madness.RUN_AMOK : Madness.HALLUCINATE;
            }
            // 40% attack allies, 30% run amok, 30% hallucinate.
            return roll < 0.4f ? Madness.ATTACK_ALLIES : roll < 0.7f ? Madness.RUN_AMOK : Madness.HALLUCINATE;
        }
        // Mid courage: the mixed default.
        if (deep && personality == 2 && roll < 0.15f) {
            // The rare turn on allies.
            return Madness.ATTACK_ALLIES;
        }
        // Same roll as the check above, so a deep personality-2 mimic runs amok only on 0.15 to
        // 0.45. Otherwise 45% run amok, 15% flee, 20% talk, 20% hallucinate; nothing below UNEASY
        // returns NONE here.
        return roll < 0.45f ? Madness.RUN_AMOK : roll < 0.6f ? Madness.FLEE
                : roll < 0.8f ? Madness.TALK_SELF : Madness.HALLUCINATE;
    }

    /**
     * Older selector keyed on personality alone, without courage, using
     * per-personality row tables.
     */
    @Deprecated
    public static Madness pickMadness(Level level, int personality, float roll) {
        // Gives different results from the courage-based selector for the same roll; the two are
        // not interchangeable.
        return switch (level) {
            case SANE -> Madness.NONE;
            case UNEASY -> roll < 0.5f ? Madness.TALK_SELF : Madness.NONE;
            // The last 25% of DISTURBED rolls show no madness.
            case DISTURBED -> roll < 0.4f ? Madness.HALLUCINATE
                    : roll < 0.6f ? Madness.TALK_SELF
                    : roll < 0.75f ? (personality == 2 ? Madness.RUN_AMOK : Madness.FLEE)
                    : Madness.NONE;
            case DERANGED -> {
                if (personality == 2) {
                    yield roll < 0.4f ? Madness.ATTACK_ALLIES
                            : roll < 0.7f ? Madness.RUN_AMOK : Madness.HALLUCINATE;
                }
                if (personality == 0) {
                    yield roll < 0.45f ? Madness.PARALYZE
                            : roll < 0.7f ? Madness.HIDE : Madness.HALLUCINATE;
                }
                // Other personalities: freeze, flee, lash out, or hallucinate.
                yield roll < 0.3f ? Madness.PARALYZE
                        : roll < 0.55f ? Madness.FLEE
                        : roll < 0.75f ? Madness.ATTACK_ALLIES : Madness.HALLUCINATE;
            }
            case DEMENTED -> {
                if (personality == 2) {
                    yield roll < 0.5f ? Madness.ATTACK_ALLIES
                            : roll < 0.8f ? Madness.RUN_AMOK : Madness.HALLUCINATE;
                }
                if (personality == 0) {
                    yield roll < 0.4f ? Madness.HIDE
                            : roll < 0.7f ? Madness.PARALYZE : Madness.TALK_SELF;
                }
                // Other personalities: lash out at allies, run amok, hide, or hallucinate.
                yield roll < 0.3f ? Madness.ATTACK_ALLIES
                        : roll < 0.5f ? Madness.RUN_AMOK
                        : roll < 0.7f ? Madness.HIDE : Madness.HALLUCINATE;
            }
        };
    }

    /** True if madness jumbles a mimic's speech at this depth (DERANGED or DEMENTED). */
    public static boolean speaksGibberish(Level level) {
        // DISTURBED and milder keep normal speech.
        return level == Level.DEMENTED || level == Level.DERANGED;
    }
}

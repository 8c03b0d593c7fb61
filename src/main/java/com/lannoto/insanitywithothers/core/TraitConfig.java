/*
 * Defines how traits are rolled, as a Forge config spec. It has a top-level switch, then counts
 * drawn from the role pool and the universal pool in a Draw section, then buff odds in a Weighting
 * section. The static initializer sets every handle and builds SPEC last, and enabled() is the
 * guarded way to read the switch.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * How traits are ROLLED: how many a mimic gets, and how often those are buffs.
 */
public final class TraitConfig {

    /**
     * The class holds only static settings, so it cannot be instantiated.
     */
    private TraitConfig() {}

    public static final ForgeConfigSpec SPEC;

    /** Master switch: a world where nobody is given quirks at all. */
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    public static final ForgeConfigSpec.IntValue UNIQUE_MIN;
    public static final ForgeConfigSpec.IntValue UNIQUE_MAX;
    public static final ForgeConfigSpec.IntValue UNIVERSAL_MIN;
    public static final ForgeConfigSpec.IntValue UNIVERSAL_MAX;
    public static final ForgeConfigSpec.IntValue GOOD_CHANCE;
    public static final ForgeConfigSpec.IntValue OUTLIER_CHANCE;

    static {
        // Each comment call below takes several strings, and the builder writes them as separate
        // comment lines.
        var b = new ForgeConfigSpec.Builder();

        // Defined before any push, so its key enableTraits sits at the top level rather than
        // inside Draw or Weighting.
        ENABLED = b.comment(
            "Master switch for the whole trait system. Off, no mimic rolls anything",
            "and every trait already rolled stops having an effect — but the traits",
            "themselves stay in the save, so switching it back on restores them",
            "rather than re-rolling everybody.")
            .define("enableTraits", true);

        b.push("Draw");

        // Each bound is checked only against 0 to 10 on its own. At the defaults a mimic draws 1
        // to 2 role traits and 2 to 4 universal ones, so 3 to 6 in all.
        UNIQUE_MIN = b
            .comment("Fewest role-pool traits a mimic rolls (its own role's, shared or exclusive).")
            .defineInRange("uniqueMin", 1, 0, 10);
        UNIQUE_MAX = b
            .comment("Most role-pool traits a mimic rolls.")
            .defineInRange("uniqueMax", 2, 0, 10);
        UNIVERSAL_MIN = b
            .comment("Fewest universal-pool traits a mimic rolls.",
                "WARNING: the 1-good-1-bad fairness floor lives in the FIRST TWO",
                "universal slots. Set this below 2 and a mimic can be born with",
                "nothing but curses.")
            .defineInRange("universalMin", 2, 0, 10);
        UNIVERSAL_MAX = b
            .comment("Most universal-pool traits a mimic rolls.")
            .defineInRange("universalMax", 4, 0, 10);

        b.pop();
        // Popping Draw before pushing Weighting keeps the two weighting keys out of the Draw
        // section.
        b.push("Weighting");

        GOOD_CHANCE = b
            .comment("Percent chance that a slot BEYOND the guaranteed pair wants a buff.",
                "75 means a mimic can end up heavily blessed far more easily than",
                "heavily cursed, which is deliberate: the floor protects against a",
                "miserable roll, this makes a lucky one worth finding.")
            .defineInRange("goodChancePercent", 75, 0, 100);
        // Stored under matchedPairPercent. The default of 10 means about one mimic in ten gets a
        // matched pair.
        OUTLIER_CHANCE = b
            .comment("Percent chance the guaranteed pair comes out MATCHED instead —",
                "two buffs or two debuffs. The only way a mimic is born unlucky",
                "twice over, and it is meant to be memorable.")
            .defineInRange("matchedPairPercent", 10, 0, 100);

        b.pop();

        SPEC = b.build();
    }

    /** Whether mimics get traits at all. */
    public static boolean enabled() {
        // Returns the configured boolean once the spec is loaded, so callers always get a plain
        // value and never the exception.
        try { return ENABLED.get(); }
        catch (Exception e) { return false; }   // config not available: treat traits as off
    }
}

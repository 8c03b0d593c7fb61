package com.lannoto.insanitywithothers.common.entity.social;

/**
 * An act a Mimic holds against someone, with its base weight. Offences that
 * scale with level add the defender's level to the base; the personality
 * share scales the result. A welcome deed counts as gratitude instead.
 */
public enum Offence {
    PENNED_ANIMAL      (10, false),  // took an animal you had penned
    BED                (75, false), // claimed a bed
    BED_UNSEEN         (10, false),  // the same, but done out of sight
    UNPAID_RENT        (15, false),  // rent left unpaid
    CHEST_LOOKED       ( 3, false), // opened your chest — a look, nothing taken
    CHEST_TOOK         (20, false),  // stole from your chest
    CROP               ( 5, false),  // harvested your field
    HOUSE_BLOCK        ( 3, true),  // broke a block of the home
    PEN_FENCE          ( 3, true),  // broke your pen fence
    HIT_ME             (10, false), // struck the defender
    MIMIC_KILLED_ENEMY ( 10, false, true), // killed an enemy — welcome
    MIMIC_KILLED_FRIEND(40, false),   // killed a friend
    /** Killed a member of my faction. */
    MIMIC_KILLED_FACTION(50, false),
    /** Killed a colleague. */
    MIMIC_KILLED_COLLEAGUE(45, false),
    /** Walled a Mimic in. */
    WALLED_IN          ( 5, false);

    private final int grumpy;
    /** True → the cost adds the defender's level. */
    private final boolean perLevel;
    /** True → a good deed, counted as gratitude rather than a grievance. */
    private final boolean welcome;

    /** Damage points per grievance point for the victim. */
    public static final float HP_PER_POINT_VICTIM  = 2.0f;
    /** Damage points per grievance point for kin. */
    public static final float HP_PER_POINT_KIN = 3.0f;
    /** Damage points per grievance point for a witness. */
    public static final float HP_PER_POINT_WITNESS = 4.0f;

    /**
     * Every offence made through this constructor is a grievance, not a welcome deed.
     */
    Offence(int grumpy, boolean perLevel) { this(grumpy, perLevel, false); }

    Offence(int grumpy, boolean perLevel, boolean welcome) {
        this.grumpy = grumpy; this.perLevel = perLevel; this.welcome = welcome;
    }

    /** True for a rewarded deed (gratitude) rather than an offence. */
    public boolean isWelcome() { return welcome; }

    /** The share of an offence taken, by personality band. */
    public static float share(int personality) {
        // Personality band 1 takes 0.75 and band 2 takes the full weight; every other value,
        // including out-of-range ones, takes 0.5.
        return switch (personality) { case 1 -> 0.75f; case 2 -> 1.00f; default -> 0.50f; };
    }

    /** Signed points for damage taken: negative for a grievance, positive
     *  when welcome. */
    public static float forDamage(float damage, float hpPerPoint, int personality, boolean welcome) {
        // The sign of the damage is ignored. For example, 10 damage at share 1.0 gives 5 points
        // for a victim (2.0), 3.33 for kin and 2.5 for a witness.
        float points = Math.abs(damage) * share(personality) / hpPerPoint;
        return welcome ? points : -points;
    }

    public boolean scalesWithLevel() { return perLevel; }

    /** The raw, unscaled base weight. */
    public int base() { return grumpy; }

    /**
     * What this offence costs: the base, plus the defender's level if it
     * scales, then shaped by the personality share. Always at least 1.
     */
    public int cost(int personality, int defenderLevel) {
        // A negative defender level adds nothing instead of reducing the base.
        int base = grumpy + (perLevel ? Math.max(0, defenderLevel) : 0);
        // Rounds half up. For example, HOUSE_BLOCK at level 10 and share 0.75 gives 13 * 0.75 =
        // 9.75, so 10; CHEST_LOOKED at 0.5 gives 1.5, so 2.
        return Math.max(1, (int) Math.round((double) base * share(personality)));
    }

    /** Personality-shaped cost with no level scaling. */
    public int cost(int personality) { return cost(personality, 0); }

    /* ---------------- SIGNED DELTAS ----------------
     * Positive for a welcome deed, negative for a grievance. */

    /** The signed cost of this offence. */
    public int delta(int personality, int defenderLevel) {
        int c = cost(personality, defenderLevel);
        return welcome ? c : -c;
    }

    public int delta(int personality) { return delta(personality, 0); }

    /** The signed witness cost at a given percent. */
    public int witnessDelta(int personality, int defenderLevel, int percent) {
        int c = witnessCost(personality, defenderLevel, percent);
        return welcome ? c : -c;
    }

    /** The witness cost at a given percent of the full cost (0% or less → 0, otherwise at least 1). */
    public int witnessCost(int personality, int defenderLevel, int percent) {
        if (percent <= 0) return 0;
        int full = cost(personality, defenderLevel);
        // For example, a full cost of 10 at 25% gives 2.5, rounded to 3; any positive percent
        // costs at least 1.
        return Math.max(1, (int) Math.round(full * (percent / 100.0)));
    }

    /** The grievance kind this offence is recorded under. */
    public Grievance.Kind kind() {
        // The switch has no default, so a new constant must be added here or this will not
        // compile.
        return switch (this) {
            case PENNED_ANIMAL -> Grievance.Kind.ANIMAL;
            case BED, BED_UNSEEN -> Grievance.Kind.BED;
            case CHEST_LOOKED, CHEST_TOOK, UNPAID_RENT -> Grievance.Kind.THEFT;
            case CROP -> Grievance.Kind.CROP;
            case HOUSE_BLOCK, PEN_FENCE -> Grievance.Kind.PROPERTY;
            case HIT_ME -> Grievance.Kind.HURT;
            case MIMIC_KILLED_ENEMY, MIMIC_KILLED_FRIEND, MIMIC_KILLED_FACTION,
                 MIMIC_KILLED_COLLEAGUE -> Grievance.Kind.KILLING;
            case WALLED_IN -> Grievance.Kind.TRAPPED;
        };
    }
}

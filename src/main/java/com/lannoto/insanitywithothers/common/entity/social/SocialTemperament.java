package com.lannoto.insanitywithothers.common.entity.social;

import net.minecraft.util.RandomSource;

/**
 * Whether a mimic minds joining a faction.
 */
public enum SocialTemperament {
    /** Wants to be in a faction. */
    FACTION_SEEKER,
    /** Joins a group if offered. */
    GROUP_DWELLER,
    /** Keeps to themselves. */
    LONER;

    public boolean wantsFaction()   { return this == FACTION_SEEKER; }
    /**
     * A FACTION_SEEKER accepts a group too; only a LONER refuses.
     */
    public boolean acceptsGroup()   { return this != LONER; }
    public boolean prefersSolitude(){ return this == LONER; }

    /**
     * Roll a temperament: usually weighted by the role, sometimes picked uniformly at random.
     */
    public static SocialTemperament assign(MimicRole role, RandomSource rng) {
        if (rng.m_188501_() < 0.35f) {   // personality overrides the role about a third of the time
            SocialTemperament[] all = values();
            return all[rng.m_188503_(all.length)];
        }
        // Repeated entries act as weights. A LEADER ends up FACTION_SEEKER with chance 0.35 × 1/3
        // + 0.65 × 2/3 ≈ 0.55 overall.
        return switch (role) {
            case LEADER, GUARD, MERCHANT, MERCENARY ->
                    weighted(rng, FACTION_SEEKER, FACTION_SEEKER, GROUP_DWELLER);
            case FARMER, BUILDER, BARD, SCHOLAR, HEALER, STABLE_MASTER ->
                    weighted(rng, GROUP_DWELLER, GROUP_DWELLER, FACTION_SEEKER, LONER);
            case HERMIT, EXPLORER, THIEF, LAZY ->
                    weighted(rng, LONER, LONER, GROUP_DWELLER);
            default ->
                    weighted(rng, GROUP_DWELLER, FACTION_SEEKER, LONER);
        };
    }

    private static SocialTemperament weighted(RandomSource rng, SocialTemperament... pool) {
        return pool[rng.m_188503_(pool.length)];
    }

    public static SocialTemperament byName(String name) {
        // Null and unknown names both give GROUP_DWELLER instead of throwing.
        try { return SocialTemperament.valueOf(name); }
        catch (Exception e) { return GROUP_DWELLER; }
    }
}

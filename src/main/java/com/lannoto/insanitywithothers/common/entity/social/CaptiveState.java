package com.lannoto.insanitywithothers.common.entity.social;

/**
 * What becomes of a mimic their captors take, decided by the captor's stance.
 * AGGRESSIVE and DEFENSIVE captors set them to LABOR; an AGGRESSIVE captor with
 * personality 2 sets them to ENSLAVED instead. Any other stance lets them
 * RESPAWN. See {@link #decideTreatment}.
 */
public enum CaptiveState {
    /** Not a captive. */
    FREE,
    /** Captors of any other stance: respawned; not captive. */
    RESPAWNING,
    /** Aggressive or defensive captors: works for the faction. */
    LABOR,
    /** Aggressive captors with personality 2: helpless and idle. */
    ENSLAVED;

    public boolean isCaptive() {
        // RESPAWNING counts as not captive, the same as FREE.
        return this == LABOR || this == ENSLAVED;
    }

    /** Only LABOR captives do work. */
    public boolean canWork() {
        return this == LABOR;
    }

    /**
     * The treatment a captor's stance yields: AGGRESSIVE with personality 2 →
     * ENSLAVED, AGGRESSIVE or DEFENSIVE otherwise → LABOR, any other stance →
     * RESPAWNING. {@code breaksBeds} does not affect the result.
     */
    public static CaptiveState decideTreatment(Faction.Stance captorStance, int captorPersonality,
            boolean breaksBeds) {
        // Personality is checked only for AGGRESSIVE, so a DEFENSIVE captor with personality 2
        // still gives LABOR. A null stance gives RESPAWNING.
        if (captorStance == Faction.Stance.AGGRESSIVE && captorPersonality == 2) return ENSLAVED;
        if (captorStance != Faction.Stance.AGGRESSIVE && captorStance != Faction.Stance.DEFENSIVE) {
            return RESPAWNING;
        }
        return LABOR;
    }
}

/*
 * Lists the jobs a faction can staff, each with a label, up to two mimic roles that count as doing
 * it, and a priority number where lower sorts first among equal gaps. wanted turns faction size
 * into a headcount. byName and forWorkPriority map outside values onto jobs, and realJobs gives
 * every job except NONE in a fixed order.
 */
package com.lannoto.insanitywithothers.common.entity.social;

public enum FactionJob {
    NONE     ("nothing",   null,                  0),
    SOLDIER  ("soldier",   MimicRole.GUARD,       MimicRole.MERCENARY, 1),
    FARMER   ("farmer",    MimicRole.FARMER,      2),
    MINER    ("miner",     MimicRole.MINER,       MimicRole.HERMIT, 3),
    BUILDER  ("builder",   MimicRole.BUILDER,     3),
    SMITH    ("smith",     MimicRole.BLACKSMITH,  MimicRole.CRAFTER, 4),
    HUNTER   ("hunter",    MimicRole.HUNTER,      5),
    PORTER   ("porter",    null,                  5),
    ALCHEMIST("alchemist", MimicRole.HEALER,      6);

    public final String      label;
    public final MimicRole   primaryRole;
    public final MimicRole   altRole;
    public final int         priority;

    FactionJob(String label, MimicRole primary, int priority) {
        this(label, primary, null, priority);
    }

    FactionJob(String label, MimicRole primary, MimicRole alt, int priority) {
        this.label       = label;
        this.primaryRole = primary;
        this.altRole     = alt;
        this.priority    = priority;
    }

    /**
     * Headcount grows with faction size using integer division, and any size of zero or less wants
     * nobody. For 7 members: SOLDIER 1+7/3=3, FARMER 1+7/6=2, HUNTER max(1,1)=1, PORTER
     * max(1,0)=1. For 12: SOLDIER 5, HUNTER 2. NONE falls to the default and wants 0.
     */
    public int wanted(int memberCount) {
        if (memberCount <= 0) return 0;
        return switch (this) {
            case SOLDIER   -> Math.max(1, 1 + memberCount / 3);
            case FARMER    -> Math.max(1, 1 + memberCount / 6);
            case MINER     -> Math.max(1, 1 + memberCount / 6);
            case BUILDER   -> Math.max(1, 1 + memberCount / 6);
            case HUNTER    -> Math.max(1,     memberCount / 6);
            case SMITH     -> 1;
            case ALCHEMIST -> 1;
            case PORTER    -> Math.max(1, memberCount / 8);
            default        -> 0;
        };
    }

    /**
     * These three rank ahead of other empty jobs when gaps are sorted, and only they may pull a
     * non-spare member in an urgent pick.
     */
    public boolean essential() {
        return this == FARMER || this == MINER || this == BUILDER;
    }

    /**
     * NONE and PORTER have no roles, so no role ever covers them. A null role never matches.
     */
    public boolean coveredByRole(MimicRole role) {
        if (role == null) return false;
        return (primaryRole != null && primaryRole == role)
            || (altRole     != null && altRole     == role);
    }

    /**
     * The match ignores case because the name is upper-cased with the root locale first. Null or
     * unknown names give NONE instead of throwing.
     */
    public static FactionJob byName(String name) {
        if (name == null) return NONE;
        try { return FactionJob.valueOf(name.toUpperCase(java.util.Locale.ROOT)); }
        catch (Exception e) { return NONE; }
    }

    /**
     * Maps 4 to FARMER, 3 to MINER, and 2 or 1 to BUILDER. Any other value returns null rather
     * than NONE, so callers must check for null.
     */
    public static FactionJob forWorkPriority(int workPriority) {
        return switch (workPriority) {
            case 4      -> FARMER;
            case 3      -> MINER;
            case 2, 1   -> BUILDER;
            default     -> null;
        };
    }

    /**
     * A new array is built on each call. Its order decides how jobs with fully equal sort keys are
     * ordered in a gap list.
     */
    public static FactionJob[] realJobs() {
        return new FactionJob[] { SOLDIER, FARMER, MINER, BUILDER, SMITH, HUNTER, PORTER, ALCHEMIST };
    }
}

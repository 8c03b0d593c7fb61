package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Every number behind the level system, in one place.
 *
 * <p>The shape: <b>smooth where it is cheap, stepped where it is expensive</b>.
 * Speed and sanity-resistance take a tiny bonus per level, continuous and
 * invisible. Health, damage and price take a visible jump every handful of
 * levels - a player should <i>notice</i> that their mimic grew tougher, and
 * noticing a jump is also exactly when it is worth a line in the GUI.
 *
 * <p>None of this may ever reduce below base and none of it affects sanity
 * <i>across the board</i>; sanity enters the level system only as the bonus
 * resistance to sanity <i>loss</i>, which is both the cheapest form and the
 * safest one.
 */
public final class LevelConfig {

    /**
     * Every value below belongs to this one spec and answers only once Forge has loaded its file.
     */
    public static final ForgeConfigSpec SPEC;

    // ---- System
    public static final ForgeConfigSpec.IntValue LEVEL_CAP;
    public static final ForgeConfigSpec.IntValue XP_CURVE_FACTOR;

    // ---- XP sources
    public static final ForgeConfigSpec.DoubleValue XP_PER_ACTION;
    public static final ForgeConfigSpec.DoubleValue XP_MULT_HIRED;
    public static final ForgeConfigSpec.DoubleValue XP_MULT_UNHIRED;
    public static final ForgeConfigSpec.DoubleValue XP_MULT_ABSENT;
    public static final ForgeConfigSpec.DoubleValue XP_PER_ALIVE_DAY;
    public static final ForgeConfigSpec.DoubleValue XP_LEADER_RATE;

    // ---- The unwatched catch-up pass
    public static final ForgeConfigSpec.IntValue ABSENT_ACTIONS_PER_DAY;

    // ---- Smooth curves
    public static final ForgeConfigSpec.DoubleValue MOVE_SPEED_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue WORK_SPEED_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue SANITY_RESIST_PER_LEVEL;

    // ---- Stepped tiers
    /** Every this many levels, health steps up once. */
    public static final ForgeConfigSpec.IntValue HEALTH_TIER;
    public static final ForgeConfigSpec.DoubleValue HEALTH_PER_TIER;
    public static final ForgeConfigSpec.IntValue DAMAGE_TIER;
    public static final ForgeConfigSpec.DoubleValue DAMAGE_PER_TIER;
    public static final ForgeConfigSpec.IntValue HIRE_COST_TIER;
    public static final ForgeConfigSpec.IntValue HIRE_COST_PER_TIER;
    /** The LoyaltySystem daily cushion. Gentle: loyalty drift stays its own axis. */
    public static final ForgeConfigSpec.IntValue LOYALTY_TIER;
    public static final ForgeConfigSpec.IntValue LOYALTY_PER_TIER;
    /** Unlocked carry slots - a visibly earned line on the profile. */
    public static final ForgeConfigSpec.IntValue INVENTORY_TIER;
    public static final ForgeConfigSpec.IntValue INVENTORY_PER_TIER;
    public static final ForgeConfigSpec.IntValue INVENTORY_MAX_BONUS;
    /** Courage is the one hard-capped stat; this just lets high level reach its 10. */
    public static final ForgeConfigSpec.IntValue COURAGE_TIER;
    public static final ForgeConfigSpec.IntValue COURAGE_PER_TIER;

    // ---- Specialties
    public static final ForgeConfigSpec.IntValue SPECIALTY_TIER;
    public static final ForgeConfigSpec.DoubleValue MINER_DOUBLE_ORE_PER_TIER;
    public static final ForgeConfigSpec.DoubleValue FARMER_DOUBLE_CROP_PER_TIER;
    public static final ForgeConfigSpec.DoubleValue HEALER_BONUS_HP_PER_TIER;

    // ---- Goal roles
    /** LUMBERJACK: chance of a doubled log per chopped block, per tier. */
    public static final ForgeConfigSpec.DoubleValue LUMBERJACK_DOUBLE_WOOD_PER_TIER;
    /** FISHER: chance of an extra fish on a catch, per tier. */
    public static final ForgeConfigSpec.DoubleValue FISHER_EXTRA_CATCH_PER_TIER;
    /** FLORIST: chance of a doubled flower or sapling pick, per tier. */
    public static final ForgeConfigSpec.DoubleValue FLORIST_DOUBLE_FLOWER_PER_TIER;
    /** HUNTER: chance a kill yields its drops twice, per tier. */
    public static final ForgeConfigSpec.DoubleValue HUNTER_BONUS_DROP_PER_TIER;
    /** SCHOLAR: extra mood a sermon gives each listener, per tier. */
    public static final ForgeConfigSpec.IntValue SCHOLAR_MOOD_PER_TIER;
    /** BARD: extra mood a performance gives each listener, per tier. */
    public static final ForgeConfigSpec.IntValue BARD_MOOD_PER_TIER;

    // ---- Range and savings (the user's steer, 2026-09-08)
    /**
     * GUARD and LEADER: extra reach when seizing a thief, in blocks per tier. A veteran guard's hand
     * should reach like a follow range rather than feel like an arm's length.
     */
    public static final ForgeConfigSpec.DoubleValue GUARD_CATCH_RANGE_PER_TIER;
    /** BLACKSMITH: chance each ingot a set costs nothing, per tier. */
    public static final ForgeConfigSpec.DoubleValue BLACKSMITH_MATERIAL_SAVE_PER_TIER;
    /** STABLE MASTER: extra fraction of time shaved off gentling and breeding, per tier. */
    public static final ForgeConfigSpec.DoubleValue STABLE_SPEED_PER_TIER;
    /** CRAFTER: chance each ingredient of a craft costs nothing, per tier. Speed is universal; this is the role's own. */
    public static final ForgeConfigSpec.DoubleValue CRAFTER_MATERIAL_SAVE_PER_TIER;

    // ---- The five support roles
    /** COOK: extra seconds of Regeneration its meal gives, per tier. */
    public static final ForgeConfigSpec.IntValue COOK_BUFF_SECONDS_PER_TIER;
    /** MERCHANT: extra cut it takes on a mimic-to-mimic trade, per tier. */
    public static final ForgeConfigSpec.DoubleValue MERCHANT_MARGIN_PER_TIER;
    /** WAITER: extra mood a served customer takes from the table, per tier. */
    public static final ForgeConfigSpec.IntValue WAITER_MOOD_PER_TIER;
    /** MERCENARY: extra attack damage per EXTRA attacker on it, per tier. (outnumbered) */
    public static final ForgeConfigSpec.DoubleValue MERCENARY_OUTNUMBERED_PER_TIER;
    /** EXPLORER: how much it can lower a recruit's price floor, per tier. */
    public static final ForgeConfigSpec.DoubleValue EXPLORER_NEGOTIATION_PER_TIER;

    // ---- Thieving (shelved, but its number is kept so the role can be switched back on)
    /** THIEF: extra fraction of a stack lifted per heist, per tier. */
    public static final ForgeConfigSpec.DoubleValue THIEF_HAUL_PER_TIER;

    // ---- Spawn levels
    public static final ForgeConfigSpec.IntValue SPAWN_LEVEL_WILD_MIN;
    public static final ForgeConfigSpec.IntValue SPAWN_LEVEL_WILD_MAX;
    public static final ForgeConfigSpec.IntValue SPAWN_LEVEL_FACTION_MIN;
    public static final ForgeConfigSpec.IntValue SPAWN_LEVEL_FACTION_MAX;

    /**
     * Kill switch. Off, every mimic behaves as an unlevelled one and no XP is tracked - the system can be
     * shelved without removing it.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    static {
        // Every push needs a matching pop before the next section. An unmatched push would nest
        // all later sections, and so every later path, under it.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Section names and keys together form each value's path in the config file. Renaming
        // either leaves a player's saved setting behind under the old name, and the default takes
        // over.
        b.push("System");
        ENABLED = b.comment("Master switch for the whole level system. Off, every mimic behaves as an",
                "unlevelled one and no XP is tracked.")
                .define("enableLevels", true);
        LEVEL_CAP = b.comment("Highest level a mimic can reach.")
                .defineInRange("levelCap", 100, 1, 1000);
        // The cost of one level grows linearly, so the total to reach a level grows with its
        // square. Level 1 to 2 costs 35 and level 50 to 51 costs 1,750. The sum 35 x (1 + ... +
        // 99) = 35 x 4,950 gives the 173,250 quoted for level 100. Nothing here ties this curve to
        // levelCap, so raising the cap lengthens the road quadratically.
        XP_CURVE_FACTOR = b.comment("XP to go from level N to N+1 = this x N. 35 puts level 100 about 173,250 XP away,",
                        "which is roughly three and a half in-game years for a hard-worked hired mimic.")
                .defineInRange("xpCurveFactor", 35, 1, 10000);
        b.pop();

        b.push("XpRates");
        XP_PER_ACTION = b.comment("Base XP for one completed unit of work, before the multipliers below.")
                .defineInRange("xpPerAction", 3.0, 0.0, 1000.0);
        XP_MULT_HIRED = b.comment("Multiplier while the mimic is hired by a player. 3 x 1.5 = 4.5 XP per action.")
                .defineInRange("xpMultiplierHired", 1.5, 0.0, 100.0);
        // A watched autonomous mimic earns 3 x 3.0 = 9 XP per action, twice the hired 4.5.
        XP_MULT_UNHIRED = b.comment("Multiplier for an autonomous mimic living its own life. Higher than the hired rate",
                        "on purpose: the rate was pulled back to 1.5 because HIRED mimics levelled too fast,",
                        "and there was never a reason for that to slow the unhired case down as well.")
                .defineInRange("xpMultiplierUnhired", 3.0, 0.0, 100.0);
        XP_MULT_ABSENT = b.comment("Multiplier while the settlement is unwatched, riding the AbsentRates pass.",
                        "Half of watched output, the same rate AbsentRates already uses for resources.")
                .defineInRange("xpMultiplierAbsent", 0.5, 0.0, 100.0);
        // At 1 a day the 173,250 XP to level 100 takes 173,250 days, about 474 years of 365 days.
        // A value of 0 leaves a mimic that never acts stuck at its spawn level.
        XP_PER_ALIVE_DAY = b.comment("Flat XP every mimic earns per day just for being alive, on top of everything else.",
                        "This is what stops Hermit and Lazy being mathematically frozen at level 1 - at 1/day",
                        "they still need ~474 years to reach 100, so it is a guarantee rather than a source.")
                .defineInRange("xpPerAliveDay", 1.0, 0.0, 1000.0);
        XP_LEADER_RATE = b.comment("Leaders earn XP faster than Guards from the same triggers. Affects only how fast",
                        "the level is reached, never how strong a given level is.")
                .defineInRange("xpLeaderRate", 1.5, 0.0, 100.0);
        // Worked at the defaults, one absent action is 3 base x 3.0 unhired x 0.5 absent = 4.5 XP,
        // or 3 x 1.5 x 0.5 = 2.25 hired. The old figure of 30 gave 30 x 4.5 = 135. A value of 0
        // removes action XP from the unwatched pass entirely.
        ABSENT_ACTIONS_PER_DAY = b.comment("How many completed actions a working day is worth during the unwatched",
                        "catch-up pass. The spec's figure for a busy WATCHED day is 30; this is",
                        "half of that, because 30 handed an unhired mimic 135 XP an absent day and",
                        "a single month away was worth about fifteen levels (user, 2026-09-08:",
                        "'he gets a lot of xp, we could reduce it to 50%').",
                        "",
                        "IMPORTANT: xpMultiplierAbsent above is applied ON TOP of this, so an",
                        "absent day is already worth half a watched one before this number is read",
                        "at all. At 15 an unhired mimic earns 15 x 4.5 = 67.5 XP an absent day and",
                        "a hired one 15 x 2.25 = 33.75.")
                .defineInRange("absentActionsPerDay", 15, 0, 10000);
        b.pop();

        b.push("SmoothCurves");
        MOVE_SPEED_PER_LEVEL = b.comment("Movement speed gained per level. 0.0015 = +0.15%/level = about +15% at 100.")
                .defineInRange("moveSpeedPerLevel", 0.0015, 0.0, 1.0);
        WORK_SPEED_PER_LEVEL = b.comment("Work speed gained per level. 0.005 = +0.5%/level = a maxed mimic works",
                        "+49.5% faster and does a timed job in half the ticks a fresh one takes.",
                        "",
                        "NOTE the sign. Internally this is TIME REMOVED, so bigger is faster; every",
                        "screen shows it as a speed because a row where lower is better beside eight",
                        "rows where higher is better got six roles retuned backwards once already.",
                        "This is what makes a levelled mimic quicker at crafting, mining, chopping,",
                        "building and every other timed job.")
                .defineInRange("workSpeedPerLevel", 0.005, 0.0, 0.02);
        SANITY_RESIST_PER_LEVEL = b.comment("Sanity loss removed per level. 0.003 = -0.3%/level = -30% at 100.")
                .defineInRange("sanityResistPerLevel", 0.003, 0.0, 1.0);
        b.pop();

        b.push("SteppedTiers");
        // At 5 levels a tier, a level-100 mimic has crossed 20 tiers, giving +20 health at 1.0
        // each. The minimum of 1 keeps a tier width from ever being zero.
        HEALTH_TIER = b.comment("Every this many levels, health steps up.")
                .defineInRange("healthTier", 5, 1, 100);
        HEALTH_PER_TIER = b.comment("Health added per tier crossed.")
                .defineInRange("healthPerTier", 1.0, 0.0, 100.0);
        // 20 tiers x 0.15 = +3 damage at level 100. Levels below 5 get nothing.
        DAMAGE_TIER = b.comment("Every this many levels, damage steps up.")
                .defineInRange("damageTier", 5, 1, 100);
        DAMAGE_PER_TIER = b.comment("Damage added per tier crossed.")
                .defineInRange("damagePerTier", 0.15, 0.0, 100.0);
        // Twenty tiers x 1 coin add 20 coins a day at level 100. Because the sum is flat, it is
        // the same 20 for a cheap role and a Mercenary.
        HIRE_COST_TIER = b.comment("Every this many levels, daily hire cost steps up.")
                .defineInRange("hireCostTier", 5, 1, 100);
        HIRE_COST_PER_TIER = b.comment("Coins per day added per tier. FLAT, not a multiplier: the existing hire-price chain",
                        "(role x greed x personality x relationship) already spans about 0.7x to 11x, and",
                        "another multiplier on top would compound into absurd numbers for a Mercenary.")
                .defineInRange("hireCostPerTier", 1, 0, 1000);
        // Ten tiers of 10 levels give +10 loyalty a day at level 100. The first +1 arrives at
        // level 10.
        LOYALTY_TIER = b.comment("Every this many levels, the daily loyalty cushion steps up.")
                .defineInRange("loyaltyTier", 10, 1, 100);
        LOYALTY_PER_TIER = b.comment("Loyalty per day added per tier.")
                .defineInRange("loyaltyPerTier", 1, 0, 100);
        INVENTORY_TIER = b.comment("Every this many levels, a carry slot is unlocked.")
                .defineInRange("inventoryTier", 10, 1, 100);
        INVENTORY_PER_TIER = b.comment("Slots unlocked per tier.")
                .defineInRange("inventoryPerTier", 1, 0, 27);
        // One slot every 10 levels reaches 9 at level 90. From there this cap, not levelCap, holds
        // it, so level 100 still has 9 rather than 10. With inventoryPerTier at 27 the cap is
        // reached at level 10.
        INVENTORY_MAX_BONUS = b.comment("Most extra slots any mimic can unlock. 9 = one more row, reached at level 90.")
                .defineInRange("inventoryMaxBonus", 9, 0, 27);
        // Tiers of 25 levels give four steps, so +4 courage by level 100, still under the overall
        // cap of 10.
        COURAGE_TIER = b.comment("Every this many levels, courage steps up.")
                .defineInRange("courageTier", 25, 1, 100);
        COURAGE_PER_TIER = b.comment("Courage added per tier. Courage is still hard-capped at 10 overall.")
                .defineInRange("couragePerTier", 1, 0, 10);
        b.pop();

        b.push("Specialties");
        // This tier width is shared by every role specialty below. Each "reaches X at level 100"
        // figure in their comments assumes exactly four steps, so changing it changes all of them.
        SPECIALTY_TIER = b.comment("Every this many levels, a role's specialty steps up. 25 = four steps to the cap.")
                .defineInRange("specialtyTier", 25, 1, 100);
        MINER_DOUBLE_ORE_PER_TIER = b.comment("MINER: chance of a doubled ore, added per tier. 0.10 reaches 40% at level 100.",
                        "Doubles the XP from that ore as well as the drop - one lucky swing, paid twice.")
                .defineInRange("minerDoubleOrePerTier", 0.10, 0.0, 1.0);
        FARMER_DOUBLE_CROP_PER_TIER = b.comment("FARMER: chance of a doubled harvest, added per tier. 0.15 reaches 60% at",
                        "level 100 - retuned down from 0.25 (a guaranteed double) on 2026-09-08.",
                        "A doubled harvest more often than not was too much; six times in ten is a",
                        "noticeable farmer without a farm that outruns its own storage.")
                .defineInRange("farmerDoubleCropPerTier", 0.15, 0.0, 1.0);
        HEALER_BONUS_HP_PER_TIER = b.comment("HEALER: extra HP restored per treatment, added per tier. 2.0 reaches +8 HP",
                        "at level 100. Flat, not a chance - the one specialty of these three with no",
                        "RNG, so it is the cleanest to judge.")
                .defineInRange("healerBonusHpPerTier", 2.0, 0.0, 100.0);
        LUMBERJACK_DOUBLE_WOOD_PER_TIER = b.comment("LUMBERJACK: chance of a doubled log, added per tier. 0.15 reaches 60% at",
                        "level 100 - the same shape as the Farmer, and the same retune.")
                .defineInRange("lumberjackDoubleWoodPerTier", 0.15, 0.0, 1.0);
        FISHER_EXTRA_CATCH_PER_TIER = b.comment("FISHER: chance of an extra fish on a catch, added per tier. 0.10 reaches 40%.")
                .defineInRange("fisherExtraCatchPerTier", 0.10, 0.0, 1.0);
        FLORIST_DOUBLE_FLOWER_PER_TIER = b.comment("FLORIST: chance of a doubled pick, added per tier. 0.15 reaches 60%.")
                .defineInRange("floristDoubleFlowerPerTier", 0.15, 0.0, 1.0);
        HUNTER_BONUS_DROP_PER_TIER = b.comment("HUNTER: chance the kill yields its drops twice, added per tier. 0.15",
                        "reaches 60%.")
                .defineInRange("hunterBonusDropPerTier", 0.15, 0.0, 1.0);
        SCHOLAR_MOOD_PER_TIER = b.comment("SCHOLAR: extra mood a sermon gives each listener, added per tier. 1 reaches",
                        "+4, so a maxed scholar's sermon is worth 6 mood against the base 2.")
                .defineInRange("scholarMoodPerTier", 1, 0, 50);
        BARD_MOOD_PER_TIER = b.comment("BARD: extra mood a performance gives each listener, added per tier. 1 reaches",
                        "+4, so a maxed bard's song is worth 5 mood against the base 1.")
                .defineInRange("bardMoodPerTier", 1, 0, 50);
        GUARD_CATCH_RANGE_PER_TIER = b.comment("GUARD and LEADER: extra blocks of reach when seizing a thief, added per tier.",
                        "1.5 takes the catch range from 2.5 blocks to 8.5 at level 100. The user's",
                        "steer, 2026-09-08: a veteran guard's reach should read like a follow range",
                        "rather than an arm's length, so a fleeing thief is genuinely hard to keep",
                        "away from one.")
                .defineInRange("guardCatchRangePerTier", 1.5, 0.0, 20.0);
        BLACKSMITH_MATERIAL_SAVE_PER_TIER = b.comment("BLACKSMITH: chance each ingot of a set costs nothing, added per tier. 0.10",
                        "reaches 40% at level 100.")
                .defineInRange("blacksmithMaterialSavePerTier", 0.10, 0.0, 1.0);
        STABLE_SPEED_PER_TIER = b.comment("STABLE_MASTER: how much faster gentling and breeding go, added per tier.",
                        "0.15 reaches 60% faster at level 100. A timer rather than a success roll,",
                        "because taming here always succeeds once the clock runs out - there is no",
                        "failure to make less likely, only a wait to shorten.")
                .defineInRange("stableSpeedPerTier", 0.15, 0.0, 0.9);
        CRAFTER_MATERIAL_SAVE_PER_TIER = b.comment("CRAFTER: chance each ingredient of a craft costs nothing, added per tier.",
                        "0.05 reaches 20% at level 100. Deliberately NOT a speed bonus - the",
                        "universal work-speed curve already covers speed for every role, and a",
                        "role-specific copy of it would be the same stat wearing a hat.")
                .defineInRange("crafterMaterialSavePerTier", 0.05, 0.0, 1.0);
        COOK_BUFF_SECONDS_PER_TIER = b.comment("COOK: extra seconds of Regeneration on a dish it serves, added per tier.",
                        "The base meal is 10s of Regeneration I; 15 per tier reaches 70s at level",
                        "100, and every 40s of total length also adds one level of the effect.")
                .defineInRange("cookBuffSecondsPerTier", 15, 0, 600);
        MERCHANT_MARGIN_PER_TIER = b.comment("MERCHANT: extra cut it takes on a wholesale trade between mimics, added",
                        "per tier. 0.10 reaches 40%, so a maxed merchant sells its surplus for 70%",
                        "of retail instead of the usual 50% - and pays 40% less when it is the one",
                        "buying. It does NOT touch what the player is charged at a stall.")
                .defineInRange("merchantMarginPerTier", 0.10, 0.0, 1.0);
        WAITER_MOOD_PER_TIER = b.comment("WAITER: extra mood a served customer takes from the table, added per tier.",
                        "1 reaches +4, so a maxed waiter's service is worth 5 mood against the base 1.")
                .defineInRange("waiterMoodPerTier", 1, 0, 50);
        // Four enemies count as three extra attackers, since the first is the fair fight. At level
        // 100 that is 3 x (4 x 0.25) = +3, and 0 extras always give +0.
        MERCENARY_OUTNUMBERED_PER_TIER = b.comment("MERCENARY: extra attack damage per EXTRA attacker on it, added per tier.",
                        "0.25 reaches +1 per extra attacker at level 100 - so a maxed mercenary with",
                        "four enemies on it swings for +3. Nothing at all in a fair one-on-one:",
                        "this is the hardened professional, not a flat damage bonus wearing a role.")
                .defineInRange("mercenaryOutnumberedPerTier", 0.25, 0.0, 20.0);
        EXPLORER_NEGOTIATION_PER_TIER = b.comment("EXPLORER: how much lower it can talk a recruit's price floor, added per",
                        "tier, plus one extra round of patience per tier before the haggle sours.",
                        "0.15 reaches a 60% lower floor and +4 rounds at level 100.")
                .defineInRange("explorerNegotiationPerTier", 0.15, 0.0, 0.9);
        // 32 + 32 x (4 x 0.25) = 64 at level 100. The upper bound of 4.0 allows a haul of several
        // stacks.
        THIEF_HAUL_PER_TIER = b.comment("THIEF: extra fraction of a stack lifted per heist, added per tier. 0.25",
                        "reaches 100%, taking the haul from 32 to a full stack of 64. DORMANT:",
                        "the role is shelved",
                        "(ShelvedFeatures.THIEVING) and never assigned, so this changes nothing",
                        "until thieving is switched back on.")
                .defineInRange("thiefHaulPerTier", 0.25, 0.0, 4.0);
        b.pop();

        b.push("SpawnLevels");
        // Each spawn bound is checked only against 0..1000, not against its partner or levelCap. 0
        // is accepted here even though levelCap starts at 1.
        SPAWN_LEVEL_WILD_MIN = b.comment("Lowest level for a mimic that appears on its own in the world.")
                .defineInRange("wildMin", 0, 0, 1000);
        SPAWN_LEVEL_WILD_MAX = b.comment("Highest level for a mimic that appears on its own in the world.")
                .defineInRange("wildMax", 5, 0, 1000);
        SPAWN_LEVEL_FACTION_MIN = b.comment("Lowest level for a mimic joining an existing settlement.")
                .defineInRange("factionMin", 2, 0, 1000);
        SPAWN_LEVEL_FACTION_MAX = b.comment("Highest level for a mimic joining an existing settlement.")
                .defineInRange("factionMax", 10, 0, 1000);
        b.pop();

        // Built only after every section is popped. All the final fields above are assigned in
        // this block, so none is null once the class has loaded.
        SPEC = b.build();
    }

    /**
     * Holds static values only and is never instantiated.
     */
    private LevelConfig() {}

    /**
     * Callers should gate on this rather than reading ENABLED directly. Forge throws when a config
     * value is read before its file has loaded, and any exception here is taken as off. An early
     * caller therefore sees unlevelled mimics instead of a crash.
     */
    public static boolean enabled() {
        try {
            return ENABLED.get();
        } catch (Exception e) {
            return false;
        }
    }
}

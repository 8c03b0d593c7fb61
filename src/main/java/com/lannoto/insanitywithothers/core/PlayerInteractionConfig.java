/*
 * Declares the player-facing mimic settings as a Forge config spec, covering starting opinion,
 * born hostility, the confrontation ladder, shadowing of visitors, raids, ageing of reputation,
 * warming through presence, quests, drops and gear matching. Each handle is a static final field
 * that stays unset until the static initializer runs. There one builder defines every entry with
 * its key, default, allowed range and in-file text, all inside a single "player" section. The
 * order of the define calls, not the order of the fields, sets the order of entries in the
 * generated file. SPEC is built last, after the section is popped, and each handle returns its
 * configured value through get() once Forge has loaded the file.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Settings for how mimics regard and treat the PLAYER: who is born hating you,
 * what you can do to earn it, and what comes of it.
 */
public class PlayerInteractionConfig {

    /**
     * Built spec holding every entry below. It is assigned as the final step of the static
     * initializer, after every handle has been defined.
     */
    public static final ForgeConfigSpec SPEC;

    // ── What a mimic is like when it first meets you ───────────────────────────
    public static final ForgeConfigSpec.IntValue BORN_HOSTILE_PERCENT;
    /**
     * Standing lost with a faction, not with one mimic, with a range of 0 to 100 and a default of
     * 10. Starting from 0, six reports at the default reach the -60 default of
     * PLAYER_RAID_HATRED_FLOOR.
     */
    public static final ForgeConfigSpec.IntValue CAUGHT_REPUTATION;
    /**
     * Boolean stored under monstersHuntMimics, default true.
     */
    public static final ForgeConfigSpec.BooleanValue MONSTERS_HUNT_MIMICS;
    /** Whether a mimic that catches you at something walks over and confronts you. */
    public static final ForgeConfigSpec.BooleanValue CAUGHT_CONFRONTED;
    /** Whether the confrontation ladder may end in a fight. */
    public static final ForgeConfigSpec.BooleanValue CAUGHT_FIGHTS_BACK;
    /** Relationship lost by other mimics who watch a second confrontation. */
    public static final ForgeConfigSpec.IntValue CAUGHT_WORD_SPREADS;
    /** What a bystander who merely watched loses, as a percentage of what the
     *  mimic it was actually done to loses. 0 means bystanders never care. */
    public static final ForgeConfigSpec.IntValue CAUGHT_WITNESS_PERCENT;
    /** Whether mimics follow visitors they do not know well around the inside of
     *  their town's buildings. */
    public static final ForgeConfigSpec.BooleanValue SHADOW_VISITORS;
    /** How well a visitor must be regarded before it is left alone indoors. */
    public static final ForgeConfigSpec.IntValue SHADOW_TRUST;
    /** Whether an owner pushed into RESENTING you for a dead animal will actually
     *  come at you, or only hold it against you in silence. */
    public static final ForgeConfigSpec.BooleanValue ANIMAL_KILL_FIGHTS_BACK;
    /**
     * Cap on how high standing near a mimic can lift its opinion, from 0 to 100 with a default of
     * 20. With PRESENCE_SECONDS_PER_POINT at its default, going from 0 to the cap takes 20 points
     * × 30 seconds = 600 seconds, or ten minutes.
     */
    public static final ForgeConfigSpec.IntValue PRESENCE_CEILING;
    /**
     * Days per point of faction-opinion ageing toward neutral, from 0 to 400 with a default of 3.
     * A value of 0 switches ageing off rather than making it instant.
     */
    public static final ForgeConfigSpec.IntValue REP_DRIFT_DAYS_PER_POINT;
    /**
     * Whether AGGRESSIVE factions may raid a player who has given them no grievance. Default on.
     */
    public static final ForgeConfigSpec.BooleanValue BANDIT_RAIDS_ON_PLAYERS;
    /** Days after one raid before the same player can be raided again. */
    public static final ForgeConfigSpec.IntValue RAID_COOLDOWN_DAYS;
    /**
     * Stored under the key raidCooldownAllFactions, which differs from the field name. When on,
     * one raid starts the wait for every faction instead of only the one that raided.
     */
    public static final ForgeConfigSpec.BooleanValue RAID_COOLDOWN_ALL;
    /**
     * Default off. When on, raiders take what a killed player drops.
     */
    public static final ForgeConfigSpec.BooleanValue RAID_TAKES_DROPS;
    /** How badly a town must think of you before it raids you. */
    public static final ForgeConfigSpec.IntValue PLAYER_RAID_HATRED_FLOOR;
    /** The size of town that the largest cities behave like when one grievance is
     *  divided across a faction's members. Lower = big cities anger faster. */
    public static final ForgeConfigSpec.IntValue FACTION_ANGER_CONVERGE;
    /**
     * Distance from neutral at which ageing stops, from 0 to 100 with a default of 30. Opinions
     * already within ±30 never drift, and at 100 nothing on the -100..+100 scale lies outside the
     * band.
     */
    public static final ForgeConfigSpec.IntValue REP_DRIFT_BOUND;
    /**
     * Carried money needed for coins to drop in a purse, from 0 to 100,000 with a default of 40.
     * At 0, every mimic's coins come in a purse.
     */
    public static final ForgeConfigSpec.IntValue PURSE_DROP_VALUE;
    /**
     * Percent chance from 0 to 100. The default of 100 means every permanent death leaves a head.
     */
    public static final ForgeConfigSpec.IntValue HEAD_DROP_PERCENT;

    // ── Work for you ───────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.IntValue PRESENCE_SECONDS_PER_POINT;
    /**
     * Minimum opinion before a mimic offers a job, from -100 to 100 with a default of 15. This
     * sits below the presence cap of 20, so at the defaults presence alone reaches it after 15 ×
     * 30 = 450 seconds.
     */
    public static final ForgeConfigSpec.IntValue QUEST_MIN_RELATIONSHIP;
    /**
     * Chance that work is offered at the minimum standing, from 1 to 100 with a default of 35. The
     * lower bound of 1 keeps the chance above zero.
     */
    public static final ForgeConfigSpec.IntValue QUEST_ASK_PERCENT;
    /**
     * Wait after a refusal, from 0 to 3600 seconds (one hour) with a default of 90.
     */
    public static final ForgeConfigSpec.IntValue QUEST_REFUSED_COOLDOWN_SECONDS;

    // ── World-building ─────────────────────────────────────────────────────────
    /** Where every new mimic's opinion of the PLAYER begins. */
    public static final ForgeConfigSpec.IntValue STARTING_RELATIONSHIP;

    /** Every mimic born hostile, and every town it founds AGGRESSIVE. */
    public static final ForgeConfigSpec.BooleanValue ALL_BANDITS;

    // ── What the world is wearing ──────────────────────────────────────────────
    /** Whether new mimics are armed to match the best-equipped player's worn gear. */
    public static final ForgeConfigSpec.BooleanValue MATCH_PLAYER_GEAR;
    /**
     * Tier steps relative to the player's own tier, from -2 to 2 with a default of 0. It only
     * matters when MATCH_PLAYER_GEAR is on.
     */
    public static final ForgeConfigSpec.IntValue GEAR_TIER_OFFSET;


    static {
        // Single builder shared by every define call below. Each call records an entry and returns
        // the handle that its field is set to.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Opens the one section that every entry lives in, so each key is read as player.<name>.
        // This header text opens the section in the file, and the push here is matched by the pop
        // near the end.
        b.comment("\u2500\u2500 Player interaction \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                + " How mimics regard the player: who is born hating you, and what you can do to earn it.")
         .push("player");

        // Range is -200 to 200, twice the -100..+100 scale named in the other entries, with a
        // default of 0.
        STARTING_RELATIONSHIP = b.comment(
                "What every mimic thinks of you the moment it is born (-200 to 200; 0 = the ordinary world).\n"
              + " Negative for a hostile start: -80 is 'wary of you before you open your mouth', -200 is\n"
              + " 'everything hates you and you have a long climb'. Positive works too — 150 starts the world\n"
              + " already devoted to you, which makes hires free.\n"
              + " This is a REPUTATION, not a nature: it can be earned back either way. For 'they hate you and\n"
              + " always will', use allBandits or bornHostilePercent.")
            .defineInRange("startingRelationship", 0, -200, 200);

        // Boolean, default false. It covers every mimic, where BORN_HOSTILE_PERCENT covers only a
        // share of them.
        ALL_BANDITS = b.comment(
                "Every mimic is born hostile and every town they found is AGGRESSIVE.\n"
              + " A world with no one to talk to: no trade, no hire, no conversation. See bornHostilePercent,\n"
              + " of which this is the 'and it is everybody' switch.")
            .define("allBandits", false);

        MATCH_PLAYER_GEAR = b.comment(
                "Arm each new mimic against whatever the best-equipped player is wearing, so the world keeps\n"
              + " pace with you instead of staying in leather while you reach netherite.\n"
              + " Measured when the mimic is BORN, from the gear a player has ON — not from their chest at\n"
              + " home. A mimic born while you were in iron stays in iron: the world arms itself as it grows,\n"
              + " it does not re-arm behind you.")
            .define("matchPlayerGear", false);

        // For example, with the player in iron/chain (the third of the five listed tiers), +1
        // points at diamond and -2 at leather/wood.
        GEAR_TIER_OFFSET = b.comment(
                "Steps above (or below) the player's own tier when matchPlayerGear is on.\n"
              + " -1 = always a rung behind you; 0 = your equals; +1 = better than you; +2 = considerably worse\n"
              + " for you. Tiers are leather/wood, stone/gold, iron/chain, diamond, netherite.")
            .defineInRange("gearTierOffset", 0, -2, 2);

        // Default of 8, so roughly 8 mimics in 100 start hostile. The in-file text ties the result
        // to each mimic's identity, so the same mimic gets the same answer every time.
        BORN_HOSTILE_PERCENT = b.comment(
                "0-100: chance a mimic is BORN hostile to the player — it wants nothing to do with you\n"
              + " and cannot be talked round. Meant to be rare: most of the world should be worth approaching,\n"
              + " so that the ones who aren't actually mean something. Decided from the mimic's own identity,\n"
              + " so a given mimic is always the same about it.")
            .defineInRange("bornHostilePercent", 8, 0, 100);

        // Scaled from the victim's loss. If the wronged mimic loses 20, a bystander at the default
        // 25 loses 25% of 20 = 5, and at 0 loses nothing.
        CAUGHT_WITNESS_PERCENT = b.comment(
                "What somebody who merely WATCHED loses, as a percentage of what it costs the mimic it was\n"
              + " actually done to (0 = bystanders never care). It wasn't their sheep, their bed or their\n"
              + " wall — but they saw what you are.")
            .defineInRange("caughtWitnessPercent", 25, 0, 100);

        ANIMAL_KILL_FIGHTS_BACK = b.comment(
                "Whether an owner pushed into real hostility by the loss will actually come at you,\n"
              + " rather than just resenting you from a distance.")
            .define("animalKillFightsBack", true);

        MONSTERS_HUNT_MIMICS = b.comment(
                "Whether hostile monsters HUNT mimics the way they hunt you. Off, nothing in the world\n"
              + " targets a mimic — vanilla's monsters have never heard of one — so every fight a mimic is in\n"
              + " is one it started, and the night is dangerous to you alone. Neutral mobs (endermen,\n"
              + " zombified piglins) are never included: they start nothing with a player either.")
            .define("monstersHuntMimics", true);

        CAUGHT_CONFRONTED = b.comment(
                "Whether a mimic that catches you at something WALKS OVER AND SAYS SO, instead of quietly\n"
              + " resenting you from where it stands. This is the master switch for the whole confrontation\n"
              + " ladder (a word, then the town told, then — at the far end — a fight). Off, the relationship\n"
              + " penalties still apply exactly as before; nothing comes of them out loud.")
            .define("caughtConfronted", true);

        CAUGHT_FIGHTS_BACK = b.comment(
                "Whether the ladder is allowed to reach its LAST rung: a mimic caught out three times while\n"
              + " it is still angry about the first turns on you. Off, it will argue, spread the word and\n"
              + " report you to its town, and never raise a hand. Theft never reaches this rung either way —\n"
              + " a town warns a player over a chest, it does not kill one.")
            .define("caughtFightsBack", true);

        // Range 0 to 100, default 8. This is a flat loss per watching mimic, not a share of the
        // victim's loss as with CAUGHT_WITNESS_PERCENT.
        CAUGHT_WORD_SPREADS = b.comment(
                "Relationship lost by OTHER mimics who watch you being confronted a second time (0 = word\n"
              + " never spreads). Small: they are hearing about it, not living it.")
            .defineInRange("caughtWordSpreads", 8, 0, 100);

        CAUGHT_REPUTATION = b.comment(
                "Standing lost with the confronting mimic's FACTION each time it has to tell its town about\n"
              + " you (0-100, on the -100..+100 scale the faction screen shows).")
            .defineInRange("caughtReputation", 10, 0, 100);

        SHADOW_VISITORS = b.comment(
                "Whether a mimic FOLLOWS a visitor it does not know well around the inside of one of its\n"
              + " town's buildings (or its own house). Nobody is accused of anything and nobody is touched —\n"
              + " it keeps a few blocks off and goes back to work the moment you leave. This is a town's\n"
              + " suspicion, not its law: the guard's answer to trespass and theft is a separate thing and\n"
              + " is unaffected. Off, strangers wander a town's interiors unaccompanied, as before.")
            .define("shadowVisitors", true);

        // Default of 50 within a -100..+100 range. The test is either/or: a visitor with faction
        // standing 60 and personal standing 0 is left alone, and so is one with 0 and 55.
        SHADOW_TRUST = b.comment(
                "How well a visitor has to be regarded before it is left alone indoors, on the -100..+100\n"
              + " scale (0 = a total stranger, 100 = as good as family). EITHER standing with the town OR\n"
              + " the individual mimic's own feeling is enough — being well in with a place and being well\n"
              + " in with a person are earned differently, and demanding both would mean the town's oldest\n"
              + " friend is still tailed by every citizen who has not personally met them.")
            .defineInRange("shadowTrust", 50, -100, 100);

        // Range 0 to 60 days, default 5. At 0 there is no wait at all.
        RAID_COOLDOWN_DAYS = b.comment(
                "Days a faction waits before raiding the same player again. Every other rule about raids\n"
              + " is about ONE raid — the clock, the death cap, the spared chests — and none of them helps if\n"
              + " the next one starts as the last one ends. This is what makes a raid an event instead of a\n"
              + " siege. 0 disables the wait entirely.")
            .defineInRange("raidCooldownDays", 5, 0, 60);

        RAID_COOLDOWN_ALL = b.comment(
                "Whether one raid buys quiet from EVERY faction rather than only the one that came.\n"
              + " Off (the default), antagonising the whole map means hearing from the whole map — you made\n"
              + " those enemies. On, raids become punctuation rather than pressure, which is the gentler\n"
              + " setting and the one to reach for if they start feeling relentless.")
            .define("raidCooldownAllFactions", false);

        RAID_TAKES_DROPS = b.comment(
                "Whether raiders help themselves to what you DROP when they kill you. Off by default and\n"
              + " deliberately so: losing gear is the sharpest reason people stop playing, and a raid that\n"
              + " robs your corpse is one you quit rather than one you lose to. On, it is the harder game —\n"
              + " they came for your things and your things include what you were carrying.")
            .define("raidTakesDrops", false);

        // Range -100 to 0, default -60. With ageing at 3 days per point, a town at -100 needs 40
        // points × 3 = 120 days to rise back above -60.
        PLAYER_RAID_HATRED_FLOOR = b.comment(
                "How badly a TOWN must think of you before it marches on your base. This is the faction's\n"
              + " reputation with you (the number on the faction screen), NOT any one mimic's opinion — one\n"
              + " mimic hating you is a quarrel and it walks over to have it out with you; a town hating you\n"
              + " is a war. Every grievance is divided by the town's roster before it lands here, so -60 is a\n"
              + " campaign rather than a bad afternoon: a big town is slow to turn and a hamlet is quick to.\n"
              + " Nearer 0 makes the world touchier; -100 means only the most thorough enemy is ever raided.")
            .defineInRange("playerRaidHatredFloor", -60, -100, 0);

        BANDIT_RAIDS_ON_PLAYERS = b.comment(
                "Whether AGGRESSIVE factions raid a player who has done nothing at all, purely for living\n"
              + " near them. Rare by design — roughly forty minutes of being within 160 blocks of such a\n"
              + " claim, and then the ordinary cooldown applies. Off makes every raid something you earned,\n"
              + " which is the setting for anyone who wants the world to be strictly fair.")
            .define("banditRaidsOnPlayers", true);

        // Range 1 to 200, default 15. Lower values let large factions reach the raid floor in
        // fewer offences, and the in-file text gives 10 offences for a 100-member city against 3
        // for a 5-member hamlet at the default.
        FACTION_ANGER_CONVERGE = b.comment(
                "The size of town that the BIGGEST city behaves like, when deciding how much one grievance\n"
              + " moves the whole faction against you.\n"
              + " Every offence is divided by the town's roster, so hurting one villager in twenty costs a\n"
              + " twentieth of what it costs in a hamlet. That is right, and on its own it runs away: in a\n"
              + " hundred-member faction every grievance rounded to -1, so reaching the raid floor took\n"
              + " SIXTY deliberate offences, which is to say it never happened. This bends the curve so it\n"
              + " levels off instead of vanishing -- a city of any size ends up reacting like a town of this\n"
              + " many people, and no slower.\n"
              + " Lower = big cities anger faster. 10 makes a 100-member city turn on you in about 7\n"
              + " offences and a 5-member hamlet in 3 (size barely matters). 15 (the default) is 10 against\n"
              + " 3, so a village still takes it noticeably more personally than a city does. 25 keeps big\n"
              + " cities clearly harder to provoke.")
            .defineInRange("factionAngerConverge", 15, 1, 200);

        // At the defaults, -100 ageing to the -30 bound takes 70 points × 3 days = 210 days.
        REP_DRIFT_DAYS_PER_POINT = b.comment(
                "Days that must pass for a faction's opinion of you to soften by ONE point. 0 turns ageing\n"
              + " off entirely and an opinion then stands for ever.\n"
              + " ⚠ This is slow on purpose. At the default, a town that hates you at -100 takes 210 days\n"
              + " to reach the -30 floor, and 120 days just to climb back above the raid threshold. Running\n"
              + " away from a town you enraged is a real strategy and a very patient one.")
            .defineInRange("reputationDriftDaysPerPoint", 3, 0, 400);

        // At the defaults, +90 cooling to +30 takes 60 points × 3 days = 180 days. It then halts
        // below the +40 that the in-file text gives for a rescue.
        REP_DRIFT_BOUND = b.comment(
                "How far an opinion can age TOWARD neutral before it stops. Time softens an extreme into an\n"
              + " ordinary one and never into forgiveness: at the default, -100 climbs to -30 and halts,\n"
              + " +90 cools to +30 and halts, and anything already inside that band never moves at all.\n"
              + " You cannot outwait what you did, only outlive the worst of it.\n"
              + " ⚠ It cuts both ways, and the friendly side has a consequence: a town needs +40 to march\n"
              + " to your rescue, which is ABOVE this ceiling -- so an ally you never visit again will in\n"
              + " time stop sending help. If that feels harsh, raise this rather than slowing the rate.\n"
              + " 100 disables the drift in practice, since nothing can be outside the band.")
            .defineInRange("reputationDriftBound", 30, 0, 100);

        PRESENCE_CEILING = b.comment(
                "How far mere PRESENCE can carry a mimic's opinion of you (0-100). Standing near somebody,\n"
              + " day after day, makes you a known face and stops there -- it never makes you a friend.\n"
              + " Everything above this has to be earned by something you DID: a gift, a trade, a finished\n"
              + " quest, a fight you took their side in. 0 turns idle warming off entirely.")
            .defineInRange("presenceCeiling", 20, 0, 100);

        PRESENCE_SECONDS_PER_POINT = b.comment(
               "Seconds of standing near a mimic that are worth ONE point of its regard, up to the ceiling\n"
              + " above. The old behaviour was one point every TWO seconds, which is why a stranger became\n"
              + " a friend while you read their name.")
            .defineInRange("presenceSecondsPerPoint", 30, 1, 600);

        QUEST_MIN_RELATIONSHIP = b.comment(
                "How well a mimic must think of you before it will offer you a job at all. Below this it\n"
              + " has nothing for you -- not bad luck, a stranger. Note this sits BELOW presenceCeiling on\n"
              + " purpose: patience alone can eventually earn a first job, but one gift gets you there in a\n"
              + " moment, which is the nudge toward playing with them rather than standing next to them.")
            .defineInRange("questMinRelationship", 15, -100, 100);

        // Only the starting percentage is stored here. The rise toward certainty as regard nears
        // +100 is described in the in-file text, not computed in this file.
        QUEST_ASK_PERCENT = b.comment(
                "Chance in 100 that a mimic actually HAS work for you when asked, at the minimum standing\n"
              + " above. It climbs from here toward certainty as its regard approaches +100 -- somebody who\n"
              + " trusts you thinks of you when there is something to be done. 100 restores the old\n"
              + " behaviour, where every quest-giver always had a job for anybody who asked.")
            .defineInRange("questAskPercent", 35, 1, 100);

        // Only the 0 to 3600 range is enforced, so 0 is accepted despite the warning text. A
        // positive value stops a refused player from asking again at once.
        QUEST_REFUSED_COOLDOWN_SECONDS = b.comment(
                "After a mimic has no work for you, how long before it is worth asking again.\n"
              + " WARNING: do not set this to 0. A probability the player can re-roll by clicking again is\n"
              + " not a probability, it is a delay -- they ask ten times and take the job on the tenth.")
            .defineInRange("questRefusedCooldownSeconds", 90, 0, 3600);

        PURSE_DROP_VALUE = b.comment(
                "How much money a mimic must be carrying for its coins to drop inside an actual PURSE\n"
              + " rather than loose on the ground. Robbing a caravan merchant should feel different from\n"
              + " robbing a farmhand, and the bag is the difference you can see before you pick it up.\n"
              + " 0 makes every mimic drop a purse; a very high number means none ever do.")
            .defineInRange("purseDropValue", 40, 0, 100_000);

        // At the default of 100, every permanent death drops a head.
        HEAD_DROP_PERCENT = b.comment(
                "Chance (percent) that a mimic killed for good drops its own\n"
              + " head, wearing its own skin. A vanilla player head with the mimic's\n"
              + " profile written into it, so no head mod is needed.\n"
              + " Only on PERMANENT death: a mimic that is merely downed and gets back\n"
              + " up does not leave a head behind. 0 turns the drop off entirely.")
            .defineInRange("headDropPercent", 100, 0, 100);

        // Closes the player section opened at the top. Push and pop must balance before build.
        b.pop();
        // Built after every define call, so the spec contains all the entries above.
        SPEC = b.build();
    }
}

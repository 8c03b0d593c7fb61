/*
 * Declares every server-tunable setting of the mimic systems as Forge config value handles and
 * builds them into one spec. A static initializer walks a single Builder through nested sections,
 * pushing and popping to set each setting's path and attaching the text each setting shows in the
 * config file. It assigns each final handle exactly once and builds SPEC last. Other code reads
 * settings through each handle's get(), and nametagDistance is the one accessor that reshapes a
 * stored value before returning it.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

public class MimicConfig
{
    /**
     * The finished spec holding every handle below; it is assigned only at the end of the static
     * block, after the last pop, so each define made earlier is part of it.
     */
    public static final ForgeConfigSpec SPEC;

    // Interruptores maestros: apagan un sistema entero.
    public static final ForgeConfigSpec.BooleanValue ENABLE_ROLES;
    /**
     * Field order here does not match the file layout: the section a setting lands in comes only
     * from where its define call sits between push and pop in the static block.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_SPEECH;
    public static final ForgeConfigSpec.BooleanValue ENABLE_CONSPIRACY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_QUESTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HIRING;

    // Spawning de mimics nómadas sueltos.
    public static final ForgeConfigSpec.DoubleValue SPAWN_CHANCE_PER_NEW_CHUNK;
    /**
     * Inclusive bounds 1 to 6, enforced by the range check in the static block.
     */
    public static final ForgeConfigSpec.IntValue SPAWN_GROUP_MAX;
    public static final ForgeConfigSpec.IntValue SPAWN_EXCLUSION_RADIUS;

    // Quests
    public static final ForgeConfigSpec.IntValue QUEST_EXPIRY_TICKS;

    /**
     * A double from 1.0 to 8.0 scaling a node budget; by the figure in its own file text, the
     * default 3.0 means 3 × 512 = 1536 nodes.
     */
    public static final ForgeConfigSpec.DoubleValue PATHFINDING_EFFORT;

    /** A mimic about to leave the simulated area is sent back home instead of pausing in a field. */
    public static final ForgeConfigSpec.BooleanValue TETHER_MIMICS_HOME;
    /**
     * The most days of "what happened while you were away" that are ever applied at once.
     * A settlement outside the simulation distance is STOPPED, not slow: nobody farms, forges,
     * eats or gets paid. Rather than tick distant towns (unaffordable at any population), the
     * days are counted and worked out on your return. This caps the worst case.
     */
    public static final ForgeConfigSpec.IntValue ABSENCE_MAX_DAYS;

    /** An absent day's labour, as a percent of a watched one -- ONE number for eight systems. */
    public static final ForgeConfigSpec.IntValue ABSENCE_WORK_SHARE;

    /**
     * Ticks at 20 per second; the default 4200 is 210 seconds, three and a half minutes, and the
     * accepted range runs from one second to 72000 ticks, one hour.
     */
    public static final ForgeConfigSpec.IntValue MIMIC_RESPAWN_TIME;

    // Crafting/pickup.
    public static final ForgeConfigSpec.BooleanValue ENABLE_CRAFTING;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PICKUP;

    /** Facciones, raids, thief, guard, explorer, nametags. */
    public static final ForgeConfigSpec.BooleanValue ENABLE_FACTIONS;
    /**
     * Declared apart from the switches above but defined inside the same Systems section as them.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_RAIDS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_THIEF_GUARD;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXPLORER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_NAMETAGS;

    // Roles/personality.
    public static final ForgeConfigSpec.DoubleValue ROLE_PERSONALITY_WEIGHT;
    public static final ForgeConfigSpec.IntValue NAMETAG_DISTANCE;

    // Relación ganada al charlar.
    public static final ForgeConfigSpec.IntValue CHAT_RELATIONSHIP_PER_DAY;

    // Speech.
    public static final ForgeConfigSpec.IntValue SPEECH_AMBIENT_RARITY;
    public static final ForgeConfigSpec.IntValue SPEECH_BUBBLE_TICKS;
    public static final ForgeConfigSpec.IntValue SPEECH_CHAT_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue CRAZY_TALKER_CHANCE;
    public static final ForgeConfigSpec.DoubleValue CONSPIRACIST_CHANCE;

    // Quests/contratación/companion.
    public static final ForgeConfigSpec.DoubleValue QUEST_GIVER_CHANCE;
    /**
     * Min and max are separate ranges of 0 to 200000; this class does not tie one to the other.
     */
    public static final ForgeConfigSpec.IntValue QUEST_COOLDOWN_MIN;
    public static final ForgeConfigSpec.IntValue QUEST_COOLDOWN_MAX;
    public static final ForgeConfigSpec.DoubleValue QUEST_COMPANION_CHANCE;
    public static final ForgeConfigSpec.IntValue HIRE_COST_PER_DAY;
    /**
     * An integer factor of 1 to 20 on the base respawn time; with both defaults, 4200 × 2 gives
     * 8400 ticks, seven minutes.
     */
    public static final ForgeConfigSpec.IntValue COMPANION_RESPAWN_MULTIPLIER;

    /**
     * Reads the stored distance on every call rather than caching it. Only the exact value 24 is
     * remapped: 24 returns 72, while 23, 32 or the default 72 come back unchanged. Callers that
     * want this mapping must go through this method, since NAMETAG_DISTANCE.get() returns the raw
     * 24.
     */
    public static int nametagDistance()
    {
        int value = NAMETAG_DISTANCE.get();
        return value == 24 ? 72 : value; // un valor guardado de 24 se trata como el predeterminado actual
    }

    static
    {
        // One builder serves the whole spec and its current path acts as a stack; every push here
        // is matched by a pop, so build runs with the builder back at the root.
        ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();

        // The comment call applies to the next push or define, so here it labels the Systems
        // section itself rather than a setting.
        B.comment("Master switches: set to false to DISABLE an entire system").push("Systems");
        ENABLE_ROLES          = B.comment("Social roles (thief, guard, farmer...)").define("enableRoles", true);
        ENABLE_SPEECH         = B.comment("Whether mimics talk (chat + speech bubbles)").define("enableSpeech", true);
        ENABLE_CONSPIRACY     = B.comment("Conspiracy-theorist / nonsensical lines").define("enableConspiracy", true);
        ENABLE_QUESTS         = B.comment("Quest system").define("enableQuests", true);
        ENABLE_HIRING         = B.comment("Hiring mimics").define("enableHiring", true);
        ENABLE_THIEF_GUARD    = B.comment("Thief robberies and guard captures").define("enableThiefGuard", true);
        ENABLE_EXPLORER       = B.comment("Exploration quests from explorers").define("enableExplorer", true);
        ENABLE_NAMETAGS       = B.comment("Floating player-style nametags").define("enableNametags", true);
        ENABLE_FACTIONS       = B.comment("Faction system").define("enableFactions", true);
        ENABLE_RAIDS          = B.comment("Raids between factions").define("enableRaids", true);
        TETHER_MIMICS_HOME    = B.comment(
            "Send a mimic home when it is about to leave the area the server actually simulates.\n"
            + " Entities only tick within the simulation distance of a player, so a mimic that walks past\n"
            + " that line does not die or despawn -- it PAUSES, in a field, indefinitely, and it looks\n"
            + " exactly like a broken goal. This puts it back at its faction's claim (or its own house, if\n"
            + " it has no faction) instead of leaving it standing there.\n"
            + " It never touches a mimic that is already home (a distant town frozen in place is correct\n"
            + " and free), one you have HIRED (it is posted at your base by your own order), or one on a\n"
            + " raid or a relief -- those have their own clocks. Off leaves mimics wherever they stop,\n"
            + " which is the old behaviour.")
            .define("tetherMimicsHome", true);
        // Whole days from 0 to 3650, roughly ten years; a file value outside that range fails the
        // range check.
        ABSENCE_MAX_DAYS = B.comment(
            "The most days of 'what happened while you were away' that are ever applied at once.\n"
            + " A settlement outside the simulation distance is STOPPED, not slow: nobody farms, forges,\n"
            + " eats or gets paid. Rather than tick distant towns (unaffordable at any population), the\n"
            + " days are counted and worked out on your return. This is the ceiling on that sum.\n"
            + " 600 (the default) is most of two years: leave a village and come back to a walled town with\n"
            + " a mine under it, a war behind it and people in it you have never met. A decade away still\n"
            + " only applies two years, so nothing runs away.\n"
            + " ⚠ It is applied SYMMETRICALLY, to what a town earns AND to what it costs you (wages).\n"
            + " Capping only the earnings would make leaving profitable again by the other door -- so at 600\n"
            + " a long trip really can cost you your hired staff, who go unpaid the whole time and desert.\n"
            + " ⚠⚠ It was 60, and '120 days' therefore meant 60 days -- reported twice as 'the mine didn't\n"
            + " continue with 120'. The days are now worked off in slices over several rounds rather than\n"
            + " in the one tick you walk back into range, so a big number is honest instead of decorative.")
            .defineInRange("absenceMaxDays", 600, 0, 3650);
        // A percent from 1 to 100, so an absent day can never be worth nothing; at the default 50,
        // labour that would yield 10 units on a watched day yields 5.
        ABSENCE_WORK_SHARE = B.comment(
            "What share of a WATCHED day's work an unwatched day is worth, as a percent.\n"
            + " The absence design's second rule is that unwatched must be strictly worse than watched, or\n"
            + " the best way to play becomes to walk away. That rule is a COMPARISON, not 'unwatched must be\n"
            + " negligible' -- and it used to be spread over eight files as eight private guesses at what\n"
            + " 'modest' meant (3 logs a day, against a watched mimic that fells a tree in seconds).\n"
            + " This is that comparison, stated once. 50 means an absent day is half a watched one.\n"
            + " Raise it toward 100 for towns that transform while you are gone; drop it toward 10 for the\n"
            + " old, nearly-frozen behaviour. It scales LABOUR only -- crops still ripen, cows still calve\n"
            + " and neighbours still fall out at their own pace, because those are the calendar, not work.")
            .defineInRange("absenceWorkShare", 50, 1, 100);
        // The string passed to define is the key in the file; renaming one leaves a stored value
        // under the old key unread, so the setting falls back to its default.
        MIMIC_RESPAWN_TIME    = B.comment("Respawn time for NPCs in ticks (20 ticks = 1 second).")
            .defineInRange("mimicRespawnTime", 4200, 20, 72000);
        ENABLE_CRAFTING       = B.comment("Whether mimics craft items using real recipes").define("enableCrafting", true);
        ENABLE_PICKUP         = B.comment("Let mimics pick up useful items from the ground").define("enablePickup", true);
        PATHFINDING_EFFORT    = B.comment(
            "How hard a mimic's pathfinder searches before it gives up, as a multiple of vanilla's\n"
            + " budget for its follow range (1 = 512 nodes). Too low and a mimic cannot find its way round a\n"
            + " hill or up a terraced town and circles a door it could reach; the search only costs what it\n"
            + " uses, so a higher value is paid for by the walks that NEED it -- and by targets that are truly\n"
            + " unreachable, which burn the whole budget. Measured 2026-09-29 on 47 mimics: 3 had a third fewer\n"
            + " failed walks than 1 and no measurable tick cost. Lower it on a server that is short of time.")
            .defineInRange("pathfindingEffort", 3.0, 1.0, 8.0);
        // Closes Systems, so the next push opens a sibling section at the root rather than a child
        // of Systems.
        B.pop();

        B.push("RolesAndNames");
        // A blend weight from 0.0 to 1.0; the default 0.7 leans toward personality over chance.
        ROLE_PERSONALITY_WEIGHT = B.comment("How much personality influences role (0=all random, 1=all personality)")
            .defineInRange("rolePersonalityWeight", 0.7, 0.0, 1.0);
        // The default 72 here is the same value nametagDistance substitutes for a stored 24.
        NAMETAG_DISTANCE        = B.comment("Distance (blocks) at which the floating nametag is visible")
            .defineInRange("nametagDistance", 72, 4, 256);
        B.pop();

        B.push("Speech");
        // Read as a 1-in-N chance each tick; at 600 that averages one ambient line per 600 ticks,
        // which is 30 seconds.
        SPEECH_AMBIENT_RARITY  = B.comment("Ambient speech rarity: 1/N per tick (higher = less talking)")
            .defineInRange("speechAmbientRarity", 600, 20, 20000);
        // The default 100 ticks is five seconds; the range spans one to thirty seconds.
        SPEECH_BUBBLE_TICKS    = B.comment("Speech bubble duration in ticks (20=1s)")
            .defineInRange("speechBubbleTicks", 100, 20, 600);
        // Capped at 64 blocks, so the chat range stays below the default 72-block nametag
        // distance.
        SPEECH_CHAT_DISTANCE   = B.comment("Distance (blocks) for the line to appear in your chat")
            .defineInRange("speechChatDistance", 32, 0, 64);
        CRAZY_TALKER_CHANCE    = B.comment("Base chance that a mimic speaks in an unintelligible language")
            .defineInRange("crazyTalkerChance", 0.05, 0.0, 1.0);
        // The default 0.12 is roughly one mimic in eight; enableConspiracy in Systems is a
        // separate switch from this chance.
        CONSPIRACIST_CHANCE    = B.comment("Base chance that a mimic is a conspiracy theorist")
            .defineInRange("conspiracistChance", 0.12, 0.0, 1.0);
        B.pop();

        B.push("Quests");
        // The default 0.4 means about two mimics in five offer quests.
        QUEST_GIVER_CHANCE     = B.comment("Base chance that a mimic offers quests")
            .defineInRange("questGiverChance", 0.4, 0.0, 1.0);
        QUEST_COOLDOWN_MIN     = B.comment("Minimum cooldown between a mimic's quests (ticks)")
            .defineInRange("questCooldownMin", 6000, 0, 200000);
        QUEST_COOLDOWN_MAX     = B.comment("Maximum extra random cooldown (ticks)")
            .defineInRange("questCooldownMax", 12000, 0, 200000);
        QUEST_COMPANION_CHANCE = B.comment("Chance that a war quest grants a companion")
            .defineInRange("questCompanionChance", 0.25, 0.0, 1.0);
        B.pop();

        // Defined at the root of the file, between the Quests and Contratacion sections, not
        // inside either one.
        CHAT_RELATIONSHIP_PER_DAY = B.comment("Most relationship a mimic will gain from TALKING to it in one Minecraft day (gifts, quests and favours are not capped)")
            .defineInRange("chatRelationshipPerDay", 8, 0, 200);

        // Contratacion stays open past the hire settings: the spawnMode subsection and
        // questExpiryTicks below are both nested inside it, so their file paths start with
        // Contratacion.
        B.push("Contratacion");
        HIRE_COST_PER_DAY        = B.comment("Base cost in coin value per day of hire, before role, greed, personality and how the mimic feels about you")
            .defineInRange("hireCostPerDay", 5, 0, 1000);
        COMPANION_RESPAWN_MULTIPLIER = B.comment("Respawn time multiplier for companions (x base)")
            .defineInRange("companionRespawnMultiplier", 2, 1, 20);

        // spawnMode va anidado dentro de Contratacion.
        B.comment("\u2500\u2500 Natural spawn mode "
            + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            + "\u2500\u2500\u2500\n"
            + " Controls the lone, wandering mimic that spawns near players. The automatic\n"
            + " STRUCTURE generation (house / ruin / village seeding) was removed 2026-08-11\n"
            + " and is being rebuilt on branch `worldgen-rewrite`.").push("spawnMode");
        // Ranges 0 to 1; at 0.01 about one in every 100 first-time chunks rolls a spawn, before
        // spacing may suppress it.
        SPAWN_CHANCE_PER_NEW_CHUNK = B.comment("Chance (0-1) that a chunk generated for the FIRST time gets a lone wandering mimic. Wanderers only appear as new land is explored, never on a timer. Default 0.01 = about one per 100 new chunks, still spaced apart by spawnExclusionRadius.")
            .defineInRange("spawnChancePerNewChunk", 0.01, 0.0, 1.0);
        // With the default 3 and an even roll, group sizes 1, 2 and 3 each come up a third of the
        // time; at 1 every group is a single mimic.
        SPAWN_GROUP_MAX    = B.comment("Largest group of wanderers one new chunk can produce. Each group is 1 to this many, rolled evenly; members spawn a few blocks apart and start out as friends. 1 = always alone.")
            .defineInRange("spawnGroupMax",    3,   1,   6);
        // Blocks from 16 to 1024; the default 128 asks for at least 128 blocks between any two
        // spawned mimics.
        SPAWN_EXCLUSION_RADIUS     = B.comment("Minimum blocks between any two spawned mimics. Lower = denser world.")
            .defineInRange("spawnExclusionRadius",     128, 16,  1024);
        // Returns from spawnMode to Contratacion, not to the root.
        B.pop();

        // Lives in Contratacion rather than Quests because of where it is defined; the upper bound
        // 72000 × 12 = 864000 ticks is 36 in-game days at 24000 ticks per day, and 0 turns expiry
        // off.
        QUEST_EXPIRY_TICKS = B.comment("Ticks before an active quest auto-fails (72000 = 3 in-game days, 0 = never).")
            .defineInRange("questExpiryTicks", 72000, 0, 72000 * 12);
        // Closes Contratacion, leaving the builder at the root so every push above has its pop
        // before build.
        B.pop();

        // Runs once, when the class initializes; every handle above belongs to this single spec
        // object.
        SPEC = B.build();
    }
}

/*
 * Declares the Forge config schema for the natural-structure generator and exposes each setting as
 * a static value handle. The static initializer runs once, at class load. It opens a single
 * "worldgen" section on one Builder, defines every key in order with its default and bounds,
 * closes the section, and only then builds SPEC. The handles hold no values themselves; they read
 * through the config that SPEC is bound to, so SPEC must be loaded by Forge before any of them is
 * read. Each range is checked on its own, so paired settings are not tied to each other here.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Chunk-grid config for the natural-structure system. The DENSITY fields drive how many
 * cells become sites; the category weights drive what each *used* site becomes
 * (house / building / ruin / settlement).
 */
public class WorldGenConfig {

    /**
     * Holds the built schema that every handle below reads through; it is assigned only as the
     * last step of the static block.
     */
    public static final ForgeConfigSpec SPEC;

    // ---- world generation ----
    public static final ForgeConfigSpec.BooleanValue   WGEN_ENABLED;
    public static final ForgeConfigSpec.IntValue       WGEN_INTERVAL_TICKS;

    // ---- density ----
    public static final ForgeConfigSpec.IntValue WGEN_SPACING;
    public static final ForgeConfigSpec.IntValue WGEN_SEPARATION;
    public static final ForgeConfigSpec.IntValue WGEN_SALT;
    public static final ForgeConfigSpec.IntValue WGEN_SKIP_PERCENT;
    public static final ForgeConfigSpec.IntValue WGEN_SCAN_CHUNKS;

    // ---- category weights ----
    public static final ForgeConfigSpec.IntValue WGEN_W_LONE;
    public static final ForgeConfigSpec.IntValue WGEN_W_BUILDING;
    public static final ForgeConfigSpec.IntValue WGEN_W_RUIN;
    public static final ForgeConfigSpec.IntValue WGEN_W_INHABITED;
    public static final ForgeConfigSpec.IntValue WGEN_W_FACTION;

    // ---- ruin damage ----
    public static final ForgeConfigSpec.IntValue WGEN_RUIN_DMG_MIN;
    public static final ForgeConfigSpec.IntValue WGEN_RUIN_DMG_MAX;

    // ---- residents ----
    public static final ForgeConfigSpec.IntValue WGEN_BUILDING_INHABITED;
    public static final ForgeConfigSpec.IntValue WGEN_RUIN_INHABITED;

    // ---- loot ----
    public static final ForgeConfigSpec.BooleanValue WGEN_LOOT_ENABLED;
    public static final ForgeConfigSpec.IntValue WGEN_LOOT_AMOUNT;

    // ---- faction settlements (FactionSettlementSpawner) ----
    public static final ForgeConfigSpec.IntValue WGEN_FACTION_MIN_MEMBERS;
    public static final ForgeConfigSpec.IntValue WGEN_FACTION_MAX_MEMBERS;
    public static final ForgeConfigSpec.IntValue WGEN_FACTION_WALL_CHANCE;

    static {
        // One builder collects every key, and the push/pop around them sets their paths, so each
        // key here resolves as worldgen.<name>, for example worldgen.spacingChunks.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Text given to comment before push is attached to the worldgen section that push opens,
        // not to a single value.
        b.comment("\u2500\u2500 World generation \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                + " Deterministic natural structures (houses, buildings, ruins, settlements) that are\n"
                + " identical for a given world seed and appear as players explore — like vanilla\n"
                + " villages. DENSITY = spacing + skipPercent; WHAT appears = the category weights.")
           .push("worldgen");
        WGEN_ENABLED = b.comment("Master switch for natural structure generation.").define("enabled", true);
        // Read as a tick count: the default 100 is 5 seconds at 20 ticks per second, and the
        // 20..12000 bounds span 1 second to 10 minutes.
        WGEN_INTERVAL_TICKS = b
                .comment("Ticks between world-gen scan passes (20 = 1s). Lower = builds appear sooner.")
                .defineInRange("scanIntervalTicks", 100, 20, 12000);

        b.comment("\u2500\u2500 Density (how many, how spread out) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // Worked example: at the default 20, a cell covers 20×20 = 400 chunks; at 40 it covers
        // 1600, four times the area per site, which is where the square-law warning comes from.
        WGEN_SPACING = b.comment(
                "Average distance between structures, in chunks. HIGHER = rarer / more spread out.\n"
              + " ⚠ Density falls with the SQUARE of this: doubling it is FOUR times fewer buildings.")
                .defineInRange("spacingChunks", 20, 2, 128);
        // The bounds are 0..127 against spacing's 2..128, so each value can be valid alone while
        // separation meets or exceeds spacing; nothing in this class rejects that pair.
        WGEN_SEPARATION = b.comment("Minimum empty margin kept inside each cell, in chunks (keep below spacing).")
                .defineInRange("separationChunks", 6, 0, 127);
        // Combined with spacing at the defaults, 40% of cells are skipped, so about 60 of every
        // 100 cells of 400 chunks hold a site, roughly one site per 667 chunks.
        WGEN_SKIP_PERCENT = b
                .comment("0-100: chance a candidate cell holds nothing at all. HIGHER = emptier world.")
                .defineInRange("skipPercent", 40, 0, 100);
        // Bounded at 0..Integer.MAX_VALUE, so a negative salt in the file falls outside the range
        // and is not accepted as set.
        WGEN_SALT = b.comment("Reshuffle every placement WITHOUT changing the world seed.")
                .defineInRange("salt", 0, 0, Integer.MAX_VALUE);
        // The default 8 chunks is 128 blocks at 16 blocks per chunk; a larger radius means more
        // cells to examine on every pass set by scanIntervalTicks.
        WGEN_SCAN_CHUNKS = b.comment("Radius in chunks around each player scanned for buildable cells each pass.")
                .defineInRange("scanChunks", 8, 1, 32);

        b.comment("\u2500\u2500 Category weights (WHAT a used spot becomes; 0 = never) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // Weights are relative, not percents: the five defaults sum to 100+3+12+20+2 = 137, so the
        // lone-house default of 100 is about 73% of that total, and the 0..10000 bound lets one
        // category dwarf the rest.
        WGEN_W_LONE = b.comment("Weight: a lone house (the common case).")
                .defineInRange("weightLoneHouse", 100, 0, 10000);
        WGEN_W_BUILDING = b.comment(
                  "Weight: a standalone faction building (watchtower, smithy, inn, market, tavern…).\n"
                + " Kept low on purpose — finding one should feel like stumbling on a village.")
                .defineInRange("weightLoneBuilding", 3, 0, 10000);
        WGEN_W_RUIN = b.comment("Weight: a ruin (a wrecked house or any faction building).")
                .defineInRange("weightRuin", 12, 0, 10000);
        WGEN_W_INHABITED = b.comment("Weight: an inhabited house — a lived-in home with a resident mimic already in it.")
                .defineInRange("weightInhabited", 20, 0, 10000);
        // At the default 2 out of a 137 total, a faction settlement gets about 1.5% of the
        // combined weight; 0 removes it from the choice entirely.
        WGEN_W_FACTION = b.comment(
                  "Weight: a faction settlement — a whole town with a name, a stance and roles.\n"
                + " The rarest thing in the world; finding one should be an event.")
                .defineInRange("weightFaction", 2, 0, 10000);

        b.comment("\u2500\u2500 Ruin damage (heavier damage is deliberately rarer) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        WGEN_RUIN_DMG_MIN = b.comment("Ruin damage, minimum %  (0 = pristine).")
                .defineInRange("ruinDamageMinPercent", 20, 0, 100);
        // Min and max share the 0..100 range but are validated separately, so a minimum set above
        // the maximum still loads from the file.
        WGEN_RUIN_DMG_MAX = b.comment(
                  "Ruin damage, maximum %. Damage is biased LOW, so most ruins sit near the minimum\n"
                + " and heavily-destroyed ones are rare. Keep \u227250 so ruins don't look like floating rubble.")
                .defineInRange("ruinDamageMaxPercent", 50, 0, 100);

        b.comment("\u2500\u2500 Residents \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // The default 18 means fewer than one in five standalone buildings comes with a resident.
        WGEN_BUILDING_INHABITED = b.comment(
                  "0-100: chance a standalone building comes with a resident mimic whose ROLE matches\n"
                + " the building — a smith at a smithy, a merchant at a market/shop, a scholar at a library,\n"
                + " a cook at a bakery, and so on. The mimic treats the building as its home and lives/works there.\n"
                + " A resident is meant to be a find: most buildings you come across should be empty.")
                .defineInRange("buildingInhabitedPercent", 18, 0, 100);
        // At the default 30, roughly 3 in 10 ruins are generated as an occupied home rather than
        // an abandoned wreck.
        WGEN_RUIN_INHABITED = b.comment(
                  "0-100: chance a ruin is still LIVED IN — a mimic squatting in the wreck that will\n"
                + " slowly repair it back into a home rather than abandon it. Such a ruin is generated as that\n"
                + " mimic's own house design, so its repairs restore exactly the house that stood there.")
                .defineInRange("ruinInhabitedPercent", 30, 0, 100);

        b.comment("\u2500\u2500 Loot \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        WGEN_LOOT_ENABLED = b.comment(
                  "Stock the chests, barrels and furnaces of generated buildings, themed by what the\n"
                + " building is — iron and coal at a forge, bread at a bakery, books at a library, ore at a mine.\n"
                + " Ruins get the same stock decayed: less of it, damaged tools, junk mixed in, some left empty.")
                .define("lootEnabled", true);
        // Acts as a percent multiplier on stack size: 0 scales every stack by zero, and the 1000
        // cap allows ten times the default amount.
        WGEN_LOOT_AMOUNT = b.comment(
                  "Scales how MUCH is in each stack, as a percent. 100 = default (deliberately sparse —\n"
                + " a few small stacks per building, and most containers empty). 50 = half, 200 = double.")
                .defineInRange("lootAmountPercent", 100, 0, 1000);

        b.comment("\u2500\u2500 Faction settlements \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n"
                + " Shape of a settlement placed at a FACTION cell (weightFaction above). The settlement\n"
                + " itself is built by FactionSettlementSpawner — a real faction with a name, a stance, a\n"
                + " material tier and buildings with roles assigned, not a cosmetic cluster of houses.");
        WGEN_FACTION_MIN_MEMBERS = b.comment("Fewest founding members a spawned faction settlement gets.")
                .defineInRange("factionMinMembers", 4, 2, 20);
        // Both member bounds are 2..20 and checked independently, so a minimum of 10 with a
        // maximum of 4 still passes validation here.
        WGEN_FACTION_MAX_MEMBERS = b.comment("Most founding members a spawned faction settlement gets.")
                .defineInRange("factionMaxMembers", 10, 2, 20);
        // Percent roll per settlement: the default 50 gives an even chance of an existing wall for
        // those settlements that are eligible to roll.
        WGEN_FACTION_WALL_CHANCE = b.comment(
                  "0-100: chance a spawned settlement already has its perimeter wall built\n"
                + " (poor settlements never roll for one — see FactionSettlementSpawner).")
                .defineInRange("factionWallChancePercent", 50, 0, 100);
        // pop closes the worldgen section that push opened, so any key defined after this line
        // would sit at the top level instead.
        b.pop();

        // Builds the spec from everything defined above; it is assigned after every handle, so any
        // code that holds SPEC can rely on all handles already being set.
        SPEC = b.build();
    }
}

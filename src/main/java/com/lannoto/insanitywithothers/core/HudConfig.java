/*
 * Builds a Forge config spec for the companion panel and quest tracker under one hud section: a
 * master switch, a detail switch, a scale, two id lists each paired with a world marker, and an
 * auto-forget timeout. Every setting is exposed as a public static handle built once in the static
 * initialiser.
 */
package com.lannoto.insanitywithothers.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Layout of the in-game companion panel and quest tracker.
 */
public final class HudConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WATCHED;
    public static final ForgeConfigSpec.ConfigValue<String> WATCHED_WORLD;
    public static final ForgeConfigSpec.ConfigValue<String> TRACKED_WORLD;
    public static final ForgeConfigSpec.BooleanValue SHOW_DETAIL;
    public static final ForgeConfigSpec.DoubleValue SCALE;
    public static final ForgeConfigSpec.IntValue AUTO_FORGET_MINUTES;

    /**
     * The list definitions check only that each element is a String, so these caps on watched
     * mimics and tracked quests are not applied by the spec itself; MAX_TRACKED is also spliced
     * into the trackedQuests comment text.
     */
    public static final int MAX_WATCHED = 3;
    public static final int MAX_TRACKED = 4;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TRACKED;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("hud");
        ENABLED = b.comment("Show the companion panel while playing. Off shows nothing at all.")
                .define("enabled", true);
        SHOW_DETAIL = b.comment("Show class, courage and stance under each name, not just health.")
                .define("showDetail", true);
        // The allowed range is 0.5 to 1.5, with 1.0 as the default.
        SCALE = b.comment(
                "How big this mod's corner panels are — the companion list and the quest tracker.",
                "1.0 = normal, 0.75 = three quarters, 0.5 = half. Lower it if they crowd your screen.")
                .defineInRange("panelScale", 1.0, 0.5, 1.5);
        // Each element is meant to be a mimic UUID written as a string, but the validator accepts
        // any String, so an id that is not a UUID is stored as given.
        WATCHED = b.comment(
                "Which mimics the panel shows, by UUID. Up to 3.",
                "Set from the 'My mimics' screen — there is no need to edit this by hand.")
                .defineList("watched", new ArrayList<>(), o -> o instanceof String);
        // The allowed range is 0 to 1440 minutes, which is at most one day, and the default is 10.
        AUTO_FORGET_MINUTES = b
                .comment(
                        "Minutes before the panel gives up on a watched mimic it has never once seen",
                        "since you logged in, and drops the row by itself. 0 turns this off and",
                        "leaves the tidying to /iwohud clear.")
                .defineInRange("autoForgetMinutes", 10, 0, 1440);
        TRACKED = b.comment(
                "Which quests the corner panel is tracking, by id. Up to " + MAX_TRACKED + ".",
                "Set from the quest journal (J) — there is no need to edit this by hand.")
                .defineList("trackedQuests", new ArrayList<>(), o -> o instanceof String);
        // Two separate world markers, not one: each list is cleared on a world
        // change independently of the other.
        WATCHED_WORLD = b.comment(
                "Internal: which save or server the watched-companion list belongs to.",
                "Changing world clears it rather than showing mimics that cannot exist.")
                .define("watchedWorld", "");
        // Like watchedWorld, this is a plain string with no validation; it ties the trackedQuests
        // list to one save or server.
        TRACKED_WORLD = b.comment(
                "Internal: which save or server the tracked-quest list belongs to.",
                "Kept separate from watchedWorld on purpose — see the note above.")
                .define("trackedWorld", "");
        b.pop();
        SPEC = b.build();
    }

    private HudConfig() {}
}

/*
 * Defines the mod's common configuration as one Forge spec. The static block creates every option
 * with its default and allowed range inside named sections, then builds SPEC, and other code reads
 * the public value handles through get(). Two helpers turn values into behaviour: spaced()
 * stretches a tick count by the effect-spacing factor, and maxConcurrentFor() maps a sanity score
 * to a concurrency cap using the same 60/40/20/10 tier boundaries as the event settings. onLoad()
 * runs on the config loading event. It moves any listed effect timing that still equals an old
 * default onto the current default, then marks the file as done and saves it.
 */
package com.lannoto.insanitywithothers.core;

import com.lannoto.insanitywithothers.IWOMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Insanity With Others — SanityConfig
 *
 * Forge config for all sanity drain rates, regen rates,
 * threshold values, random event pacing and effect durations.
 */
public class SanityConfig {

    /**
     * Assigned only at the very end of the static block, after every option has been defined on
     * the builder. onLoad uses this exact instance both to recognise its own config by reference
     * and to write the updated file back to disk.
     */
    public static final ForgeConfigSpec SPEC;

    // ── Sanity Drain ──────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue DRAIN_NIGHT;
    /**
     * By their config text, darkness, cave, low-health and thunder are extra drains that stack on
     * the base ones. Every drain field holds a per-second rate bounded from 0 to 100, and 0
     * switches that source off.
     */
    public static final ForgeConfigSpec.DoubleValue DRAIN_DARKNESS;
    public static final ForgeConfigSpec.DoubleValue DRAIN_CAVE;
    public static final ForgeConfigSpec.DoubleValue DRAIN_ALONE;
    public static final ForgeConfigSpec.DoubleValue DRAIN_LOW_HEALTH;
    public static final ForgeConfigSpec.DoubleValue DRAIN_THUNDER;
    public static final ForgeConfigSpec.DoubleValue DRAIN_DREAD_BIOME;
    /**
     * Idle, looking-down and well-lit residual have the smallest defaults in the section: 0.001,
     * 0.002 and 0.0005 per second. Under the default 1.5 drain multiplier the residual comes to
     * 0.00075 per second.
     */
    public static final ForgeConfigSpec.DoubleValue DRAIN_IDLE;
    public static final ForgeConfigSpec.DoubleValue DRAIN_LOOKING_DOWN;
    public static final ForgeConfigSpec.DoubleValue DRAIN_WELL_LIT_RESIDUAL;
    /**
     * One factor over every per-second drain rate in the section. At its default of 1.5,
     * drainNight's 0.005 becomes 0.0075 per second. Setting it to 0 halts continuous drain, while
     * one-off losses, which its config text calls unscaled, still apply.
     */
    public static final ForgeConfigSpec.DoubleValue DRAIN_SPEED_MULTIPLIER;

    // ── Sanity Regen ──────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue REGEN_NIGHT_LOW_SKYLIGHT;
    /**
     * Daylight and stargazing regen are per-second rates like the drains, each bounded 0 to 100.
     * Their config text says they are scaled together by REGEN_SPEED_MULTIPLIER.
     */
    public static final ForgeConfigSpec.DoubleValue REGEN_DAYLIGHT;
    public static final ForgeConfigSpec.DoubleValue REGEN_ANIMALS_NEARBY;
    public static final ForgeConfigSpec.DoubleValue REGEN_MIMICS_NEARBY;
    /**
     * Sleeping regen defaults to 0.5 per second, a hundred times drainNight's 0.005, so one second
     * asleep offsets a hundred seconds of base night drain. Both speed multipliers default to 1.5,
     * so that ratio still holds at defaults.
     */
    public static final ForgeConfigSpec.DoubleValue REGEN_SLEEPING;
    public static final ForgeConfigSpec.DoubleValue REGEN_CALMING_TOTEM;
    /**
     * Regen counterpart of DRAIN_SPEED_MULTIPLIER, with the same 0 to 10 range. At 1.5,
     * regenSleeping's 0.5 becomes 0.75 per second.
     */
    public static final ForgeConfigSpec.DoubleValue REGEN_SPEED_MULTIPLIER;

    // ── Thresholds ────────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.IntValue    WELL_LIT_THRESHOLD;
    /**
     * Min and max bound the one-off sanity loss on first join. Each is checked only against its
     * own 0 to 100 range, and the defaults are 2 and 8.
     */
    public static final ForgeConfigSpec.IntValue    WELCOME_PENALTY_MIN;
    public static final ForgeConfigSpec.IntValue    WELCOME_PENALTY_MAX;

    // ── Deep Insanity ─────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue DEEP_INSANITY_DRAIN_MULTIPLIER;

    // ── Random Event intervals ────────────────────────────────────────────────
    public static final ForgeConfigSpec.IntValue EVENT_INTERVAL_60;
    /**
     * Each interval pairs with the EVENT_CHANCE field of the same suffix. Suffix 60 is the tier
     * for sanity 60 and up, 40, 20 and 10 cover the bands below it, and 5 means below 10, as their
     * config comments spell out.
     */
    public static final ForgeConfigSpec.IntValue EVENT_INTERVAL_40;
    public static final ForgeConfigSpec.IntValue EVENT_INTERVAL_20;
    public static final ForgeConfigSpec.IntValue EVENT_INTERVAL_10;
    public static final ForgeConfigSpec.IntValue EVENT_INTERVAL_5;

    // ── Event fire chance per roll (0-1, the rolls above happen on schedule) ──
    public static final ForgeConfigSpec.DoubleValue EVENT_CHANCE_60;
    /**
     * If each scheduled roll fires with its tier's chance, the expected gap between events is
     * about interval divided by chance. At defaults that is 500 / 0.10, about 5000 ticks (250
     * seconds), at high sanity, and 75 / 0.3333, about 225 ticks (11 seconds), below 10.
     */
    public static final ForgeConfigSpec.DoubleValue EVENT_CHANCE_40;
    public static final ForgeConfigSpec.DoubleValue EVENT_CHANCE_20;
    public static final ForgeConfigSpec.DoubleValue EVENT_CHANCE_10;
    public static final ForgeConfigSpec.DoubleValue EVENT_CHANCE_5;

    // Multiplies the time between effects (not how long each one lasts).
    public static final ForgeConfigSpec.DoubleValue EFFECT_SPACING;
    /**
     * Reads the live config value on every call and keeps no copy here, so an edited effectSpacing
     * applies from the next call onward.
     */
    public static float effectSpacing() { return EFFECT_SPACING.get().floatValue(); }

    /** Apply the spacing multiplier to a tick count, at least 1. */
    public static int spaced(int ticks) {
        // Multiplies in float and rounds to the nearest int. With the default spacing of 1.25,
        // spaced(100) is 125 and spaced(500) is 625. The max keeps the result at 1 or more:
        // spaced(1) at the minimum spacing of 0.25 rounds to 0 and returns 1, and zero or negative
        // input also returns 1.
        return Math.max(1, Math.round(ticks * effectSpacing()));
    }

    // One-shot migration for configs holding effect timings from before the
    // 0.9 tuning. Only values still sitting at an old default are rewritten,
    // so anything a player has deliberately changed is never touched.
    public static final ForgeConfigSpec.IntValue PACE_REVISION;

    /**
     * Changes values only while paceRevision is still 0, so it acts at most once per config file.
     * Calling this static method initialises the class first, so every handle named in the table
     * below is already assigned when it runs.
     */
    public static void onLoad(ModConfigEvent.Loading event) {
        // Forge raises the loading event for each config the mod registers. The reference
        // comparison skips every other file, whose values this table does not describe.
        if (event.getConfig().getSpec() != SPEC) return;
        // A file marked 1 or higher is left alone. Later loads and reloads never reapply the
        // rewrite, even if a value is later set back to an old default by hand.
        if (PACE_REVISION.get() >= 1) return;

        // { value, the old defaults it may still be sitting at }
        record Old(ForgeConfigSpec.IntValue value, int... was) {}
        // Each Old entry pairs a value handle with a varargs list of old defaults. An entry may
        // list one number or several, such as 160 and 300 for the 60-tier interval. Values not
        // listed here are never examined.
        var table = List.of(
            new Old(EVENT_INTERVAL_60, 160, 300),
            new Old(EVENT_INTERVAL_40, 70, 175),
            new Old(EVENT_INTERVAL_20, 40, 100),
            new Old(EVENT_INTERVAL_10, 15, 50),
            new Old(EVENT_INTERVAL_5, 5, 15),
            new Old(MILD_BLACKOUT_THRESHOLD_TICKS, 45),
            new Old(MILD_BW_THRESHOLD_TICKS, 150),
            new Old(SEVERE_SCREEN_FLIP_INSTANT_TICKS, 40),
            new Old(SEVERE_SCREEN_FLIP_GRADUAL_TICKS, 60),
            new Old(SEVERE_COLORBLIND_MIN_TICKS, 80),
            new Old(SEVERE_COLORBLIND_MAX_TICKS, 200),
            new Old(SEVERE_SKULL_MAX_TICKS, 140),
            new Old(SEVERE_MOUSE_INVERT_MIN_TICKS, 100),
            new Old(SEVERE_MOUSE_INVERT_MAX_TICKS, 240),
            new Old(SEVERE_HUD_GLITCH_MAX_TICKS, 160),
            new Old(SEVERE_PARTIAL_BLACKOUT_MIN_TICKS, 30)
        );
        // Collects one readable note per rewritten value, used only by the log line at the end.
        List<String> moved = new ArrayList<>();
        // Entries are independent: each handle is read once and compared only against its own old
        // defaults.
        for (var o : table) {
            // Reads the value currently loaded from the file, which may differ from both the old
            // and the new default.
            int now = o.value().get();
            // Example: with eventInterval40 at 175, the loop misses 70, matches 175, and moves the
            // value to the current default of 300.
            for (int was : o.was()) {
                if (now == was) {
                    // getDefault() returns the default given in the static block below. The table
                    // therefore stores only the old numbers and cannot disagree with the current
                    // definitions.
                    int to = o.value().getDefault();
                    // Changes the in-memory value only; the save call after the loop writes it to
                    // disk.
                    o.value().set(to);
                    // getPath() holds the section and key, so a note reads like
                    // RandomEvents.eventInterval40 175->300.
                    moved.add(String.join(".", o.value().getPath()) + " " + now + "->" + to);
                    // Stops at the first match, so one value produces at most one note even if its
                    // list repeats a number.
                    break;
                }
            }
        }
        // Set even when nothing matched. On a brand-new file no listed old default equals a
        // current one, so nothing moves, and the file is still marked and never rescanned.
        PACE_REVISION.set(1);
        // Writes the new values and paceRevision = 1 to disk. Without this, the next start would
        // read 0 again and run the scan once more.
        SPEC.save();
        // Logs only when something moved; a file whose timings were all customised is marked
        // silently.
        if (!moved.isEmpty())
            IWOMod.LOGGER.info(
                "[Config] common.toml still held {} effect timing(s) from before the 0.9 tuning, updated: {}",
                moved.size(), String.join(", ", moved));
    }

    // How many effects may be on screen at once, per sanity tier.
    public static final ForgeConfigSpec.IntValue MAX_CONCURRENT_60;
    /**
     * These caps share the tier suffixes of the event settings. Their 0 to 64 range allows 0,
     * which lets a tier run no effects at the same time.
     */
    public static final ForgeConfigSpec.IntValue MAX_CONCURRENT_40;
    public static final ForgeConfigSpec.IntValue MAX_CONCURRENT_20;
    public static final ForgeConfigSpec.IntValue MAX_CONCURRENT_10;
    public static final ForgeConfigSpec.IntValue MAX_CONCURRENT_5;

    /**
     * Falls through the tiers from the top, so each threshold is inclusive: exactly 60 uses the 60
     * tier, and 39.9 falls to the 20 tier and returns 3 by default. Any score below 10, negatives
     * included, gets MAX_CONCURRENT_5, and so does NaN, because every comparison with NaN is
     * false.
     */
    public static int maxConcurrentFor(float sanity) {
        // Each branch reads its value at call time, so a changed cap applies on the next lookup.
        if (sanity >= 60)      return MAX_CONCURRENT_60.get();
        else if (sanity >= 40) return MAX_CONCURRENT_40.get();
        else if (sanity >= 20) return MAX_CONCURRENT_20.get();
        else if (sanity >= 10) return MAX_CONCURRENT_10.get();
        else                   return MAX_CONCURRENT_5.get();
    }

    // ── Mild-tier effect durations (ticks, 20 ticks = 1 second) ──────────────
    public static final ForgeConfigSpec.IntValue MILD_CAMERA_ROLL_TICKS;
    /**
     * Mild durations are in ticks with 1 to 2000 allowed, so none can be zero. At 20 ticks per
     * second, the default 15-tick camera roll lasts three quarters of a second.
     */
    public static final ForgeConfigSpec.IntValue MILD_RED_FLASH_TICKS;
    public static final ForgeConfigSpec.IntValue MILD_OVERLAY_TEXT_TICKS;
    public static final ForgeConfigSpec.IntValue MILD_INVERT_TICKS;
    /**
     * The only fractional setting in this group: an alpha from 0 to 1, where the default 0.55
     * darkens the view without fully hiding it.
     */
    public static final ForgeConfigSpec.DoubleValue MILD_BLACK_SCREEN_OPACITY;
    /**
     * This duration and the black-and-white one below appear in the onLoad table, which moves old
     * defaults 45 and 150 to the current 20 and 50. LOW_SANITY_BLACKOUT_MAX_TICKS and
     * LOW_SANITY_BW_MAX_TICKS pair with them as the top of each range.
     */
    public static final ForgeConfigSpec.IntValue MILD_BLACKOUT_THRESHOLD_TICKS;
    public static final ForgeConfigSpec.IntValue MILD_BW_THRESHOLD_TICKS;
    /**
     * Unlike the durations above, this one accepts 0, which by its description leaves no enforced
     * gap between sting sounds. The default of 40 ticks is two seconds.
     */
    public static final ForgeConfigSpec.IntValue MILD_STING_SOUND_COOLDOWN_TICKS;

    // ── Severe-tier effects (each has its own toggle + duration range) ────────
    public static final ForgeConfigSpec.BooleanValue SEVERE_SCREEN_FLIP_INSTANT_ENABLED;
    /**
     * Each severe effect is an enable flag plus either one tick count or a min/max pair. The two
     * screen flips have a single count here, and the separate max fields declared further down
     * turn that count into a range.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_SCREEN_FLIP_INSTANT_TICKS;
    public static final ForgeConfigSpec.BooleanValue SEVERE_SCREEN_FLIP_GRADUAL_ENABLED;
    public static final ForgeConfigSpec.IntValue SEVERE_SCREEN_FLIP_GRADUAL_TICKS;
    public static final ForgeConfigSpec.BooleanValue SEVERE_COLORBLIND_ENABLED;
    public static final ForgeConfigSpec.IntValue SEVERE_COLORBLIND_MIN_TICKS;
    /**
     * Colorblind defaults to 100 to 360 ticks, five to eighteen seconds. The onLoad table moves
     * old defaults 80 and 200 onto these.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_COLORBLIND_MAX_TICKS;
    public static final ForgeConfigSpec.BooleanValue SEVERE_SKULL_ENABLED;
    public static final ForgeConfigSpec.IntValue SEVERE_SKULL_MIN_TICKS;
    /**
     * The skull's maximum defaults to 240 ticks, twelve seconds; onLoad moves an old default of
     * 140 onto it.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_SKULL_MAX_TICKS;
    public static final ForgeConfigSpec.BooleanValue SEVERE_MOUSE_INVERT_ENABLED;
    public static final ForgeConfigSpec.IntValue SEVERE_MOUSE_INVERT_MIN_TICKS;
    /**
     * Mouse inversion allows up to 6000 ticks, five minutes. onLoad moves old defaults 100 and 240
     * to the current 60 and 300.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_MOUSE_INVERT_MAX_TICKS;
    public static final ForgeConfigSpec.BooleanValue SEVERE_HUD_GLITCH_ENABLED;
    public static final ForgeConfigSpec.IntValue SEVERE_HUD_GLITCH_MIN_TICKS;
    /**
     * Hidden-HUD time defaults to a maximum of 600 ticks, thirty seconds; an old default of 160 is
     * moved onto it by onLoad.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_HUD_GLITCH_MAX_TICKS;
    public static final ForgeConfigSpec.BooleanValue SEVERE_PARTIAL_BLACKOUT_ENABLED;
    public static final ForgeConfigSpec.IntValue SEVERE_PARTIAL_BLACKOUT_MIN_TICKS;
    /**
     * Partial blackout defaults to 20 to 80 ticks; onLoad moves an old minimum of 30 to 20.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_PARTIAL_BLACKOUT_MAX_TICKS;
    /** Fake chat lines injected into the LOCAL chat log only — never sent over
     *  the network, so they are invisible to anyone but the affected player. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_FAKE_CHAT_ENABLED;
    /** Camera rubberbanding: briefly freeze the VIEW (not your real aim), then
     *  snap to wherever you were actually already looking. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_RUBBERBAND_ENABLED;
    /**
     * The freeze is capped at 200 ticks, far lower than the other severe ranges. The defaults of 2
     * to 8 ticks give a tenth to two fifths of a second.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_RUBBERBAND_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue SEVERE_RUBBERBAND_MAX_TICKS;
    /** Hotbar hallucination: one slot briefly draws as a different item. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_HOTBAR_ILLUSION_ENABLED;
    /**
     * The wrong item shows for 10 to 80 ticks by default, half a second to four seconds, with a
     * 600-tick cap.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_HOTBAR_ILLUSION_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue SEVERE_HOTBAR_ILLUSION_MAX_TICKS;
    /** Phantom swing: your arm swings with no click. Cosmetic only — never a
     *  real attack, never a real block interaction, never a packet. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_FAKE_SWING_ENABLED;
    /** Forced look: the game turns your head. MOVES THE REAL AIM — unlike
     *  rubberbanding, which only moves the view. Always gives the camera back. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_FORCED_LOOK_ENABLED;
    /** Screen reframing: letterbox bars, pillarbox bars, a security-camera
     *  border, or a fake photograph frame — as if you were watching yourself. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_SCREEN_FRAME_ENABLED;
    /**
     * Frames last 120 to 400 ticks by default, six to twenty seconds.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_SCREEN_FRAME_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue SEVERE_SCREEN_FRAME_MAX_TICKS;
    /** F3 coordinate lies. The displayed position only — your real position is
     *  read, never written, so nothing about where you actually are changes. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_F3_LIE_ENABLED;
    /**
     * The false coordinates last 200 to 1000 ticks by default, ten to fifty seconds. The
     * 12000-tick cap, ten minutes, is the widest among the severe durations.
     */
    public static final ForgeConfigSpec.IntValue SEVERE_F3_LIE_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue SEVERE_F3_LIE_MAX_TICKS;
    /** Misperceived creatures: nearby animals and monsters draw as something else.
     *  Rendering only — the creature, its AI and what it can do are unchanged. */
    public static final ForgeConfigSpec.BooleanValue SEVERE_ENTITY_ILLUSION_ENABLED;

    // ── Mild-tier effect duration ranges (min/max ticks) ─────────────────────
    public static final ForgeConfigSpec.IntValue COLOUR_SHIFT_MIN_TICKS, COLOUR_SHIFT_MAX_TICKS;
    /**
     * Each line declares a min/max pair that is defined in the EffectDurations section. Several
     * pairs default to equal ends, such as colour shift at 8 and 8, which gives a fixed length
     * until one end is changed.
     */
    public static final ForgeConfigSpec.IntValue INTENSE_GLITCH_MIN_TICKS, INTENSE_GLITCH_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue STATIC_NOISE_MIN_TICKS, STATIC_NOISE_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue COORD_GLITCH_MIN_TICKS, COORD_GLITCH_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue BLACK_FLASH_MIN_TICKS, BLACK_FLASH_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue VISION_BLUR_MIN_TICKS, VISION_BLUR_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue SUDDEN_ZOOM_MIN_TICKS, SUDDEN_ZOOM_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue RAPID_FOV_MIN_TICKS, RAPID_FOV_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue FAKE_EXPLOSION_MIN_TICKS, FAKE_EXPLOSION_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue FAKE_DAMAGE_MIN_TICKS, FAKE_DAMAGE_MAX_TICKS;

    // ── Severe-tier and low-sanity duration ranges ───────────────────────────
    // Screen flips and the low-sanity blackout / black-and-white wash only get
    // a max here; their existing tick setting above serves as the minimum.
    public static final ForgeConfigSpec.IntValue SCREEN_FLIP_INSTANT_MAX_TICKS;
    /**
     * With the single tick settings as the low end, the defaults give an instant flip of 20 to 120
     * ticks and a gradual flip of 40 to 160 ticks.
     */
    public static final ForgeConfigSpec.IntValue SCREEN_FLIP_GRADUAL_MAX_TICKS;
    /**
     * At defaults the below-15 blackout ranges from 20 to 40 ticks and the below-10
     * black-and-white wash from 50 to 150 ticks.
     */
    public static final ForgeConfigSpec.IntValue LOW_SANITY_BLACKOUT_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue LOW_SANITY_BW_MAX_TICKS;
    /**
     * The whip-pan defaults to 10 and 10, a fixed half second. Slow creep runs 20 to 100 ticks,
     * and forced movement runs 8 to 120 ticks.
     */
    public static final ForgeConfigSpec.IntValue WHIP_PAN_MIN_TICKS, WHIP_PAN_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue SLOW_CREEP_MIN_TICKS, SLOW_CREEP_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue FORCED_MOVEMENT_MIN_TICKS, FORCED_MOVEMENT_MAX_TICKS;

    // ── Entity illusions ─────────────────────────────────────────────────────
    /** How long a single disguise lasts before re-rolling (min/max, ticks). */
    public static final ForgeConfigSpec.IntValue ENTITY_ILLUSION_REROLL_MIN_TICKS;
    /**
     * Both reroll bounds have a floor of 20 ticks rather than 1, so a disguise lasts at least one
     * second even at the lowest setting.
     */
    public static final ForgeConfigSpec.IntValue ENTITY_ILLUSION_REROLL_MAX_TICKS;

    /**
     * By its description this is the fraction of the remaining angle closed each tick. At 0.01,
     * about 0.99^100 ≈ 0.37 of the angle is left after 100 ticks, while 0.05 leaves about 0.006.
     * The 0.0005 floor keeps the pull from stopping entirely.
     */
    public static final ForgeConfigSpec.DoubleValue SLOW_CREEP_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue DEEP_INSANITY_NUDGE_ENABLED;

    // Usernames whose skins the Mimic can use.
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MIMIC_SKIN_POOL;

    // ── Debug ─────────────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.BooleanValue ENABLE_DEBUG;

    static {
        // A local builder. Each push opens a nested section that must be closed by a pop before
        // build(), and the path of every value below depends on which sections are open when it is
        // defined.
        ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

        // Keys defined until the matching pop live under SanityDrain, so their full path, as
        // printed in onLoad's notes, begins with that name.
        BUILDER.push("SanityDrain");

        // Defined first in the section although its field is declared later. The order of these
        // builder calls, not the field order, sets the definition order in the spec. Its default
        // of 0.05 is ten times drainNight's.
        DRAIN_DREAD_BIOME = BUILDER
            .comment("Sanity drained per second while standing in a cursed biome (the",
                     "Angelic Mod's shadow country and its ash holes). Applies in DAYLIGHT",
                     "too, unlike every other drain: the place is the horror, not the hour.",
                     "Set to 0 to turn the effect off entirely.")
            .defineInRange("drainDreadBiome", 0.05, 0.0, 100.0);

        // At the default drain multiplier of 1.5 this base rate becomes 0.0075 per second, or 0.45
        // per minute.
        DRAIN_NIGHT = BUILDER
            .comment("Sanity drained per second during nighttime")
            .defineInRange("drainNight", 0.005, 0.0, 100.0);

        // Going by these two descriptions, "dark" means block light below 4 while
        // WELL_LIT_THRESHOLD sets "well lit" at 7 by default, so light levels 4 to 6 belong to
        // neither band.
        DRAIN_DARKNESS = BUILDER
            .comment("Extra drain per second when block light < 4")
            .defineInRange("drainDarkness", 0.01, 0.0, 100.0);

        DRAIN_CAVE = BUILDER
            .comment("Extra drain per second when underground (sky light=0, Y<60)")
            .defineInRange("drainCave", 0.004, 0.0, 100.0);

        // Its description ties this rate to a 32-block radius. That radius is text only: no
        // setting here controls it.
        DRAIN_ALONE = BUILDER
            .comment("Drain per second when no other player is within 32 blocks")
            .defineInRange("drainAlone", 0.004, 0.0, 100.0);

        DRAIN_LOW_HEALTH = BUILDER
            .comment("Extra drain when below 30% HP")
            .defineInRange("drainLowHealth", 0.008, 0.0, 100.0);

        DRAIN_THUNDER = BUILDER
            .comment("Extra drain during thunderstorms")
            .defineInRange("drainThunder", 0.005, 0.0, 100.0);

        DRAIN_IDLE = BUILDER
            .comment("Drain when standing still and not sleeping")
            .defineInRange("drainIdle", 0.001, 0.0, 100.0);

        // Its description gives the trigger as pitch below -60. That angle is text only and is not
        // a setting here.
        DRAIN_LOOKING_DOWN = BUILDER
            .comment("Drain when looking sharply downward (pitch < -60)")
            .defineInRange("drainLookingDown", 0.002, 0.0, 100.0);

        DRAIN_WELL_LIT_RESIDUAL = BUILDER
            .comment("Small residual drain even when well-lit")
            .defineInRange("drainWellLitResidual", 0.0005, 0.0, 100.0);

        // Several comment strings are passed, and each becomes its own comment line in the file.
        // The 0 to 10 range is narrower than the 0 to 100 allowed for the rates themselves.
        DRAIN_SPEED_MULTIPLIER = BUILDER
            .comment("Multiplies every drain above, all together. 1.0 = the rates as written,",
                     "1.5 = sanity falls half again as fast. One-off losses (fragments, the welcome",
                     "penalty) are not a pace and are not scaled.")
            .defineInRange("drainSpeedMultiplier", 1.5, 0.0, 10.0);

        // Closes SanityDrain; the regen keys below would otherwise nest inside it.
        BUILDER.pop();

        BUILDER.push("SanityRegen");

        REGEN_NIGHT_LOW_SKYLIGHT = BUILDER
            .comment("Regen at night when sky light is low (stargazing)")
            .defineInRange("regenNightLowSkylight", 0.005, 0.0, 100.0);

        REGEN_DAYLIGHT = BUILDER
            .comment("Regen per second when out in daylight (sky-exposed, not night) — sunlight heals the mind, even under tree cover")
            .defineInRange("regenDaylight", 0.01, 0.0, 100.0);

        REGEN_ANIMALS_NEARBY = BUILDER
            .comment("Regen per second when peaceful animals are nearby")
            .defineInRange("regenAnimalsNearby", 0.02, 0.0, 100.0);

        REGEN_MIMICS_NEARBY = BUILDER
            .comment("Regen per second when a calm, non-hostile mimic is nearby (company)")
            .defineInRange("regenMimicsNearby", 0.02, 0.0, 100.0);

        // The largest default regen by far; the config text says the regen multiplier scales it
        // too.
        REGEN_SLEEPING = BUILDER
            .comment("Regen per second while sleeping")
            .defineInRange("regenSleeping", 0.5, 0.0, 100.0);

        REGEN_CALMING_TOTEM = BUILDER
            .comment("Regen per second while holding a Calming Totem")
            .defineInRange("regenCalmingTotem", 0.02, 0.0, 100.0);

        REGEN_SPEED_MULTIPLIER = BUILDER
            .comment("Multiplies every regen above, sleeping included. 1.0 = the rates as written,",
                     "1.5 = sanity comes back half again as fast.")
            .defineInRange("regenSpeedMultiplier", 1.5, 0.0, 10.0);

        BUILDER.pop();

        BUILDER.push("Thresholds");

        // The 0 to 15 range matches the game's light levels, so every allowed threshold is a light
        // level that can actually occur.
        WELL_LIT_THRESHOLD = BUILDER
            .comment("Minimum block light level to be considered 'well lit'")
            .defineInRange("wellLitThreshold", 7, 0, 15);

        WELCOME_PENALTY_MIN = BUILDER
            .comment("Minimum sanity penalty on first join")
            .defineInRange("welcomePenaltyMin", 2, 0, 100);

        WELCOME_PENALTY_MAX = BUILDER
            .comment("Maximum sanity penalty on first join")
            .defineInRange("welcomePenaltyMax", 8, 0, 100);

        // Its lower bound of 1.0, unlike the 0 floor of the speed multipliers, means this setting
        // can only keep or raise drain, never lower it.
        DEEP_INSANITY_DRAIN_MULTIPLIER = BUILDER
            .comment("Drain multiplier when the player is in deep insanity")
            .defineInRange("deepInsanityDrainMultiplier", 1.5, 1.0, 10.0);

        BUILDER.pop();

        // Holds the event intervals and chances, effectSpacing, and paceRevision, so
        // paceRevision's full path begins with RandomEvents.
        BUILDER.push("RandomEvents");

        // Time between roll opportunities, per sanity tier.
        EVENT_INTERVAL_60 = BUILDER
            .comment("Tick interval for event rolls when sanity >= 60")
            .defineInRange("eventInterval60", 500, 1, 10000);

        // Intervals range from 1 to 10000 ticks, so a roll interval is always at least one tick.
        // The defaults shrink from 500 at the top tier to 75 at the bottom.
        EVENT_INTERVAL_40 = BUILDER
            .comment("Tick interval for event rolls when sanity >= 40")
            .defineInRange("eventInterval40", 300, 1, 10000);

        EVENT_INTERVAL_20 = BUILDER
            .comment("Tick interval for event rolls when sanity >= 20")
            .defineInRange("eventInterval20", 175, 1, 10000);

        EVENT_INTERVAL_10 = BUILDER
            .comment("Tick interval for event rolls when sanity >= 10")
            .defineInRange("eventInterval10", 125, 1, 10000);

        EVENT_INTERVAL_5 = BUILDER
            .comment("Tick interval for event rolls when sanity < 10")
            .defineInRange("eventInterval5", 75, 1, 10000);

        // Chances are probabilities clamped to 0 to 1, where 0 disables rolls for a tier and 1
        // fires on every roll.
        EVENT_CHANCE_60 = BUILDER
            .comment("Probability (0-1) an event fires on a roll when sanity >= 60")
            .defineInRange("eventChance60", 0.10, 0.0, 1.0);

        EVENT_CHANCE_40 = BUILDER
            .comment("Probability (0-1) an event fires on a roll when sanity >= 40")
            .defineInRange("eventChance40", 0.20, 0.0, 1.0);

        EVENT_CHANCE_20 = BUILDER
            .comment("Probability (0-1) an event fires on a roll when sanity >= 20")
            .defineInRange("eventChance20", 0.20, 0.0, 1.0);

        // 0.3333 is roughly one roll in three, shared by the two lowest tiers.
        EVENT_CHANCE_10 = BUILDER
            .comment("Probability (0-1) an event fires on a roll when sanity >= 10")
            .defineInRange("eventChance10", 0.3333, 0.0, 1.0);

        EVENT_CHANCE_5 = BUILDER
            .comment("Probability (0-1) an event fires on a roll when sanity < 10")
            .defineInRange("eventChance5", 0.3333, 0.0, 1.0);

        // Allowed from 0.25 to 10. At the 0.25 floor spaced() quarters tick counts but still
        // returns at least 1, and the default of 1.25 turns a 100-tick gap into 125.
        EFFECT_SPACING = BUILDER
            .comment("Stretches the time BETWEEN hallucinations: the rolls above, the repeating",
                     "low-sanity flashes and blackouts, the whispers and footsteps, the faces and",
                     "shadows, and the gaps between vein/tunnel/banding episodes. 1.0 = as tuned,",
                     "1.25 = a quarter more time between effects, 2.0 = twice as far apart.",
                     "How long each effect lasts is not changed.")
            .defineInRange("effectSpacing", 1.25, 0.25, 10.0);

        // Starts at 0 in a new file, so onLoad scans once, finds nothing to move because every old
        // default differs from the current one, and writes 1.
        PACE_REVISION = BUILDER
            .comment("Bookkeeping, leave it as it is. 0 = this file may still hold effect timings",
                     "from before the 0.9 tuning; the mod updates those once on load and writes 1.")
            .defineInRange("paceRevision", 0, 0, 100);

        BUILDER.pop();

        BUILDER.push("MildEffects");

        // Built with string concatenation into one comment line, unlike the multi-string comments
        // above.
        MILD_CAMERA_ROLL_TICKS = BUILDER
            .comment("Duration (ticks, 20 = 1 second) of the mild camera-roll wobble used by " +
                     "several mild events (double vision, screen shake, fake explosion/damage)")
            .defineInRange("mildCameraRollTicks", 15, 1, 2000);

        MILD_RED_FLASH_TICKS = BUILDER
            .comment("Duration (ticks) of the mild red-flash pulse (fake explosion/damage)")
            .defineInRange("mildRedFlashTicks", 7, 1, 2000);

        MILD_OVERLAY_TEXT_TICKS = BUILDER
            .comment("Duration (ticks) disturbing overlay text stays on screen (ghostly whisper, block hallucination)")
            .defineInRange("mildOverlayTextTicks", 35, 1, 2000);

        MILD_INVERT_TICKS = BUILDER
            .comment("Duration (ticks) of the mild color-invert flash (color shift, intense glitch)")
            .defineInRange("mildInvertTicks", 7, 1, 2000);

        // Bounded 0 to 1. At 0 the fill is invisible, and at 1 the view is fully blocked.
        MILD_BLACK_SCREEN_OPACITY = BUILDER
            .comment("Opacity (0.0-1.0) of the full-screen black-screen fill. Lowered from a "
                     + "hardcoded 1.0 (fully opaque) so it darkens the view heavily without "
                     + "completely blocking it")
            .defineInRange("mildBlackScreenOpacity", 0.55, 0.0, 1.0);

        // Ranges for the two threshold effects go up to 4000 ticks, twice the 2000 allowed for the
        // short mild pulses above.
        MILD_BLACKOUT_THRESHOLD_TICKS = BUILDER
            .comment("Duration (ticks) of the full blackout that can trigger on its own once sanity < 15")
            .defineInRange("mildBlackoutThresholdTicks", 20, 1, 4000);

        MILD_BW_THRESHOLD_TICKS = BUILDER
            .comment("Duration (ticks) of the black-&-white mode that can trigger on its own once sanity < 10")
            .defineInRange("mildBwThresholdTicks", 50, 1, 4000);

        MILD_STING_SOUND_COOLDOWN_TICKS = BUILDER
            .comment("Minimum gap (ticks) between any two short sanity 'sting' sounds " +
                     "(whisper/footsteps/scream/breathing/glitch/ambient/heartbeat), so a " +
                     "new one waits for the previous one to finish instead of playing on top of it")
            .defineInRange("mildStingSoundCooldownTicks", 40, 0, 2000);

        BUILDER.pop();

        BUILDER.push("SevereEffects");

        // define() with a plain boolean has no range; the default is true, like every severe
        // toggle here.
        SEVERE_SCREEN_FLIP_INSTANT_ENABLED = BUILDER
            .comment("Enable the instant screen-flip (upside down) effect")
            .define("screenFlipInstantEnabled", true);

        // The default of 20 ticks, one second, is also the low end of the range that
        // SCREEN_FLIP_INSTANT_MAX_TICKS closes at 120.
        SEVERE_SCREEN_FLIP_INSTANT_TICKS = BUILDER
            .comment("How long (ticks) the screen stays flipped")
            .defineInRange("screenFlipInstantTicks", 20, 1, 2000);

        SEVERE_SCREEN_FLIP_GRADUAL_ENABLED = BUILDER
            .comment("Enable the gradual screen-flip (slowly rotates upside down) effect")
            .define("screenFlipGradualEnabled", true);

        // The default of 40 ticks is also the low end of the range that
        // SCREEN_FLIP_GRADUAL_MAX_TICKS closes at 160.
        SEVERE_SCREEN_FLIP_GRADUAL_TICKS = BUILDER
            .comment("How long (ticks) the gradual flip takes + stays")
            .defineInRange("screenFlipGradualTicks", 40, 1, 2000);

        SEVERE_COLORBLIND_ENABLED = BUILDER
            .comment("Enable the temporary colorblindness-simulation effect")
            .define("colorblindEnabled", true);

        SEVERE_COLORBLIND_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) for the colorblind effect")
            .defineInRange("colorblindMinTicks", 100, 1, 4000);

        SEVERE_COLORBLIND_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) for the colorblind effect")
            .defineInRange("colorblindMaxTicks", 360, 1, 4000);

        SEVERE_SKULL_ENABLED = BUILDER
            .comment("Enable the skull-face jumpscare overlay")
            .define("skullEnabled", true);

        SEVERE_SKULL_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) the skull stays on screen")
            .defineInRange("skullMinTicks", 60, 1, 4000);

        SEVERE_SKULL_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) the skull stays on screen")
            .defineInRange("skullMaxTicks", 240, 1, 4000);

        SEVERE_MOUSE_INVERT_ENABLED = BUILDER
            .comment("Enable the inverted-mouse-look effect")
            .define("mouseInvertEnabled", true);

        SEVERE_MOUSE_INVERT_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) the mouse stays inverted")
            .defineInRange("mouseInvertMinTicks", 60, 1, 6000);

        SEVERE_MOUSE_INVERT_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) the mouse stays inverted")
            .defineInRange("mouseInvertMaxTicks", 300, 1, 6000);

        SEVERE_HUD_GLITCH_ENABLED = BUILDER
            .comment("Enable the HUD-pieces-missing effect (health/food/armor/xp/air bars)")
            .define("hudGlitchEnabled", true);

        SEVERE_HUD_GLITCH_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) the HUD piece(s) stay hidden")
            .defineInRange("hudGlitchMinTicks", 60, 1, 6000);

        SEVERE_HUD_GLITCH_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) the HUD piece(s) stay hidden")
            .defineInRange("hudGlitchMaxTicks", 600, 1, 6000);

        SEVERE_PARTIAL_BLACKOUT_ENABLED = BUILDER
            .comment("Enable the partial-screen-blackout effect")
            .define("partialBlackoutEnabled", true);

        SEVERE_PARTIAL_BLACKOUT_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) of the partial blackout")
            .defineInRange("partialBlackoutMinTicks", 20, 1, 4000);

        SEVERE_PARTIAL_BLACKOUT_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) of the partial blackout")
            .defineInRange("partialBlackoutMaxTicks", 80, 1, 4000);

        // Toggle only: no duration settings are declared for fake chat.
        SEVERE_FAKE_CHAT_ENABLED = BUILDER
            .comment("Enable fake chat lines (the player talking to themself, or a nearby " +
                     "mimic seeming to answer) injected straight into the LOCAL chat log. " +
                     "Purely client-side — never sent over the network, so it's never " +
                     "visible to anyone but the affected player.")
            .define("fakeChatEnabled", true);

        SEVERE_RUBBERBAND_ENABLED = BUILDER
            .comment("Enable camera rubberbanding: the VIEW freezes for a fraction of a second " +
                     "and then snaps to wherever you were actually already looking. Real " +
                     "rotation, movement and hit detection are never touched — it is a lie " +
                     "about the screen, not about where you are.")
            .define("rubberbandEnabled", true);

        SEVERE_RUBBERBAND_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) the view stays frozen")
            .defineInRange("rubberbandMinTicks", 2, 1, 200);

        SEVERE_RUBBERBAND_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) the view stays frozen")
            .defineInRange("rubberbandMaxTicks", 8, 1, 200);

        SEVERE_HOTBAR_ILLUSION_ENABLED = BUILDER
            .comment("Enable the hotbar hallucination: one slot briefly DRAWS as a different " +
                     "item (bone, rotten flesh, ...). Painted over the hotbar after it renders " +
                     "— the real inventory is never touched.")
            .define("hotbarIllusionEnabled", true);

        SEVERE_HOTBAR_ILLUSION_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) the wrong item is shown")
            .defineInRange("hotbarIllusionMinTicks", 10, 1, 600);

        SEVERE_HOTBAR_ILLUSION_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) the wrong item is shown")
            .defineInRange("hotbarIllusionMaxTicks", 80, 1, 600);

        // Like fake chat, the phantom swing has a toggle but no duration fields.
        SEVERE_FAKE_SWING_ENABLED = BUILDER
            .comment("Enable the phantom swing: your arm swings as if you had clicked. " +
                     "Cosmetic only — no attack and no block interaction is ever fired, and " +
                     "no packet is sent, so nothing in the world can be hit or broken by it.")
            .define("fakeSwingEnabled", true);

        // This toggle has no durations of its own. Its timings and pull strength are the whip-pan
        // and slow-creep settings in EffectDurations.
        SEVERE_FORCED_LOOK_ENABLED = BUILDER
            .comment("Enable forced look: something turns your head. Unlike rubberbanding this " +
                     "moves your REAL aim — either a fast whip-pan toward something behind you, " +
                     "or a slow multi-second pull. Control is handed back with no snap.")
            .define("forcedLookEnabled", true);

        SEVERE_SCREEN_FRAME_ENABLED = BUILDER
            .comment("Enable screen reframing: letterbox bars, pillarbox bars, a " +
                     "security-camera border with a blinking REC dot, or a polaroid-style " +
                     "white border — as if you were watching a recording of yourself.")
            .define("screenFrameEnabled", true);

        SEVERE_SCREEN_FRAME_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) of a screen-frame effect")
            .defineInRange("screenFrameMinTicks", 120, 1, 6000);

        SEVERE_SCREEN_FRAME_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) of a screen-frame effect")
            .defineInRange("screenFrameMaxTicks", 400, 1, 6000);

        SEVERE_F3_LIE_ENABLED = BUILDER
            .comment("Enable the F3 debug screen lying about your coordinates. The displayed " +
                     "position only: your real position is read, never written, so nothing " +
                     "about where you actually are changes. The lie is one consistent wrong " +
                     "place for the whole window, not a number jittering every frame.")
            .define("f3LieEnabled", true);

        SEVERE_F3_LIE_MIN_TICKS = BUILDER
            .comment("Minimum duration (ticks) the debug screen lies")
            .defineInRange("f3LieMinTicks", 200, 1, 12000);

        SEVERE_F3_LIE_MAX_TICKS = BUILDER
            .comment("Maximum duration (ticks) the debug screen lies")
            .defineInRange("f3LieMaxTicks", 1000, 1, 12000);

        // Toggle only here; the reroll timing for disguises lives in EffectDurations.
        SEVERE_ENTITY_ILLUSION_ENABLED = BUILDER
            .comment("Enable misperceived creatures: below 40 sanity, some nearby animals and " +
                     "monsters DRAW as something else (a pig as a zombie, a chicken as a " +
                     "creeper...). Rendering only — the real creature, its AI and what it can " +
                     "actually do to you are completely unchanged.")
            .define("entityIllusionEnabled", true);

        BUILDER.pop();

        // ── Concurrency limits and per-effect duration ranges ────────────
        BUILDER.push("EffectDurations");

        // Caps rise from 2 at high sanity to 5 below 10 by default; maxConcurrentFor reads them.
        MAX_CONCURRENT_60 = BUILDER
            .comment("How many effects may run at once when sanity >= 60")
            .defineInRange("maxConcurrent60", 2, 0, 64);

        MAX_CONCURRENT_40 = BUILDER
            .comment("How many effects may run at once when sanity >= 40")
            .defineInRange("maxConcurrent40", 3, 0, 64);

        MAX_CONCURRENT_20 = BUILDER
            .comment("How many effects may run at once when sanity >= 20")
            .defineInRange("maxConcurrent20", 3, 0, 64);

        MAX_CONCURRENT_10 = BUILDER
            .comment("How many effects may run at once when sanity >= 10")
            .defineInRange("maxConcurrent10", 4, 0, 64);

        MAX_CONCURRENT_5 = BUILDER
            .comment("How many effects may run at once when sanity < 10")
            .defineInRange("maxConcurrent5", 5, 0, 64);

        // Each of these lines defines a pair in one builder chain. Colour shift and intense glitch
        // default to a fixed 8 ticks.
        COLOUR_SHIFT_MIN_TICKS = BUILDER.comment("Colour shift (full-screen invert), minimum").defineInRange("colourShiftMinTicks", 8, 1, 4000);
        COLOUR_SHIFT_MAX_TICKS = BUILDER.comment("Colour shift, maximum").defineInRange("colourShiftMaxTicks", 8, 1, 4000);
        INTENSE_GLITCH_MIN_TICKS = BUILDER.comment("Intense glitch (pixels + invert), minimum").defineInRange("intenseGlitchMinTicks", 8, 1, 4000);
        INTENSE_GLITCH_MAX_TICKS = BUILDER.comment("Intense glitch, maximum").defineInRange("intenseGlitchMaxTicks", 8, 1, 4000);
        STATIC_NOISE_MIN_TICKS = BUILDER.comment("Static noise pixels, minimum").defineInRange("staticNoiseMinTicks", 8, 1, 4000);
        // Static noise and the single glitch pixel default to 8 to 30 ticks, under two seconds.
        STATIC_NOISE_MAX_TICKS = BUILDER.comment("Static noise pixels, maximum").defineInRange("staticNoiseMaxTicks", 30, 1, 4000);
        COORD_GLITCH_MIN_TICKS = BUILDER.comment("Single glitch pixel, minimum").defineInRange("coordGlitchMinTicks", 8, 1, 4000);
        COORD_GLITCH_MAX_TICKS = BUILDER.comment("Single glitch pixel, maximum").defineInRange("coordGlitchMaxTicks", 30, 1, 4000);
        BLACK_FLASH_MIN_TICKS = BUILDER.comment("Full-screen black flash, minimum").defineInRange("blackFlashMinTicks", 5, 1, 4000);
        // The black flash has the widest mild spread by default: 5 to 50 ticks, a quarter second
        // to two and a half seconds.
        BLACK_FLASH_MAX_TICKS = BUILDER.comment("Full-screen black flash, maximum").defineInRange("blackFlashMaxTicks", 50, 1, 4000);
        VISION_BLUR_MIN_TICKS = BUILDER.comment("Vision blur (FOV -10), minimum").defineInRange("visionBlurMinTicks", 10, 1, 4000);
        VISION_BLUR_MAX_TICKS = BUILDER.comment("Vision blur, maximum").defineInRange("visionBlurMaxTicks", 70, 1, 4000);
        SUDDEN_ZOOM_MIN_TICKS = BUILDER.comment("Sudden zoom (FOV -20), minimum").defineInRange("suddenZoomMinTicks", 10, 1, 4000);
        SUDDEN_ZOOM_MAX_TICKS = BUILDER.comment("Sudden zoom, maximum").defineInRange("suddenZoomMaxTicks", 70, 1, 4000);
        RAPID_FOV_MIN_TICKS = BUILDER.comment("Rapid FOV (FOV +15), minimum").defineInRange("rapidFovMinTicks", 10, 1, 4000);
        RAPID_FOV_MAX_TICKS = BUILDER.comment("Rapid FOV, maximum").defineInRange("rapidFovMaxTicks", 70, 1, 4000);
        // The two red-flash fakes are the shortest ranges at 5 to 12 ticks, under two thirds of a
        // second.
        FAKE_EXPLOSION_MIN_TICKS = BUILDER.comment("Fake explosion (red flash + 5 degree roll), minimum").defineInRange("fakeExplosionMinTicks", 5, 1, 4000);
        FAKE_EXPLOSION_MAX_TICKS = BUILDER.comment("Fake explosion, maximum").defineInRange("fakeExplosionMaxTicks", 12, 1, 4000);
        FAKE_DAMAGE_MIN_TICKS = BUILDER.comment("Fake damage (red flash + 4 degree roll), minimum").defineInRange("fakeDamageMinTicks", 5, 1, 4000);
        FAKE_DAMAGE_MAX_TICKS = BUILDER.comment("Fake damage, maximum").defineInRange("fakeDamageMaxTicks", 12, 1, 4000);

        // Only the maxima are defined here; the minimums are the single tick settings in
        // SevereEffects.
        SCREEN_FLIP_INSTANT_MAX_TICKS = BUILDER.comment("Instant screen flip, maximum (the existing screenFlipInstantTicks is the minimum)").defineInRange("screenFlipInstantMaxTicks", 120, 1, 4000);
        SCREEN_FLIP_GRADUAL_MAX_TICKS = BUILDER.comment("Gradual screen flip, maximum (the existing screenFlipGradualTicks is the minimum)").defineInRange("screenFlipGradualMaxTicks", 160, 1, 4000);
        // Capped at 400 ticks, much lower than the 2000 allowed for slow creep.
        WHIP_PAN_MIN_TICKS = BUILDER.comment("Whip-pan forced look, minimum").defineInRange("whipPanMinTicks", 10, 1, 400);
        WHIP_PAN_MAX_TICKS = BUILDER.comment("Whip-pan forced look, maximum").defineInRange("whipPanMaxTicks", 10, 1, 400);
        SLOW_CREEP_MIN_TICKS = BUILDER.comment("Slow-creep forced look, minimum").defineInRange("slowCreepMinTicks", 20, 1, 2000);
        SLOW_CREEP_MAX_TICKS = BUILDER.comment("Slow-creep forced look, maximum").defineInRange("slowCreepMaxTicks", 100, 1, 2000);
        SLOW_CREEP_STRENGTH = BUILDER
            .comment("How much of the remaining angle the slow creep closes per tick.",
                     "0.01 is a gentle drag you can fight; 0.05 was the old value and pulled hard.")
            .defineInRange("slowCreepStrength", 0.01, 0.0005, 1.0);
        // By its description, a key is held on the player's behalf for 8 to 120 ticks, up to six
        // seconds.
        FORCED_MOVEMENT_MIN_TICKS = BUILDER.comment("Forced movement (a key held for you), minimum").defineInRange("forcedMovementMinTicks", 8, 1, 2000);
        FORCED_MOVEMENT_MAX_TICKS = BUILDER.comment("Forced movement, maximum").defineInRange("forcedMovementMaxTicks", 120, 1, 2000);
        // The low end of each of these ranges is the matching MildEffects threshold duration.
        LOW_SANITY_BLACKOUT_MAX_TICKS = BUILDER.comment("Below-15 blackout, maximum (mildBlackoutThresholdTicks is the minimum)").defineInRange("lowSanityBlackoutMaxTicks", 40, 1, 4000);
        LOW_SANITY_BW_MAX_TICKS = BUILDER.comment("Below-10 black and white wash, maximum (mildBwThresholdTicks is the minimum)").defineInRange("lowSanityBwMaxTicks", 150, 1, 4000);

        // The default of 100 ticks gives five seconds as the shortest time a creature keeps one
        // disguise.
        ENTITY_ILLUSION_REROLL_MIN_TICKS = BUILDER
            .comment("How long a creature keeps one disguise before a new one is rolled, minimum.",
                     "100 ticks = 5 seconds.")
            .defineInRange("entityIllusionRerollMinTicks", 100, 20, 24000);

        // With both ends at defaults, a disguise lasts between 100 and 600 ticks before a new one
        // is rolled.
        ENTITY_ILLUSION_REROLL_MAX_TICKS = BUILDER
            .comment("How long a creature keeps one disguise, maximum. 600 ticks = 30 seconds.")
            .defineInRange("entityIllusionRerollMaxTicks", 600, 20, 24000);

        BUILDER.pop();

        // The only section name here with a space in it; the TOML format requires such a table
        // name to be quoted in the file.
        BUILDER.push("Deep insanity");
        DEEP_INSANITY_NUDGE_ENABLED = BUILDER
            .comment("Enable a brief 'something moved me' force-movement effect at very low sanity "
                   + "— held client-side, as if the player pressed WASD or crouch/shift themselves, "
                   + "rather than a teleport.")
            .define("deepInsanityNudgeEnabled", true);
        BUILDER.pop();

        BUILDER.push("Mimic");
        // defineList checks each element with the predicate, which accepts only Strings that are
        // not blank. The default list holds a single entry.
        MIMIC_SKIN_POOL = BUILDER
            .comment("List of Minecraft usernames whose skins the Mimic can use.\nThe victim player's own skin is always included automatically.")
            .defineList(
                "skinPool",
                Arrays.asList("SampleSkinUser"),
                obj -> obj instanceof String s && !s.isBlank()
            );
        BUILDER.pop();

        BUILDER.push("Debug");

        // Defaults to false, so the debug command and item stay off until the file is edited.
        ENABLE_DEBUG = BUILDER
            .comment("DEBUG MODE: enables the /iwo debug command and the inspection item.\nTesting only. OFF by default.")
            .define("enableDebug", false);

        BUILDER.pop();

        // Built last, after every define; each static final field has been assigned exactly once
        // by this point, so SPEC covers every handle above.
        SPEC = BUILDER.build();
    }
}

/*
 * Defines every hallucination as an Effect tagged with one Category, and builds a Forge config
 * spec with one boolean per category and one per effect, all defaulting to true. The static
 * initialiser fills two enum maps in enum order, so the spec holds a categories section followed
 * by one section per category key containing that family's effects. on() combines both switches
 * for a check, categoryOn() reads just the family, and set() and setCategory() write back to the
 * same values. The readers fall back to true if the config cannot be read yet.
 */
package com.lannoto.insanitywithothers.core;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Which hallucinations can fire at all.
 *
 * <p>Each effect has its own switch and belongs to a category with its own
 * switch; an effect fires only when both are on. Everything defaults to on.
 */
public final class EffectToggles {

    /**
     * Each constant's key names both its switch in the categories section and the section that
     * holds its effects' switches, and comment becomes the text written above that switch.
     */
    public enum Category {
        CAMERA("camera", "Anything that moves or tilts your view: rolls, zooms, flips, snaps and pulls."),
        CONTROLS("controls", "Anything that moves your character or your input: forced movement, inverted mouse, phantom swings."),
        SCREEN("screen", "Anything that covers, tints or distorts the picture: flashes, blackouts, static, veins, tunnel vision."),
        HUD("hud", "Anything that lies about your interface: missing bars, wrong hotbar items, a lying F3 screen, shaking."),
        CHAT("chat", "Anything that writes into your chat log: invented messages, fake join and leave lines."),
        APPARITIONS("apparitions", "Things that seem to be there: faces, shadows, figures, on-screen text, and creatures wearing the wrong shape."),
        SOUND("sound", "Noises with no source.");

        public final String key;
        public final String comment;

        Category(String key, String comment) {
            this.key = key;
            this.comment = comment;
        }
    }

    /**
     * Each constant belongs to exactly one category, which decides the section its switch is
     * written under; for example VIGNETTE lands at screen.vignette and is also gated by
     * categories.screen.
     */
    public enum Effect {
        // Camera — moves or tilts the view.
        DOUBLE_VISION("doubleVision", Category.CAMERA, "Tilts the view 2 degrees. Despite the name nothing is doubled."),
        SCREEN_SHAKE("screenShake", Category.CAMERA, "Tilts the view to a random angle between -3 and +3 degrees."),
        SUDDEN_ZOOM("suddenZoom", Category.CAMERA, "Snaps the field of view in by 20."),
        RAPID_FOV("rapidFov", Category.CAMERA, "Snaps the field of view out by 15."),
        VISION_BLUR("visionBlur", Category.CAMERA, "Pulls the field of view in by 10."),
        FAKE_EXPLOSION("fakeExplosion", Category.CAMERA, "Red flash and a 5 degree tilt, as if something went off beside you."),
        FAKE_DAMAGE("fakeDamage", Category.CAMERA, "Red flash and a 4 degree tilt, as if you had been hit."),
        SCREEN_FLIP_INSTANT("screenFlipInstant", Category.CAMERA, "The world is upside down, at once."),
        SCREEN_FLIP_GRADUAL("screenFlipGradual", Category.CAMERA, "The world rolls slowly to upside down."),
        RUBBERBAND("rubberband", Category.CAMERA, "The view freezes, then snaps to where you were really aiming."),
        WHIP_PAN_LOOK("whipPanLook", Category.CAMERA, "Something turns your head hard, toward whatever is behind you."),
        SLOW_CREEP_LOOK("slowCreepLook", Category.CAMERA, "Something pulls your head round slowly, over about three seconds."),
        LOW_SANITY_ROLL("lowSanityRoll", Category.CAMERA, "The repeating 5 degree tilt that comes with the red flash below 5 sanity."),

        // Controls — held input and borrowed limbs.
        MOUSE_INVERT("mouseInvert", Category.CONTROLS, "Flips your vertical look for a few seconds."),
        FAKE_SWING("fakeSwing", Category.CONTROLS, "Your arm swings on its own. Cannot hit or break anything."),
        FORCED_MOVEMENT("forcedMovement", Category.CONTROLS, "Holds a movement key down as if you had pressed it."),

        // Screen — covers or distorts the whole view.
        COLOUR_SHIFT("colourShift", Category.SCREEN, "Full-screen colour inversion, briefly."),
        INTENSE_GLITCH("intenseGlitch", Category.SCREEN, "Static pixels together with a colour inversion."),
        STATIC_NOISE("staticNoise", Category.SCREEN, "Three to five red pixels somewhere on screen."),
        COORD_GLITCH("coordGlitch", Category.SCREEN, "A single red pixel somewhere on screen."),
        PARTIAL_BLACKOUT("partialBlackout", Category.SCREEN, "A black rectangle over part of the view."),
        BLACK_FLASH("blackFlash", Category.SCREEN, "The whole screen darkens for a moment."),
        COLORBLIND("colorblind", Category.SCREEN, "Simulates one of three kinds of colourblindness."),
        SCREEN_FRAME("screenFrame", Category.SCREEN, "Letterbox bars, a security-camera border or a polaroid frame."),
        VIGNETTE("vignette", Category.SCREEN, "The dark pulsing edge that grows as sanity falls."),
        WAVY_DISTORTION("wavyDistortion", Category.SCREEN, "Slow horizontal bands that ripple across the view."),
        VHS_GLITCH("vhsGlitch", Category.SCREEN, "Magenta and cyan banding with an occasional white flicker."),
        DARK_VEINS("darkVeins", Category.SCREEN, "Dark growths creeping in from the corners."),
        TUNNEL_VISION("tunnelVision", Category.SCREEN, "The view closes to a circle."),
        LOW_SANITY_BLACKOUT("lowSanityBlackout", Category.SCREEN, "The repeating blackout below 15 sanity."),
        LOW_SANITY_BW("lowSanityBlackAndWhite", Category.SCREEN, "The repeating grey wash below 10 sanity."),
        LOW_SANITY_INVERT("lowSanityInvert", Category.SCREEN, "The repeating colour inversion below 10 sanity."),
        LOW_SANITY_RED_FLASH("lowSanityRedFlash", Category.SCREEN, "The repeating red flash below 5 sanity."),

        // Hud — your interface, lying to you.
        HUD_GLITCH("hudGlitch", Category.HUD, "Hides some of your HUD bars."),
        HOTBAR_ILLUSION("hotbarIllusion", Category.HUD, "One hotbar slot draws as an item you are not carrying."),
        F3_LIE("f3Lie", Category.HUD, "The debug screen reports a position you are not standing in."),
        HUD_SHAKE("hudShake", Category.HUD, "Your HUD bars jitter, harder the lower your sanity."),
        GUI_SHAKE("guiShake", Category.HUD, "Chest and inventory screens shake and tilt."),
        BUTTON_GLITCH("buttonGlitch", Category.HUD, "Below 40 sanity a button now and then jitters, turns red and shows the wrong words."),
        PANEL_CRACKS("panelCracks", Category.HUD, "The mod's screen panels crack further below 60, 40 and 20 sanity."),

        // Chat — writes into the player's own log.
        FAKE_CHAT("fakeChat", Category.CHAT, "A line that seems to come from you, a mimic, or a player nearby."),
        FAKE_JOIN_LEAVE("fakeJoinLeave", Category.CHAT, "A yellow line saying somebody joined or left."),

        // Apparitions — things that are not there.
        SKULL("skull", Category.APPARITIONS, "A skull fades in over the middle of the screen."),
        GHOSTLY_WHISPER("ghostlyWhisper", Category.APPARITIONS, "Your own name, or a phrase using it, written on screen."),
        BLOCK_HALLUCINATION("blockHallucination", Category.APPARITIONS, "A line of dread text on screen."),
        DISTURBING_TEXT("disturbingText", Category.APPARITIONS, "Short words that surface and fade as sanity falls."),
        GHOST_FACES("ghostFaces", Category.APPARITIONS, "A face at the edge of vision."),
        CROSSING_SHADOWS("crossingShadows", Category.APPARITIONS, "A shadow crosses the screen."),
        LURKING_MIMIC("lurkingMimic", Category.APPARITIONS, "A figure at one edge, whispering. Below 20 sanity only."),
        ENTITY_ILLUSION("entityIllusion", Category.APPARITIONS, "Creatures draw as something they are not. Only the drawing changes."),

        // Audio — sound with no source.
        HEAVY_BREATHING("heavyBreathing", Category.SOUND, "Breathing from somewhere behind you."),
        HEARTBEAT("heartbeat", Category.SOUND, "A heartbeat from somewhere behind you.");

        /**
         * key is the config key inside the category's section, and comment is passed to the
         * builder as the text for that key.
         */
        public final String key;
        public final Category category;
        public final String comment;

        Effect(String key, Category category, String comment) {
            this.key = key;
            this.category = category;
            this.comment = comment;
        }
    }

    public static final ForgeConfigSpec SPEC;

    /**
     * Both maps are filled once during static initialisation and are not changed afterwards; the
     * accessors only look values up and set the values they hold.
     */
    private static final Map<Category, ForgeConfigSpec.BooleanValue> CATEGORY_ON = new EnumMap<>(Category.class);
    private static final Map<Effect, ForgeConfigSpec.BooleanValue> EFFECT_ON = new EnumMap<>(Effect.class);

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The comment is given before push, so it documents the categories section itself rather
        // than its first key.
        b.comment("Turn a whole family off in one line. An effect needs BOTH its category and its",
                  "own switch below to be on. Everything defaults to on.")
                .push("categories");
        // One switch per category, defined in enum order, so the section lists camera, controls,
        // screen, hud, chat, apparitions and sound in that order.
        for (Category category : Category.values()) {
            CATEGORY_ON.put(category, b.comment(category.comment).define(category.key, true));
        }
        b.pop();

        // A second pass opens a section per family and scans all effects for its members; the
        // nested loop runs categories times effects checks, but only once. Within each section the
        // effects keep their declaration order in Effect.
        for (Category category : Category.values()) {
            b.comment("Individual switches for the '" + category.key + "' family.").push(category.key);
            // Every effect's category is one of the constants iterated here, so each effect is
            // defined exactly once and EFFECT_ON ends up with an entry for all of them.
            for (Effect effect : Effect.values()) {
                if (effect.category == category) {
                    EFFECT_ON.put(effect, b.comment(effect.comment).define(effect.key, true));
                }
            }
            b.pop();
        }

        SPEC = b.build();
    }

    private EffectToggles() {}

    /** True when both the effect's category and its own switch are on. */
    public static boolean on(Effect effect) {
        // Both switches are looked up before the check; if either get() throws, the catch answers
        // true for the whole check, not just the failing half.
        try {
            ForgeConfigSpec.BooleanValue category = CATEGORY_ON.get(effect.category);
            ForgeConfigSpec.BooleanValue own = EFFECT_ON.get(effect);
            // Worked case: SCREEN_FLIP_GRADUAL with categories.camera false and screenFlipGradual
            // true gives false && true, so false; both must be true for a true result. A missing
            // map entry counts as on rather than off.
            return (category == null || category.get()) && (own == null || own.get());
        } catch (Exception notYetLoaded) {
            // The config may not be loaded yet; default to on.
            return true;
        }
    }

    /**
     * Reads only the family switch and ignores the effects' own switches, so it can return true
     * while every effect in the family is off; before the config loads it also answers true.
     */
    public static boolean categoryOn(Category category) {
        try {
            ForgeConfigSpec.BooleanValue value = CATEGORY_ON.get(category);
            return value == null || value.get();
        } catch (Exception notYetLoaded) {
            return true;
        }
    }

    /**
     * Changes only the effect's own switch; if its category is off, on() stays false whatever is
     * set here. A missing map entry makes the call do nothing.
     */
    public static void set(Effect effect, boolean on) {
        ForgeConfigSpec.BooleanValue value = EFFECT_ON.get(effect);
        if (value != null) value.set(on);
    }

    /**
     * Flipping a category changes on() for every effect in it without touching their own switches,
     * so turning the family back on restores each effect's earlier state.
     */
    public static void setCategory(Category category, boolean on) {
        ForgeConfigSpec.BooleanValue value = CATEGORY_ON.get(category);
        if (value != null) value.set(on);
    }
}

/*
 * Builds a Forge config spec holding one boolean, reducedFlashing, in an accessibility section,
 * and exposes a reader that answers true whenever the value cannot be read yet. The spec is built
 * once in the static initialiser, and callers go through reducedFlashing() rather than the raw
 * value.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Persisted accessibility options (plain booleans).
 */
public final class AccessibilityConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue REDUCED_FLASHING;

    static {
        // The push and pop around the define nest the setting, so its stored key is
        // accessibility.reducedFlashing.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("accessibility");
        REDUCED_FLASHING = b.comment(
                "REDUCED FLASHING AND MOTION.",
                "Turn this on if flashing images, strobing or a camera that moves on its own",
                "cause you problems - photosensitive epilepsy, migraine or motion sickness.",
                "",
                "It removes: the red damage flash, the full-screen black flash, the inverted-",
                "colour overlay, the VHS glitch (fast magenta/cyan banding and white flicker),",
                "the screen flip, camera roll and FOV lurches, camera rubberbanding, the fast",
                "whip-pan forced look, and the HUD and inventory-screen shake.",
                "",
                "It keeps everything that is slow: the vignette, tunnel vision, dark veins,",
                "whispers and text, ghost faces, the lurking mimic, misperceived creatures,",
                "the hotbar hallucination, fake chat, the lying F3 screen, letterbox framing",
                "and the slow forced look.",
                "",
                "This is not a difficulty setting and it locks nothing away.",
                "You can also toggle it in game with /iwosafe.")
                .define("reducedFlashing", false);
        b.pop();
        SPEC = b.build();
    }

    private AccessibilityConfig() {}

    /** True until the config has loaded — a setting that should hide a thing defaults to <em>hiding</em>. */
    public static boolean reducedFlashing() {
        // If get() throws, as it does before the config file has loaded, the catch answers true,
        // so anything checked that early treats the option as on.
        try {
            return REDUCED_FLASHING.get();
        } catch (Exception neverLoaded) {
            return true;
        }
    }
}

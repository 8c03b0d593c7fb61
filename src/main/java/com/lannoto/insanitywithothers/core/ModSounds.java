/*
 * Registers the mod's sound events with Forge under the "insanitywithothers" namespace and groups
 * the tiered ones into arrays. Each constant calls reg, which queues a supplier on the shared
 * SOUNDS register, and Forge runs those suppliers later, when that register is processed on the
 * mod event bus. The five arrays hold the medium (7), low (10), almost-crazy (16) and crazy (13)
 * tiers, and the deep-broken array repeats the crazy entries in the same order. The base sounds
 * from whispers through silence are in no array, so code that wants one must name its constant.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every member is static, and Java initialises the fields once, top to bottom, the first time any
 * of them is touched.
 */
public class ModSounds {
    /**
     * This must stay above every reg call because static fields initialise in textual order. If it
     * moved below the constants, reg would run while SOUNDS is still null and class loading would
     * fail with a NullPointerException. The entries only become real after Forge processes this
     * register, so calling get() on any constant before that fails.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "insanitywithothers");

    /* ===== BASE SOUNDS ===== */
    public static final RegistryObject<SoundEvent> WHISPER_1 = reg("whisper_1");
    /**
     * The string passed to reg is the registry path, so "whisper_2" becomes
     * insanitywithothers:whisper_2. The Java field name plays no part in the key.
     */
    public static final RegistryObject<SoundEvent> WHISPER_2 = reg("whisper_2");
    public static final RegistryObject<SoundEvent> WHISPER_3 = reg("whisper_3");
    public static final RegistryObject<SoundEvent> WHISPER_4 = reg("whisper_4");
    public static final RegistryObject<SoundEvent> WHISPER_5 = reg("whisper_5");
    public static final RegistryObject<SoundEvent> WHISPER_6 = reg("whisper_6");
    public static final RegistryObject<SoundEvent> WHISPER_7 = reg("whisper_7");
    public static final RegistryObject<SoundEvent> WHISPER_8 = reg("whisper_8");
    public static final RegistryObject<SoundEvent> WHISPER_9 = reg("whisper_9");
    public static final RegistryObject<SoundEvent> WHISPER_10 = reg("whisper_10");

    /**
     * DeferredRegister throws if two calls use the same string, so any new entry needs a name not
     * already used in this class.
     */
    public static final RegistryObject<SoundEvent> SCREAM_1 = reg("scream_1");
    public static final RegistryObject<SoundEvent> SCREAM_2 = reg("scream_2");
    public static final RegistryObject<SoundEvent> SCREAM_3 = reg("scream_3");
    public static final RegistryObject<SoundEvent> SCREAM_4 = reg("scream_4");
    public static final RegistryObject<SoundEvent> SCREAM_5 = reg("scream_5");

    public static final RegistryObject<SoundEvent> GLITCH_1 = reg("glitch_1");
    public static final RegistryObject<SoundEvent> GLITCH_2 = reg("glitch_2");
    public static final RegistryObject<SoundEvent> GLITCH_3 = reg("glitch_3");
    public static final RegistryObject<SoundEvent> GLITCH_4 = reg("glitch_4");
    public static final RegistryObject<SoundEvent> GLITCH_5 = reg("glitch_5");

    public static final RegistryObject<SoundEvent> AMBIENT_1 = reg("ambient_1");
    public static final RegistryObject<SoundEvent> AMBIENT_2 = reg("ambient_2");
    public static final RegistryObject<SoundEvent> AMBIENT_3 = reg("ambient_3");
    public static final RegistryObject<SoundEvent> AMBIENT_4 = reg("ambient_4");
    public static final RegistryObject<SoundEvent> AMBIENT_5 = reg("ambient_5");

    /**
     * Like the whisper, scream, glitch and ambient groups, these numbered variants appear in none
     * of the tier arrays below, so picking from an array never yields them.
     */
    public static final RegistryObject<SoundEvent> BREATH_1 = reg("breath_1");
    public static final RegistryObject<SoundEvent> BREATH_2 = reg("breath_2");
    public static final RegistryObject<SoundEvent> BREATH_3 = reg("breath_3");
    public static final RegistryObject<SoundEvent> BREATH_4 = reg("breath_4");
    public static final RegistryObject<SoundEvent> BREATH_5 = reg("breath_5");

    /**
     * These three single keys have no numbered siblings and, like the groups above, belong to no
     * tier array.
     */
    public static final RegistryObject<SoundEvent> FOOTSTEPS = reg("footsteps");
    public static final RegistryObject<SoundEvent> FAKE_TNT = reg("fake_tnt");
    public static final RegistryObject<SoundEvent> SILENCE = reg("silence");

    /* ===== Medium Sanity ===== */
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__ALIENS = reg("medium_sanity__aliens");
    /**
     * These seven keys are the full contents of MEDIUM_SOUNDS, in this order. A key added here but
     * not to that array is left out of the medium tier.
     */
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__BIRD = reg("medium_sanity__bird");
    /**
     * The string is the registry key, so changing its spelling changes
     * insanitywithothers:medium_sanity__fllies_buzzing, and every other use of that key would have
     * to change with it.
     */
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__FLLIES_BUZZING = reg("medium_sanity__fllies_buzzing");
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__GRASS_RUSTLING = reg("medium_sanity__grass_rustling");
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__GRASS_RUSTLING2 = reg("medium_sanity__grass_rustling2");
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__MISS = reg("medium_sanity__miss");
    public static final RegistryObject<SoundEvent> MEDIUM_SANITY__WOW = reg("medium_sanity__wow");

    /* ===== Low Sanity ===== */
    public static final RegistryObject<SoundEvent> LOW_SANITY__CLOCK = reg("low_sanity__clock");
    /**
     * The ten low-tier keys match LOW_SOUNDS entry for entry and in the same order.
     */
    public static final RegistryObject<SoundEvent> LOW_SANITY__FAST_KNOCKING = reg("low_sanity__fast_knocking");
    public static final RegistryObject<SoundEvent> LOW_SANITY__GLASS_BREAKING = reg("low_sanity__glass_breaking");
    public static final RegistryObject<SoundEvent> LOW_SANITY__HOWLING = reg("low_sanity__howling");
    public static final RegistryObject<SoundEvent> LOW_SANITY__METAL = reg("low_sanity__metal");
    public static final RegistryObject<SoundEvent> LOW_SANITY__SCARY = reg("low_sanity__scary");
    public static final RegistryObject<SoundEvent> LOW_SANITY__SCARY_SOUND = reg("low_sanity__scary_sound");
    public static final RegistryObject<SoundEvent> LOW_SANITY__SCREAMING = reg("low_sanity__screaming");
    public static final RegistryObject<SoundEvent> LOW_SANITY__TERREMOTO = reg("low_sanity__terremoto");
    public static final RegistryObject<SoundEvent> LOW_SANITY__WOLF = reg("low_sanity__wolf");

    /* ===== Almost Crazy ===== */
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__BANGING_DOOR = reg("almost_crazy__banging_door");
    /**
     * All sixteen keys in this group are listed in ALMOST_CRAZY_SOUNDS, in declaration order.
     */
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__CANTICOS = reg("almost_crazy__canticos");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__DISTANT_FOOTSTEPS = reg("almost_crazy__distant_footsteps");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__DOOR_CREAKING = reg("almost_crazy__door_creaking");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__FLOORBOARD_HEAVY_CREAK = reg("almost_crazy__floorboard_heavy_creak");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__GIANT = reg("almost_crazy__giant");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__HEAVY_CREAKING = reg("almost_crazy__heavy_creaking");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__HEY = reg("almost_crazy__hey");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__PISADAS = reg("almost_crazy__pisadas");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__RUNNING = reg("almost_crazy__running");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__SCREAM = reg("almost_crazy__scream");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__SPIDER_WALKING = reg("almost_crazy__spider_walking");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__TERREMOTO2 = reg("almost_crazy__terremoto2");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__THUNDER = reg("almost_crazy__thunder");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__UNKNOWN_MONSTER = reg("almost_crazy__unknown_monster");
    public static final RegistryObject<SoundEvent> ALMOST_CRAZY__WHISPERS_HORROR = reg("almost_crazy__whispers_horror");

    /* ===== Crazy ===== */
    public static final RegistryObject<SoundEvent> CRAZY__BANG = reg("crazy__bang");
    /**
     * Each of these thirteen keys is listed in both CRAZY_SOUNDS and DEEP_BROKEN_SOUNDS. Those are
     * two separate arrays, so a key added here must go into both to reach both tiers.
     */
    public static final RegistryObject<SoundEvent> CRAZY__CAMERA = reg("crazy__camera");
    public static final RegistryObject<SoundEvent> CRAZY__CAMERA_PAPARAZZI = reg("crazy__camera_paparazzi");
    public static final RegistryObject<SoundEvent> CRAZY__ERROR = reg("crazy__error");
    public static final RegistryObject<SoundEvent> CRAZY__GHOSTLY_WAIL = reg("crazy__ghostly_wail");
    public static final RegistryObject<SoundEvent> CRAZY__GLITCH_EFFECT = reg("crazy__glitch_effect");
    public static final RegistryObject<SoundEvent> CRAZY__GLITCHY_FEMALE = reg("crazy__glitchy_female");
    public static final RegistryObject<SoundEvent> CRAZY__GLITCHY_ROBOTIC = reg("crazy__glitchy_robotic");
    public static final RegistryObject<SoundEvent> CRAZY__GLITCHY = reg("crazy__glitchy");
    public static final RegistryObject<SoundEvent> CRAZY__GUNSHOT = reg("crazy__gunshot");
    public static final RegistryObject<SoundEvent> CRAZY__MOTORCYCLE = reg("crazy__motorcycle");
    public static final RegistryObject<SoundEvent> CRAZY__MUSIC_BOX = reg("crazy__music_box");
    /**
     * The arrays below refer to these constants by simple name, so they must stay after every
     * constant they list. An array moved above one of its constants is rejected by the compiler as
     * an illegal forward reference. Each crazy-tier array has 13 entries, so valid indexes are 0
     * to 12, and index 12 is CRAZY__SCI_FI_ERROR in both.
     */
    public static final RegistryObject<SoundEvent> CRAZY__SCI_FI_ERROR = reg("crazy__sci_fi_error");

    /* ===== SOUND ARRAYS BY CATEGORY ===== */
    
    // Medium Sanity
    public static final RegistryObject<SoundEvent>[] MEDIUM_SOUNDS = new RegistryObject[]{
        MEDIUM_SANITY__ALIENS, MEDIUM_SANITY__BIRD, MEDIUM_SANITY__FLLIES_BUZZING,
        MEDIUM_SANITY__GRASS_RUSTLING, MEDIUM_SANITY__GRASS_RUSTLING2,
        MEDIUM_SANITY__MISS, MEDIUM_SANITY__WOW
    };
    
    // Low Sanity
    public static final RegistryObject<SoundEvent>[] LOW_SOUNDS = new RegistryObject[]{
        LOW_SANITY__CLOCK, LOW_SANITY__FAST_KNOCKING, LOW_SANITY__GLASS_BREAKING,
        LOW_SANITY__HOWLING, LOW_SANITY__METAL, LOW_SANITY__SCARY,
        LOW_SANITY__SCARY_SOUND, LOW_SANITY__SCREAMING, LOW_SANITY__TERREMOTO,
        LOW_SANITY__WOLF
    };
    
    // Almost Crazy
    public static final RegistryObject<SoundEvent>[] ALMOST_CRAZY_SOUNDS = new RegistryObject[]{
        ALMOST_CRAZY__BANGING_DOOR, ALMOST_CRAZY__CANTICOS, ALMOST_CRAZY__DISTANT_FOOTSTEPS,
        ALMOST_CRAZY__DOOR_CREAKING, ALMOST_CRAZY__FLOORBOARD_HEAVY_CREAK, ALMOST_CRAZY__GIANT,
        ALMOST_CRAZY__HEAVY_CREAKING, ALMOST_CRAZY__HEY, ALMOST_CRAZY__PISADAS,
        ALMOST_CRAZY__RUNNING, ALMOST_CRAZY__SCREAM, ALMOST_CRAZY__SPIDER_WALKING,
        ALMOST_CRAZY__TERREMOTO2, ALMOST_CRAZY__THUNDER, ALMOST_CRAZY__UNKNOWN_MONSTER,
        ALMOST_CRAZY__WHISPERS_HORROR
    };
    
    // Crazy
    public static final RegistryObject<SoundEvent>[] CRAZY_SOUNDS = new RegistryObject[]{
        CRAZY__BANG, CRAZY__CAMERA, CRAZY__CAMERA_PAPARAZZI,
        CRAZY__ERROR, CRAZY__GHOSTLY_WAIL, CRAZY__GLITCH_EFFECT,
        CRAZY__GLITCHY_FEMALE, CRAZY__GLITCHY_ROBOTIC, CRAZY__GLITCHY,
        CRAZY__GUNSHOT, CRAZY__MOTORCYCLE, CRAZY__MUSIC_BOX, CRAZY__SCI_FI_ERROR
    };
    
    // Deep Broken - same sounds as Crazy
    public static final RegistryObject<SoundEvent>[] DEEP_BROKEN_SOUNDS = new RegistryObject[]{
        CRAZY__BANG, CRAZY__CAMERA, CRAZY__CAMERA_PAPARAZZI,
        CRAZY__ERROR, CRAZY__GHOSTLY_WAIL, CRAZY__GLITCH_EFFECT,
        CRAZY__GLITCHY_FEMALE, CRAZY__GLITCHY_ROBOTIC, CRAZY__GLITCHY,
        CRAZY__GUNSHOT, CRAZY__MOTORCYCLE, CRAZY__MUSIC_BOX, CRAZY__SCI_FI_ERROR
    };

    /**
     * Returns the RegistryObject handle at once but defers building the SoundEvent. The lambda
     * runs only when Forge processes SOUNDS, and it captures name, so each supplier builds its own
     * key rather than sharing one.
     */
    private static RegistryObject<SoundEvent> reg(String name) {
        // The same name serves as the registry path and as the sound event's ResourceLocation,
        // both in the "insanitywithothers" namespace that SOUNDS was created with. Names must keep
        // to lowercase letters, digits, underscores and the other characters ResourceLocation
        // accepts, or it rejects them with an exception.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("insanitywithothers", name)));
    }
}

/*
 * Plays random ambient scare sounds near a server player whose sanity is below 80. It keeps a
 * per-player game-time gate, so a new sound waits until the previous one's recorded length has
 * passed. Each tick call checks the gate, then rolls a band-dependent chance scaled by
 * SanityConfig.effectSpacing. If the roll passes, pickSound chooses a sound, which plays from the
 * position DirectionalSound gives, and the gate is set from the duration table. The chance bands
 * in tick and the level index in pickSound share the thresholds 60, 40, 20 and 5.
 */
package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.core.ModSounds;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * Chooses random sanity-band sounds (weighted) and tracks per-player busy time.
 */
public final class SanitySoundManager {

    private SanitySoundManager() {}

    /**
     * One generator is shared by the chance roll, the pitch jitter and both draws in pickSound.
     */
    private static final Random RNG = new Random();

    /**
     * In pickSound the player's own band goes into the pool five times, and each milder band goes
     * in once.
     */
    private static final int OWN_LEVEL_WEIGHT = 5;
    private static final int HIGHER_LEVEL_WEIGHT = 1;

    /**
     * Busy time for any sound whose id has no entry in SOUND_DURATION_TICKS.
     */
    private static final int DEFAULT_DURATION_TICKS = 80;

    /**
     * Length of each sound in ticks, keyed by registry id so a played SoundEvent can be looked up
     * by its id; the static block fills it once.
     */
    private static final Map<ResourceLocation, Integer> SOUND_DURATION_TICKS = new ConcurrentHashMap<>();

    private static void putDuration(RegistryObject<SoundEvent> reg, int ticks) {
        SOUND_DURATION_TICKS.put(reg.getId(), ticks);
    }

    static {
        // MEDIUM
        putDuration(ModSounds.MEDIUM_SANITY__ALIENS, 44);
        putDuration(ModSounds.MEDIUM_SANITY__BIRD, 39);
        putDuration(ModSounds.MEDIUM_SANITY__FLLIES_BUZZING, 153);
        putDuration(ModSounds.MEDIUM_SANITY__GRASS_RUSTLING, 37);
        putDuration(ModSounds.MEDIUM_SANITY__GRASS_RUSTLING2, 38);
        putDuration(ModSounds.MEDIUM_SANITY__MISS, 46);
        putDuration(ModSounds.MEDIUM_SANITY__WOW, 31);
        // LOW
        putDuration(ModSounds.LOW_SANITY__CLOCK, 155);
        putDuration(ModSounds.LOW_SANITY__FAST_KNOCKING, 29);
        putDuration(ModSounds.LOW_SANITY__GLASS_BREAKING, 24);
        putDuration(ModSounds.LOW_SANITY__HOWLING, 66);
        putDuration(ModSounds.LOW_SANITY__METAL, 62);
        putDuration(ModSounds.LOW_SANITY__SCARY, 93);
        putDuration(ModSounds.LOW_SANITY__SCARY_SOUND, 66);
        putDuration(ModSounds.LOW_SANITY__SCREAMING, 78);
        putDuration(ModSounds.LOW_SANITY__TERREMOTO, 214);
        putDuration(ModSounds.LOW_SANITY__WOLF, 73);
        // ALMOST_CRAZY
        putDuration(ModSounds.ALMOST_CRAZY__BANGING_DOOR, 100);
        putDuration(ModSounds.ALMOST_CRAZY__CANTICOS, 520);
        putDuration(ModSounds.ALMOST_CRAZY__DISTANT_FOOTSTEPS, 149);
        putDuration(ModSounds.ALMOST_CRAZY__DOOR_CREAKING, 53);
        putDuration(ModSounds.ALMOST_CRAZY__FLOORBOARD_HEAVY_CREAK, 58);
        putDuration(ModSounds.ALMOST_CRAZY__GIANT, 169);
        putDuration(ModSounds.ALMOST_CRAZY__HEAVY_CREAKING, 31);
        putDuration(ModSounds.ALMOST_CRAZY__HEY, 11);
        putDuration(ModSounds.ALMOST_CRAZY__PISADAS, 108);
        putDuration(ModSounds.ALMOST_CRAZY__RUNNING, 100);
        putDuration(ModSounds.ALMOST_CRAZY__SCREAM, 71);
        putDuration(ModSounds.ALMOST_CRAZY__SPIDER_WALKING, 87);
        putDuration(ModSounds.ALMOST_CRAZY__TERREMOTO2, 154);
        putDuration(ModSounds.ALMOST_CRAZY__THUNDER, 106);
        putDuration(ModSounds.ALMOST_CRAZY__UNKNOWN_MONSTER, 114);
        putDuration(ModSounds.ALMOST_CRAZY__WHISPERS_HORROR, 268);
        // CRAZY
        putDuration(ModSounds.CRAZY__BANG, 39);
        putDuration(ModSounds.CRAZY__CAMERA, 8);
        putDuration(ModSounds.CRAZY__CAMERA_PAPARAZZI, 81);
        putDuration(ModSounds.CRAZY__ERROR, 9);
        putDuration(ModSounds.CRAZY__GHOSTLY_WAIL, 72);
        putDuration(ModSounds.CRAZY__GLITCH_EFFECT, 14);
        putDuration(ModSounds.CRAZY__GLITCHY_FEMALE, 98);
        putDuration(ModSounds.CRAZY__GLITCHY_ROBOTIC, 55);
        putDuration(ModSounds.CRAZY__GLITCHY, 51);
        putDuration(ModSounds.CRAZY__GUNSHOT, 15);
        putDuration(ModSounds.CRAZY__MOTORCYCLE, 73);
        // At 20 ticks per second, this entry blocks new sounds for this player for about 45
        // seconds.
        putDuration(ModSounds.CRAZY__MUSIC_BOX, 911);
        putDuration(ModSounds.CRAZY__SCI_FI_ERROR, 114);
    }

    /** Time gate: don't fire again for this many ticks after the last sound to this player. */
    private static final Map<UUID, Long> busyUntilTick = new ConcurrentHashMap<>();

    /**
     * Without an entry, the next tick for this player skips the gate entirely.
     */
    public static void clearPlayer(UUID playerId) {
        busyUntilTick.remove(playerId);
    }

    public static void tick(ServerPlayer player, float sanity) {
        // At 80 or above nothing plays, and the gate is neither read nor updated.
        if (sanity >= 80.0f) return;

        ServerLevel level = player.m_284548_();
        long gameTime = level.m_46467_();

        Long busyUntil = busyUntilTick.get(player.m_20148_());
        // A missing entry means nothing has played yet or the entry was cleared; the player is
        // free again once game time reaches the stored tick.
        if (busyUntil != null && gameTime < busyUntil) return;

        // The bands are 60 to 80 for 1/60, 40 to 60 for 1/40, 20 to 40 for 1/25, 5 to 20 for 1/12
        // and below 5 for 1/6, with each lower bound inclusive.
        float chancePerSecond;
        if      (sanity >= 60.0f) chancePerSecond = 1f / 60f;
        else if (sanity >= 40.0f) chancePerSecond = 1f / 40f;
        else if (sanity >= 20.0f) chancePerSecond = 1f / 25f;
        else if (sanity >= 5.0f)  chancePerSecond = 1f / 12f;
        else                      chancePerSecond = 1f / 6f;

        // Dividing by effectSpacing makes a larger spacing rarer. For example, sanity 50 with
        // spacing 2 gives 1/80, so the roll passes about once in 80 calls.
        if (RNG.nextFloat() > chancePerSecond / SanityConfig.effectSpacing()) return;

        SoundEvent sound = pickSound(sanity);
        // A null pick, which comes from an empty sound array, skips playback and leaves the gate
        // unset.
        if (sound == null) return;

        Vec3 from = DirectionalSound.behindOrToSideExact(player);
        // Volume is fixed at 0.8, and pitch falls between 0.9 and just under 1.1.
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                sound, SoundSource.AMBIENT,
                0.8f, 0.9f + RNG.nextFloat() * 0.2f);

        // The gate counts from the current game time, so a 44-tick sound played at tick 1000
        // blocks the player until tick 1044.
        int durationTicks = SOUND_DURATION_TICKS.getOrDefault(sound.m_11660_(), DEFAULT_DURATION_TICKS);
        busyUntilTick.put(player.m_20148_(), gameTime + durationTicks);
    }

    @SuppressWarnings("unchecked")
    private static SoundEvent pickSound(float sanity) {
        List<RegistryObject<SoundEvent>[]> weightedPool = new ArrayList<>();

        int currentLevel;
        // Index 0 to 4 follows the same thresholds as the chance bands in tick and matches the
        // order of the levels list.
        if      (sanity >= 60.0f) currentLevel = 0;
        else if (sanity >= 40.0f) currentLevel = 1;
        else if (sanity >= 20.0f) currentLevel = 2;
        else if (sanity >= 5.0f)  currentLevel = 3;
        else                      currentLevel = 4;

        List<RegistryObject<SoundEvent>[]> levels = List.of(
                ModSounds.MEDIUM_SOUNDS,
                ModSounds.LOW_SOUNDS,
                ModSounds.ALMOST_CRAZY_SOUNDS,
                ModSounds.CRAZY_SOUNDS,
                ModSounds.DEEP_BROKEN_SOUNDS
        );

        // At sanity 30 the level is 2, so the pool holds MEDIUM and LOW once each and ALMOST_CRAZY
        // five times, and that band is drawn 5 times in 7. At 60 or above the pool holds only
        // MEDIUM.
        for (int lvl = 0; lvl <= currentLevel; lvl++) {
            int weight = (lvl == currentLevel) ? OWN_LEVEL_WEIGHT : HIGHER_LEVEL_WEIGHT;
            for (int w = 0; w < weight; w++) weightedPool.add(levels.get(lvl));
        }

        if (weightedPool.isEmpty()) return null;

        RegistryObject<SoundEvent>[] chosenLevel =
                weightedPool.get(RNG.nextInt(weightedPool.size()));

        // Once a band is chosen, every sound in it is equally likely.
        if (chosenLevel.length == 0) return null;
        RegistryObject<SoundEvent> chosen =
                chosenLevel[RNG.nextInt(chosenLevel.length)];

        // The registry entry is resolved to its SoundEvent only at pick time.
        return chosen.get();
    }
}

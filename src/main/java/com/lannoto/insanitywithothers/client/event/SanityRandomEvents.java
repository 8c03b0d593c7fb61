package com.lannoto.insanitywithothers.client.event;

import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.SpeechFormat;
import com.lannoto.insanitywithothers.common.event.DirectionalSound;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;
import com.lannoto.insanitywithothers.core.ModSounds;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public class SanityRandomEvents {

    private static final Random RANDOM = new Random();
    
    private static int tick = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Forge fires the client tick in both the START and END phases. Acting only on END keeps
        // every roll to once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Without a player, any held key and camera yank are dropped, so nothing stays forced into
        // the next session.
        if (player == null) { releaseForcedMovementKey(); releaseForcedLook(); return; }
        // A pause shouldn't drift the camera.
        if (mc.m_91104_()) { releaseForcedLook(); return; }

        // Only trigger events when not in creative/spectator mode
        if (player.m_7500_() || player.m_5833_()) {
            // Switching to creative or spectator ends any forced input at once, not when its timer
            // runs out.
            releaseForcedMovementKey();
            releaseForcedLook();
            return;
        }

        tick++;

        // Release and look steps run before evaluateEvents. An effect that ends this tick
        // therefore no longer counts toward the concurrency cap for this tick's rolls.
        tickForcedMovementRelease(player);
        tickForcedLook(player);

        float sanity = ClientSanityData.getSanity();
        evaluateEvents(player, mc, sanity);
    }

    /** Soft global ceiling on simultaneous glitch/screen effects for the
     *  current sanity — 0 disables. */
    private static boolean atConcurrencyCap(float sanity) {
        int max = SanityConfig.maxConcurrentFor(sanity);
        // A cap of zero or below means no limit.
        if (max <= 0) return false;
        int active = SanityScreenEffects.activeCount()
                + forcedInputCount()
                + MadnessVisualEffects.activeVisualCount();
        // For a cap of 3, one screen effect, a held key and one visual effect add up to 3. Further
        // capped rolls are then skipped until one of them ends.
        return active >= max;
    }

    /** Active forced-input effects (camera yank, held movement key). */
    static int forcedInputCount() {
        // Each kind counts at most once, because only one forced key and one forced look can run
        // at a time.
        return (forcedLookTicks > 0 ? 1 : 0) + (forcedKey != null ? 1 : 0);
    }

    private static void evaluateEvents(Player player, Minecraft mc, float sanity) {
        // Game time is narrowed to int here. The release and cooldown checks narrow it the same
        // way, so all tick comparisons in this class agree.
        int gameTime = (int)player.m_9236_().m_46467_();
        
        // STAGE 1: Light Instability (80-60) - nothing fires at 80 and above
        if (sanity >= 60f) {
            // Rolls happen only on game ticks that are multiples of the spaced interval. The
            // configured chance is therefore per interval, not per tick. This branch alone also
            // needs sanity below 80, so nothing fires at 80 and above.
            if (sanity < 80f && gameTime % SanityConfig.spaced(SanityConfig.EVENT_INTERVAL_60.get()) == 0 && RANDOM.nextDouble() < SanityConfig.EVENT_CHANCE_60.get()) {
                triggerRandomEvent(player, sanity, mc);
            }
        }
        // STAGE 2: Mild Distortion (60-40) - Occasional visual/audio glitches
        else if (sanity >= 40f) {
            if (gameTime % SanityConfig.spaced(SanityConfig.EVENT_INTERVAL_40.get()) == 0 && RANDOM.nextDouble() < SanityConfig.EVENT_CHANCE_40.get()) {
                triggerRandomEvent(player, sanity, mc);
            }
        }
        // STAGE 3: Heavy Distortion (40-20) - Noticeable glitches and reality breaks
        else if (sanity >= 20f) {
            if (gameTime % SanityConfig.spaced(SanityConfig.EVENT_INTERVAL_20.get()) == 0 && RANDOM.nextDouble() < SanityConfig.EVENT_CHANCE_20.get()) {
                triggerRandomEvent(player, sanity, mc);
            }
        }
        // STAGE 4: Critical Breakdown (20-10) - Frequent disturbances and hallucinations
        else if (sanity >= 10f) {
            if (gameTime % SanityConfig.spaced(SanityConfig.EVENT_INTERVAL_10.get()) == 0 && RANDOM.nextDouble() < SanityConfig.EVENT_CHANCE_10.get()) {
                triggerRandomEvent(player, sanity, mc);
            }
        }
        // STAGE 5: Reality Collapse (10-0) - Constant terror and impossible events
        else {
            if (gameTime % SanityConfig.spaced(SanityConfig.EVENT_INTERVAL_5.get()) == 0 && RANDOM.nextDouble() < SanityConfig.EVENT_CHANCE_5.get()) {
                triggerRandomEvent(player, sanity, mc);
            }
        }
        
        // Continuous micro-events for extreme low sanity
        if (sanity < 20f) {
            // Micro events speed up as sanity falls. They come every 50 spaced ticks from 10 up to
            // 20, every 30 from 5 up to 10, and every 15 below 5, each with a 1 in 2 chance.
            int microInterval = sanity >= 10f ? 50 : (sanity >= 5f ? 30 : 15);
            if (gameTime % SanityConfig.spaced(microInterval) == 0 && RANDOM.nextInt(2) == 0) {
                // Micro events skip both the concurrency cap and the effect toggles. Only the
                // shared sound cooldown limits them.
                triggerMicroEvent(player, sanity, mc);
            }
        }

        // Forced movement is deep madness: rarer than the usual rolls,
        // separately switchable, and held back by the concurrency cap.
        if (sanity < 20f && !atConcurrencyCap(sanity)
                && SanityConfig.DEEP_INSANITY_NUDGE_ENABLED.get()
                && on(EffectToggles.Effect.FORCED_MOVEMENT)
                && gameTime % SanityConfig.spaced(100) == 0 && RANDOM.nextInt(3) < 2) {
            // This is a 2 in 3 chance on each spaced 100-tick boundary, and only while below the
            // cap.
            triggerForcedMovement(player, mc);
        }

        // Low-sanity screen effects. Each goes through the concurrency cap
        // and its own effect toggle.
        if (sanity < 15f && !atConcurrencyCap(sanity) && on(EffectToggles.Effect.LOW_SANITY_BLACKOUT)) {
            // This is a 1 in 3 chance on each spaced 60-tick boundary.
            if (gameTime % SanityConfig.spaced(60) == 0 && RANDOM.nextInt(3) == 0) {
                SanityScreenEffects.triggerBlackScreen(randomTicks(
                        SanityConfig.MILD_BLACKOUT_THRESHOLD_TICKS, SanityConfig.LOW_SANITY_BLACKOUT_MAX_TICKS));
            }
        }

        // The cap is checked once for both effects below, so black-and-white and invert can both
        // start on the same tick.
        if (sanity < 10f && !atConcurrencyCap(sanity)) {
            if (gameTime % SanityConfig.spaced(80) == 0) {
                // Black-and-white has no random gate. It starts on every spaced 80-tick boundary
                // while its toggle is on.
                if (on(EffectToggles.Effect.LOW_SANITY_BW)) {
                    SanityScreenEffects.triggerBWMode(randomTicks(
                            SanityConfig.MILD_BW_THRESHOLD_TICKS, SanityConfig.LOW_SANITY_BW_MAX_TICKS));
                }
                if (on(EffectToggles.Effect.LOW_SANITY_INVERT) && RANDOM.nextInt(3) == 0) {
                    SanityScreenEffects.triggerInvert(SanityConfig.MILD_INVERT_TICKS.get());
                }
            }
        }

        if (sanity < 5f && !atConcurrencyCap(sanity)) {
            // The red flash and the roll share a single 1 in 2 roll, so they start together.
            if (gameTime % SanityConfig.spaced(25) == 0 && RANDOM.nextInt(2) == 0) {
                if (on(EffectToggles.Effect.LOW_SANITY_RED_FLASH)) {
                    SanityScreenEffects.triggerRedFlash(SanityConfig.MILD_RED_FLASH_TICKS.get());
                }
                if (on(EffectToggles.Effect.LOW_SANITY_ROLL)) {
                    // The roll angle is between -5 and 5 degrees.
                    float roll = (RANDOM.nextFloat() * 10.0f - 5.0f);
                    SanityScreenEffects.triggerCameraRoll(roll, SanityConfig.MILD_CAMERA_ROLL_TICKS.get());
                }
            }
        }
    }

    /**
     * Player accessibility gate: when reduced-flashing is on, the flagged
     * high-contrast effects are excluded from every random pool.
     * Lower-contrast effects stay available.
     */
    private static boolean safe() { return AccessibilityConfig.reducedFlashing(); }

    /** Per-effect player toggle check (see {@link EffectToggles}). Separate from
     *  {@link #safe()}: safety accessibility wins, a toggle merely opts out. */
    private static boolean on(EffectToggles.Effect effect) { return EffectToggles.on(effect); }

    /** An event pool entry: the effect it belongs to (for the player toggle)
     *  and its trigger action. One add-call registers into both. */
    private record Pooled(EffectToggles.Effect effect, Runnable action) {}

    private static void add(List<Pooled> pool, EffectToggles.Effect effect, Runnable action) {
        // An effect switched off by its toggle never enters the pool. It can't be picked, and it
        // doesn't dilute the odds of the others.
        if (!on(effect)) return;
        pool.add(new Pooled(effect, action));
    }

    // ==================== EVENT POOLS ====================
    // Three cumulative rings: every roll picks from all rings up to the
    // current sanity tier (calmer rings included), so heavier events only
    // ever ADD to the mix as sanity drops.
    //   Ring 1 — always active (<80 sanity): generic glitch chrome.
    //   Ring 2 — sanity < 60: text + focus effects.
    //   Ring 3 — sanity < 40: screen-wide / positional effects.

    private static List<Pooled> glitchEventPool(Player player, Minecraft mc) {
        List<Pooled> pool = new ArrayList<>();
        if (!safe()) add(pool, EffectToggles.Effect.COLOUR_SHIFT, () -> triggerColorShift(mc));
        add(pool, EffectToggles.Effect.STATIC_NOISE, () -> triggerStaticNoise(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_()));
        if (!safe()) add(pool, EffectToggles.Effect.DOUBLE_VISION, () -> triggerDoubleVision(mc));
        add(pool, EffectToggles.Effect.HEAVY_BREATHING, () -> triggerHeavyBreathing(player));
        if (!safe()) add(pool, EffectToggles.Effect.SCREEN_SHAKE, () -> triggerScreenShake(mc));
        add(pool, EffectToggles.Effect.HEARTBEAT, () -> triggerHeartbeat(player));
        if (!safe()) add(pool, EffectToggles.Effect.INTENSE_GLITCH, () -> triggerIntenseGlitch(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_()));
        if (SanityConfig.SEVERE_PARTIAL_BLACKOUT_ENABLED.get()) add(pool, EffectToggles.Effect.PARTIAL_BLACKOUT, () -> triggerPartialBlackoutEffect(mc));
        add(pool, EffectToggles.Effect.COORD_GLITCH, () -> triggerCoordGlitch(mc));
        if (!safe()) add(pool, EffectToggles.Effect.BLACK_FLASH, () -> triggerBlackFlash(player));
        if (SanityConfig.SEVERE_FAKE_SWING_ENABLED.get()) add(pool, EffectToggles.Effect.FAKE_SWING, () -> triggerFakeSwing(player, mc));
        return pool;
    }

    private static List<Pooled> textEventPool(Player player, Minecraft mc) {
        List<Pooled> pool = new ArrayList<>();
        add(pool, EffectToggles.Effect.GHOSTLY_WHISPER, () -> triggerGhostlyWhisper(player));
        add(pool, EffectToggles.Effect.BLOCK_HALLUCINATION, () -> triggerBlockHallucination(player, mc));
        if (!safe()) add(pool, EffectToggles.Effect.VISION_BLUR, () -> triggerVisionBlur(mc));
        if (SanityConfig.SEVERE_FAKE_CHAT_ENABLED.get()) {
            add(pool, EffectToggles.Effect.FAKE_CHAT, () -> triggerFakeChatMessage(player, mc));
            add(pool, EffectToggles.Effect.FAKE_JOIN_LEAVE, () -> triggerFakeJoinLeave(player, mc));
        }
        if (SanityConfig.SEVERE_F3_LIE_ENABLED.get()) add(pool, EffectToggles.Effect.F3_LIE, SanityRandomEvents::triggerF3LieEvent);
        return pool;
    }

    private static List<Pooled> heavyEventPool(Player player, Minecraft mc) {
        List<Pooled> pool = new ArrayList<>();
        if (!safe()) {
            add(pool, EffectToggles.Effect.SUDDEN_ZOOM, () -> triggerSuddenZoom(mc));
            add(pool, EffectToggles.Effect.FAKE_EXPLOSION, () -> triggerFakeExplosion(player, mc));
            add(pool, EffectToggles.Effect.RAPID_FOV, () -> triggerRapidFov(mc));
            add(pool, EffectToggles.Effect.FAKE_DAMAGE, () -> triggerFakeDamage(player, mc));
        }
        if (!safe() && SanityConfig.SEVERE_SCREEN_FLIP_INSTANT_ENABLED.get()) add(pool, EffectToggles.Effect.SCREEN_FLIP_INSTANT, SanityRandomEvents::triggerScreenFlipInstant);
        if (!safe() && SanityConfig.SEVERE_SCREEN_FLIP_GRADUAL_ENABLED.get()) add(pool, EffectToggles.Effect.SCREEN_FLIP_GRADUAL, SanityRandomEvents::triggerScreenFlipGradual);
        if (SanityConfig.SEVERE_COLORBLIND_ENABLED.get()) add(pool, EffectToggles.Effect.COLORBLIND, SanityRandomEvents::triggerColorblindEffect);
        if (SanityConfig.SEVERE_SKULL_ENABLED.get()) add(pool, EffectToggles.Effect.SKULL, SanityRandomEvents::triggerSkullAppearance);
        if (SanityConfig.SEVERE_MOUSE_INVERT_ENABLED.get()) add(pool, EffectToggles.Effect.MOUSE_INVERT, SanityRandomEvents::triggerMouseInvertEffect);
        if (SanityConfig.SEVERE_HUD_GLITCH_ENABLED.get()) add(pool, EffectToggles.Effect.HUD_GLITCH, SanityRandomEvents::triggerHudGlitchEffect);
        if (!safe() && SanityConfig.SEVERE_RUBBERBAND_ENABLED.get()) add(pool, EffectToggles.Effect.RUBBERBAND, SanityRandomEvents::triggerRubberbandEvent);
        if (SanityConfig.SEVERE_HOTBAR_ILLUSION_ENABLED.get()) add(pool, EffectToggles.Effect.HOTBAR_ILLUSION, SanityRandomEvents::triggerHotbarIllusionEvent);
        if (SanityConfig.SEVERE_SCREEN_FRAME_ENABLED.get()) add(pool, EffectToggles.Effect.SCREEN_FRAME, SanityRandomEvents::triggerScreenFrameEvent);
        if (SanityConfig.SEVERE_FORCED_LOOK_ENABLED.get()) {
            if (!safe()) add(pool, EffectToggles.Effect.WHIP_PAN_LOOK, () -> triggerWhipPanLook(player));
            add(pool, EffectToggles.Effect.SLOW_CREEP_LOOK, () -> triggerSlowCreepLook(player));
        }
        return pool;
    }

    private static void triggerRandomEvent(Player player, float sanity, Minecraft mc) {
        // The cap is checked again here because the pool roll is reached separately from the
        // screen-effect checks.
        if (atConcurrencyCap(sanity)) return;
        // Cumulative group pools by sanity threshold: Level 1 (generic) → +Level 2 (combo) → +Level 3 (severe).
        List<Pooled> pool = new ArrayList<>(glitchEventPool(player, mc));
        if (sanity < 60f) pool.addAll(textEventPool(player, mc));
        if (sanity < 40f) pool.addAll(heavyEventPool(player, mc));
        // With everything toggled off or gated, the pool can be empty. The roll then does nothing
        // rather than indexing an empty list.
        if (pool.isEmpty()) return;
        // Every pool entry has the same weight, so the rings with more entries dominate. With
        // every effect enabled below 40 sanity, the pool holds 11 + 6 + 15 = 32 entries, and each
        // has a 1 in 32 chance. Under reduced flashing it shrinks to 6 + 5 + 7 = 18 entries.
        pool.get(RANDOM.nextInt(pool.size())).action().run();
    }

    // ==================== INSTANT EVENTS ====================

    private static void triggerScreenFlipInstant() {
        SanityScreenEffects.triggerScreenFlipInstant(
                randomTicks(SanityConfig.SEVERE_SCREEN_FLIP_INSTANT_TICKS, SanityConfig.SCREEN_FLIP_INSTANT_MAX_TICKS));
    }

    private static void triggerScreenFlipGradual() {
        SanityScreenEffects.triggerScreenFlipGradual(
                randomTicks(SanityConfig.SEVERE_SCREEN_FLIP_GRADUAL_TICKS, SanityConfig.SCREEN_FLIP_GRADUAL_MAX_TICKS));
    }

    private static void triggerScreenFlip(Minecraft mc) {
        SanityScreenEffects.triggerCameraRoll(180f, 40);
    }

    // ==================== MICRO EVENTS (near zero sanity) ====================
    
    private static void triggerMicroEvent(Player player, float sanity, Minecraft mc) {
        int eventType = RANDOM.nextInt(6);
        
        switch (eventType) {
            case 0: playWhisper(player); break;
            case 1: playFootsteps(player); break;
            case 2: playScream(player); break;
            case 3: playBreathing(player); break;
            case 4: playGlitch(player); break;
            case 5: playAmbient(player); break;
        }
    }

    // ==================== DETAILED EVENT IMPLEMENTATIONS ====================
    
    // ========== MOVEMENT EVENTS ==========
    
    /** The movement key currently forced down by deep-insanity forced
     *  movement, and the tick at which it's released. Cleared on release or
     *  when there is no player, so a key is never left stuck held. */
    private static KeyMapping forcedKey = null;
    /**
     * A value of -1 means no key is held.
     */
    private static int forcedKeyReleaseTick = -1;

    /**
     * Deep-insanity forced input: force-hold sprint or one random movement
     * key for a configured number of ticks. Never touches the view — the
     * camera-only yanks are {@link #triggerWhipPanLook}/
     * {@link #triggerSlowCreepLook}.
     */
    private static void triggerForcedMovement(Player player, Minecraft mc) {
        // Only one key is forced at a time. A second trigger while one is held does nothing, so
        // release tracking only ever deals with one key.
        if (forcedKey != null) return; // already holding one
        int durationTicks = randomTicks(SanityConfig.FORCED_MOVEMENT_MIN_TICKS, SanityConfig.FORCED_MOVEMENT_MAX_TICKS);
        KeyMapping key;
        if (RANDOM.nextBoolean()) {
            key = mc.f_91066_.f_92091_;
        } else {
            KeyMapping[] wasd = {
                mc.f_91066_.f_92085_, mc.f_91066_.f_92087_,
                mc.f_91066_.f_92086_, mc.f_91066_.f_92088_
            };
            key = wasd[RANDOM.nextInt(wasd.length)];
        }
        key.m_7249_(true);
        forcedKey = key;
        // The release tick uses the same narrowed world game time that tickForcedMovementRelease
        // compares against.
        forcedKeyReleaseTick = (int)player.m_9236_().m_46467_() + durationTicks;
    }

    /** Releases the forced key once its duration elapses. Called each client
     *  tick; no-op when nothing is held. */
    private static void tickForcedMovementRelease(Player player) {
        if (forcedKey == null) return;
        // The check uses >= so that a release tick already passed, even by several ticks, still
        // releases the key.
        if ((int)player.m_9236_().m_46467_() >= forcedKeyReleaseTick) {
            releaseForcedMovementKey();
        }
    }

    /** Releases the forced key and clears the tracked state. Safe to call
     *  repeatedly. */
    private static void releaseForcedMovementKey() {
        // This guard makes repeated calls harmless. The key is only set back up when one is
        // actually held.
        if (forcedKey != null) {
            forcedKey.m_7249_(false);
            forcedKey = null;
            forcedKeyReleaseTick = -1;
        }
    }
    
    private static void triggerSuddenZoom(Minecraft mc) {
        SanityScreenEffects.triggerFovChange(-20f, randomTicks(SanityConfig.SUDDEN_ZOOM_MIN_TICKS, SanityConfig.SUDDEN_ZOOM_MAX_TICKS));
    }

    // ========== VISUAL EVENTS ==========

    private static void triggerColorShift(Minecraft mc) {
        // Use invert effect for dramatic color shift
        SanityScreenEffects.triggerInvert(randomTicks(SanityConfig.COLOUR_SHIFT_MIN_TICKS, SanityConfig.COLOUR_SHIFT_MAX_TICKS));
    }
    
    private static void triggerStaticNoise(Minecraft mc, int screenWidth, int screenHeight) {
        // Multiple glitch pixels = static noise
        SanityScreenEffects.triggerMultipleGlitches(screenWidth, screenHeight,
                randomTicks(SanityConfig.STATIC_NOISE_MIN_TICKS, SanityConfig.STATIC_NOISE_MAX_TICKS));
    }

    private static void triggerDoubleVision(Minecraft mc) {
        // Slight camera roll for disorientation
        SanityScreenEffects.triggerCameraRoll(2f, SanityConfig.MILD_CAMERA_ROLL_TICKS.get());
    }

    // ========== AUDIO/AUDIO-VISUAL EVENTS ==========

    private static void triggerHeavyBreathing(Player player) {
        // Play a random breathing sound
        playBreathing(player);
    }

    private static void triggerScreenShake(Minecraft mc) {
        // The roll is between -3 and 3 degrees.
        SanityScreenEffects.triggerCameraRoll((RANDOM.nextFloat() * 6f - 3f), SanityConfig.MILD_CAMERA_ROLL_TICKS.get());
    }

    // ========== HORROR EVENTS ==========

    private static void triggerFakeExplosion(Player player, Minecraft mc) {
        // Red flash + camera shake to simulate explosion
        int duration = randomTicks(SanityConfig.FAKE_EXPLOSION_MIN_TICKS, SanityConfig.FAKE_EXPLOSION_MAX_TICKS);
        // The flash and the roll share one duration, so both end together.
        SanityScreenEffects.triggerRedFlash(duration);
        SanityScreenEffects.triggerCameraRoll((RANDOM.nextFloat() * 10f - 5f), duration);
    }

    private static void triggerGhostlyWhisper(Player player) {
        // Whisper with player's name
        String name = player.m_7755_().getString();
        String text;
        if (RANDOM.nextInt(2) == 0) {
            text = name; // Just the name
        } else {
            // Name with creepy prefix/suffix
            String template = NAME_TEMPLATES[RANDOM.nextInt(NAME_TEMPLATES.length)];
            // Every template must hold exactly one %s. A second specifier would throw
            // MissingFormatArgumentException. The name is passed as an argument, so a % inside it
            // is not read as a format.
            text = String.format(template, name);
        }
        // Brief mild-tier overlay text + directional whisper.
        SanityScreenEffects.triggerOverlayText(text, SanityConfig.MILD_OVERLAY_TEXT_TICKS.get());
        // The overlay text shows even when the shared sound cooldown drops this whisper.
        playWhisper(player);
    }

    private static void triggerHeartbeat(Player player) {
        // Play the first breathing sound
        playSoundAt(player, ModSounds.BREATH_1.get());
    }

    private static void triggerRapidFov(Minecraft mc) {
        // Quick FOV snap
        SanityScreenEffects.triggerFovChange(15f, randomTicks(SanityConfig.RAPID_FOV_MIN_TICKS, SanityConfig.RAPID_FOV_MAX_TICKS));
    }

    private static void triggerIntenseGlitch(Minecraft mc, int screenWidth, int screenHeight) {
        int duration = randomTicks(SanityConfig.INTENSE_GLITCH_MIN_TICKS, SanityConfig.INTENSE_GLITCH_MAX_TICKS);
        // The glitches and the invert share one duration, so both end together.
        SanityScreenEffects.triggerMultipleGlitches(screenWidth, screenHeight, duration);
        SanityScreenEffects.triggerInvert(duration);
    }

    // ========== IMPOSSIBLE EVENTS ==========

    private static void triggerVisionBlur(Minecraft mc) {
        // FOV reduction to simulate blur
        SanityScreenEffects.triggerFovChange(-10f, randomTicks(SanityConfig.VISION_BLUR_MIN_TICKS, SanityConfig.VISION_BLUR_MAX_TICKS));
    }

    private static void triggerBlockHallucination(Player player, Minecraft mc) {
        // Mild-tier sting: a brief creepy line is enough to read as a
        // hallucination — no intense chrome at this tier.
        SanityScreenEffects.triggerOverlayText(OVERLAY_TEXTS[RANDOM.nextInt(OVERLAY_TEXTS.length)],
                SanityConfig.MILD_OVERLAY_TEXT_TICKS.get());
    }

    private static void triggerFakeDamage(Player player, Minecraft mc) {
        int duration = randomTicks(SanityConfig.FAKE_DAMAGE_MIN_TICKS, SanityConfig.FAKE_DAMAGE_MAX_TICKS);
        SanityScreenEffects.triggerRedFlash(duration);
        // The flash and the roll share one duration. The roll is between -4 and 4 degrees.
        SanityScreenEffects.triggerCameraRoll((RANDOM.nextFloat() * 8f - 4f), duration);
    }

    private static void triggerBlackFlash(Player player) {
        SanityScreenEffects.triggerBlackScreen(randomTicks(SanityConfig.BLACK_FLASH_MIN_TICKS, SanityConfig.BLACK_FLASH_MAX_TICKS));
    }

    private static void triggerCoordGlitch(Minecraft mc) {
        SanityScreenEffects.triggerGlitchPixel(
            mc.m_91268_().m_85445_(),
            mc.m_91268_().m_85446_(),
            randomTicks(SanityConfig.COORD_GLITCH_MIN_TICKS, SanityConfig.COORD_GLITCH_MAX_TICKS));
    }

    // ==================== SOUND PLAYBACK ====================

    /** Self- and entity-talk for the fake chat lines. */
    private static final String[] SELF_TALK_LINES = {
        "did i just say that out loud",
        "no, don't answer that",
        "i wasn't talking to you",
        "shut up, shut up",
        "i'm fine, i'm fine",
        "just keep walking",
        "that wasn't me",
        "who said that",
        "stop repeating what i say",
        "i didn't ask you anything",
        "wait, what did i just type",
        "i don't remember writing that",
        "was that me",
        "okay. okay. keep going.",
        "nobody's there. nobody's there.",
        "i need to stop talking to myself",
        "that's not funny anymore",
        "i can still hear it",
        "don't look back",
        "it's fine. it's fine. it's fine.",
        "i think i said that already",
        "why does my name look wrong",
        "i'm not scared",
        "just a few more minutes",
    };
    private static final String[] ENTITY_TALK_LINES = {
        "i heard you.",
        "you don't have to explain.",
        "i've been here the whole time.",
        "you can stop pretending now.",
        "we're not so different.",
        "keep talking, i'm listening.",
        "say that again.",
        "i know.",
        "you're not alone. you were never alone.",
        "i saw what you did.",
        "turn around.",
        "it's okay. i understand.",
        "you don't have to be afraid of me.",
        "i've always been watching.",
        "we can talk about it, if you want.",
        "i remember you.",
        "you left the door open again.",
        "shh. they can hear us.",
        "i wouldn't go that way if i were you.",
        "you're doing so well.",
        "i wonder what you're building.",
        "come find me.",
    };

    /** A fake line "from a friend", sent in a real nearby player's name. */
    private static final String[] FRIEND_TALK_LINES = {
        "hey, you okay?", "did you hear that too?", "where'd you go?",
        "wait for me.", "that's not funny, stop it.", "i'm not doing that.",
        "you're being weird.", "come back here.", "i don't like this place.",
        "who else is here?",
    };

    /**
     * Fake chat line, shown only on this client. The sender is the player
     * themself, a nearby PlayerMimic ("???" when none is around), or a real
     * player within 24 blocks when there is one.
     */
    private static void triggerFakeChatMessage(Player player, Minecraft mc) {
        if (player == null || mc.f_91074_ == null) return;

        String realNearby = nearbyRealPlayerName(player);

        // 0 = self, 1 = a nearby mimic, 2 = a real nearby player. The
        // friend option is only offered when someone is actually nearby.
        java.util.List<Integer> flavours = new java.util.ArrayList<>();
        flavours.add(0);
        flavours.add(1);
        if (realNearby != null) flavours.add(2);
        // With nobody nearby, self and mimic are 1 in 2 each. With a real player nearby, each of
        // the three is 1 in 3.
        int pick = flavours.get(RANDOM.nextInt(flavours.size()));

        String sender;
        String line;
        switch (pick) {
            case 1 -> {
                // The mimic flavour can be picked even when no mimic is near. The line is then
                // sent as "???".
                sender = nearbyEntityName(player);
                line = ENTITY_TALK_LINES[RANDOM.nextInt(ENTITY_TALK_LINES.length)];
            }
            case 2 -> {
                sender = realNearby;
                line = FRIEND_TALK_LINES[RANDOM.nextInt(FRIEND_TALK_LINES.length)];
            }
            default -> {
                sender = player.m_7755_().getString();
                line = SELF_TALK_LINES[RANDOM.nextInt(SELF_TALK_LINES.length)];
            }
        }

        // The line goes only into this client's chat display.
        mc.f_91065_.m_93076_().m_93785_(SpeechFormat.chat(sender, line));
    }

    /**
     * Name of a random PlayerMimic within 16 blocks, or "???" when there
     * is none.
     */
    private static String nearbyEntityName(Player player) {
        java.util.List<PlayerMimic> nearby = player.m_9236_()
                .m_45976_(PlayerMimic.class,
                        player.m_20191_().m_82400_(16.0));
        if (!nearby.isEmpty()) {
            return nearby.get(RANDOM.nextInt(nearby.size())).m_7755_().getString();
        }
        return "???";
    }

    /**
     * Name of a random other player within 24 blocks, or null when nobody
     * is nearby.
     */
    @Nullable
    private static String nearbyRealPlayerName(Player player) {
        java.util.List<Player> nearby = player.m_9236_().m_6443_(Player.class,
                player.m_20191_().m_82400_(24.0), p -> p != player);
        if (nearby.isEmpty()) return null;
        return nearby.get(RANDOM.nextInt(nearby.size())).m_7755_().getString();
    }

    private static void playWhisper(Player player) {
        // Play whisper from a random whisper sound (WHISPER_1 through WHISPER_10)
        SoundEvent sound = getSoundByName("whisper_" + (1 + RANDOM.nextInt(10)));
        playSoundAt(player, sound);
    }

    private static void playWhisperName(Player player, Minecraft mc) {
        // Whisper "PlayerName" - show briefly with the whisper sound
        SanityScreenEffects.triggerOverlayText(player.m_7755_().getString(), SanityConfig.MILD_OVERLAY_TEXT_TICKS.get());
        playWhisper(player);
    }

    private static void playFootsteps(Player player) {
        playSoundAt(player, ModSounds.FOOTSTEPS.get());
    }

    private static void playScream(Player player) {
        // Play a random scream sound (SCREAM_1 through SCREAM_5)
        SoundEvent sound = getSoundByName("scream_" + (1 + RANDOM.nextInt(5)));
        playSoundAt(player, sound);
    }

    private static void playBreathing(Player player) {
        // Play a random breathing sound (BREATH_1 through BREATH_5)
        SoundEvent sound = getSoundByName("breath_" + (1 + RANDOM.nextInt(5)));
        playSoundAt(player, sound);
    }

    private static void playGlitch(Player player) {
        // Play a random glitch sound (GLITCH_1 through GLITCH_5)
        SoundEvent sound = getSoundByName("glitch_" + (1 + RANDOM.nextInt(5)));
        playSoundAt(player, sound);
    }

    private static void playAmbient(Player player) {
        // Play a random ambient sound (AMBIENT_1 through AMBIENT_5)
        SoundEvent sound = getSoundByName("ambient_" + (1 + RANDOM.nextInt(5)));
        playSoundAt(player, sound);
    }

    /** Shared cooldown: don't play another sting before this tick. */
    private static int soundBusyUntilTick = 0;

    /** Plays a sting at full volume from a point behind or beside the
     *  player. */
    private static void playSoundAt(Player player, SoundEvent sound) {
        playSoundFrom(player, sound, DirectionalSound.behindOrToSideExact(player), 1.0f);
    }

    private static void playSoundFrom(Player player, SoundEvent sound, Vec3 from, float volume) {
        // An unknown name returns before the cooldown is set, so a missing sound doesn't block the
        // next one.
        if (sound == null) return;
        int gameTime = (int) player.m_9236_().m_46467_();
        // During the cooldown, sounds are dropped, not queued. With a cooldown of 40 and a sting
        // at tick 1000, nothing else plays before tick 1040.
        if (gameTime < soundBusyUntilTick) return;
        player.m_9236_().m_6263_(
                player, from.f_82479_, from.f_82480_, from.f_82481_,
                sound, SoundSource.AMBIENT, volume, 1.0f
        );
        soundBusyUntilTick = gameTime + SanityConfig.MILD_STING_SOUND_COOLDOWN_TICKS.get();
    }
    
    /**
     * Get sound by name - this maps string keys to SoundEvents.
     * Unknown names give null.
     */
    private static SoundEvent getSoundByName(String name) {
        // The numbered keys here must cover every number the callers can roll. A key not listed
        // falls to null.
        return switch (name) {
            case "whisper_1" -> ModSounds.WHISPER_1.get();
            case "whisper_2" -> ModSounds.WHISPER_2.get();
            case "whisper_3" -> ModSounds.WHISPER_3.get();
            case "whisper_4" -> ModSounds.WHISPER_4.get();
            case "whisper_5" -> ModSounds.WHISPER_5.get();
            case "whisper_6" -> ModSounds.WHISPER_6.get();
            case "whisper_7" -> ModSounds.WHISPER_7.get();
            case "whisper_8" -> ModSounds.WHISPER_8.get();
            case "whisper_9" -> ModSounds.WHISPER_9.get();
            case "whisper_10" -> ModSounds.WHISPER_10.get();
            case "scream_1" -> ModSounds.SCREAM_1.get();
            case "scream_2" -> ModSounds.SCREAM_2.get();
            case "scream_3" -> ModSounds.SCREAM_3.get();
            case "scream_4" -> ModSounds.SCREAM_4.get();
            case "scream_5" -> ModSounds.SCREAM_5.get();
            case "glitch_1" -> ModSounds.GLITCH_1.get();
            case "glitch_2" -> ModSounds.GLITCH_2.get();
            case "glitch_3" -> ModSounds.GLITCH_3.get();
            case "glitch_4" -> ModSounds.GLITCH_4.get();
            case "glitch_5" -> ModSounds.GLITCH_5.get();
            case "breath_1" -> ModSounds.BREATH_1.get();
            case "breath_2" -> ModSounds.BREATH_2.get();
            case "breath_3" -> ModSounds.BREATH_3.get();
            case "breath_4" -> ModSounds.BREATH_4.get();
            case "breath_5" -> ModSounds.BREATH_5.get();
            case "ambient_1" -> ModSounds.AMBIENT_1.get();
            case "ambient_2" -> ModSounds.AMBIENT_2.get();
            case "ambient_3" -> ModSounds.AMBIENT_3.get();
            case "ambient_4" -> ModSounds.AMBIENT_4.get();
            case "ambient_5" -> ModSounds.AMBIENT_5.get();
            default -> null;
        };
    }

    // ==================== UTILITY ====================
    
    private static final String[] OVERLAY_TEXTS = {
        "...help me...",
        "they're watching",
        "don't look behind you",
        "it's already too late",
        "RUN",
        "i can see you",
        "you can't escape",
        "wake up",
        "this isn't real",
        "stop looking at me",
        "why did you come here",
        "no one is coming",
        "it's right behind you",
        "we're the same now",
        "you let me in",
        "go back",
        "i remember you",
        "you shouldn't have slept",
        "the walls are listening",
        "count your breaths",
        "it knows your name",
        "do you trust your own eyes",
        "i was here first",
        "stop breathing so loud",
        "you're not alone anymore",
        "it's learning your routine",
        "the door wasn't there before",
        "i wear your face well",
        "keep walking",
        "you already said yes",
        "blink and i'm closer",
        "this is the last warning",
        "i've been counting your steps",
        "your shadow moved without you",
        "everyone left without you",
        "it's not the dark you should fear",
        "i know what you did",
        "the light won't help this time",
        "you invited this in"
    };
    
    private static final String[] NAME_TEMPLATES = {
        "%s...",
        "%s, look at me",
        "%s is alone",
        "i found you, %s",
        "%s shouldn't be here",
        "they whisper your name, %s",
        "%s, don't trust your eyes",
        "%s, why are you still here",
        "%s, i've always been here",
        "stay still, %s",
        "%s... again"
    };

    // ==================== THEMED EVENT TRIGGERS ====================

    /** Random tick count between the two config values, inclusive; a max
     *  below the min counts as the min. */
    private static int randomTicks(ForgeConfigSpec.IntValue min, ForgeConfigSpec.IntValue max) {
        int lo = min.get();
        int hi = Math.max(lo, max.get());
        // The range is inclusive on both ends. For min 20 and max 40 this gives 20 to 40. For min
        // 20 and max 10, hi becomes 20, so the result is always 20. hi - lo + 1 is at least 1, so
        // the bound passed to nextInt stays positive.
        return lo + RANDOM.nextInt(hi - lo + 1);
    }

    private static void triggerColorblindEffect() {
        // The colorblind type is 0, 1 or 2.
        int type = RANDOM.nextInt(3);
        int duration = randomTicks(SanityConfig.SEVERE_COLORBLIND_MIN_TICKS, SanityConfig.SEVERE_COLORBLIND_MAX_TICKS);
        SanityScreenEffects.triggerColorblind(type, duration);
    }

    /** Forced trigger — same implementation the random rolls use. */
    public static void forceColorblind(int type, int duration) {
        // This bypasses the concurrency cap, the effect toggles and the reduced-flashing gate.
        SanityScreenEffects.triggerColorblind(type, duration);
    }

    public static void forceSkull(int duration) {
        // This bypasses the concurrency cap, the effect toggles and the config flag.
        SanityScreenEffects.triggerSkullOverlay(duration);
    }

    private static void triggerSkullAppearance() {
        int duration = randomTicks(SanityConfig.SEVERE_SKULL_MIN_TICKS, SanityConfig.SEVERE_SKULL_MAX_TICKS);
        SanityScreenEffects.triggerSkullOverlay(duration);
    }

    private static void triggerMouseInvertEffect() {
        int duration = randomTicks(SanityConfig.SEVERE_MOUSE_INVERT_MIN_TICKS, SanityConfig.SEVERE_MOUSE_INVERT_MAX_TICKS);
        SanityScreenEffects.triggerMouseInvert(duration);
    }

    private static void triggerHudGlitchEffect() {
        int duration = randomTicks(SanityConfig.SEVERE_HUD_GLITCH_MIN_TICKS, SanityConfig.SEVERE_HUD_GLITCH_MAX_TICKS);
        SanityScreenEffects.triggerHudGlitch(duration);
    }

    private static void triggerPartialBlackoutEffect(Minecraft mc) {
        int duration = randomTicks(SanityConfig.SEVERE_PARTIAL_BLACKOUT_MIN_TICKS, SanityConfig.SEVERE_PARTIAL_BLACKOUT_MAX_TICKS);
        SanityScreenEffects.triggerPartialBlackout(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), duration);
    }

    private static void triggerRubberbandEvent() {
        int duration = randomTicks(SanityConfig.SEVERE_RUBBERBAND_MIN_TICKS, SanityConfig.SEVERE_RUBBERBAND_MAX_TICKS);
        SanityScreenEffects.triggerRubberband(duration);
    }

    private static void triggerHotbarIllusionEvent() {
        int duration = randomTicks(SanityConfig.SEVERE_HOTBAR_ILLUSION_MIN_TICKS, SanityConfig.SEVERE_HOTBAR_ILLUSION_MAX_TICKS);
        SanityScreenEffects.triggerHotbarIllusion(duration);
    }

    private static void triggerScreenFrameEvent() {
        int duration = randomTicks(SanityConfig.SEVERE_SCREEN_FRAME_MIN_TICKS, SanityConfig.SEVERE_SCREEN_FRAME_MAX_TICKS);
        // The frame variant is 0 to 3.
        SanityScreenEffects.triggerScreenFrame(RANDOM.nextInt(4), duration);
    }

    /** The F3 debug overlay telling believable lies — reality fraying. */
    private static void triggerF3LieEvent() {
        int duration = randomTicks(SanityConfig.SEVERE_F3_LIE_MIN_TICKS, SanityConfig.SEVERE_F3_LIE_MAX_TICKS);
        com.lannoto.insanitywithothers.client.event.DebugTextLies.trigger(duration);
    }

    /** Plausible strangers for fake join/leave lines, used when no real
     *  nearby player's name is borrowed. */
    private static final String[] GUEST_NAMES = {
        "Dylan_04", "sarah_m", "TheOtherOne", "mr_pigeon", "quietstep",
        "Ashen__", "notyourfriend", "j_karlsson", "wenshen", "0liver",
    };

    /**
     * A fake yellow join or leave line for someone who isn't there — at
     * times borrowed from a real nearby player when one exists, a stranger
     * otherwise. Shown only in this client's chat.
     */
    private static void triggerFakeJoinLeave(Player player, Minecraft mc) {
        if (mc.f_91065_ == null) return;
        String nearby = nearbyRealPlayerName(player);
        // Even when a real nearby name exists, it is used only half the time.
        String name = nearby != null && RANDOM.nextBoolean()
                ? nearby
                : GUEST_NAMES[RANDOM.nextInt(GUEST_NAMES.length)];
        // Joined and left are 1 in 2 each. The translation key is filled in with the chosen name.
        String key = RANDOM.nextBoolean() ? "multiplayer.player.joined" : "multiplayer.player.left";
        mc.f_91065_.m_93076_().m_93785_(Component
                .m_237110_(key, name)
                .m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * A phantom arm swing with a quiet glitch sound from just below the
     * player's eye height.
     */
    private static void triggerFakeSwing(Player player, Minecraft mc) {
        InteractionHand hand = RANDOM.nextBoolean()
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        // Only the swing is shown. No attack or use is made.
        player.m_21011_(hand, false);
        playSoundFrom(player, getSoundByName("glitch_" + (1 + RANDOM.nextInt(5))),
                player.m_20182_().m_82520_(0, player.m_20192_() * 0.7, 0), 0.35f);
    }

    // ==================== CAMERA VIOLATIONS ====================

    /** An in-progress forced camera yank; idle while forcedLookTicks is
     *  zero. */
    private static int forcedLookTicks = 0;
    private static float forcedLookTargetYaw;
    private static float forcedLookTargetPitch;
    private static float forcedLookStrength;

    /**
     * Whip pan: the camera swings fast toward a direction roughly behind
     * the player. Skipped under reduced flashing.
     */
    private static void triggerWhipPanLook(Player player) {
        // The pool already leaves this out under reduced flashing. This check also covers any
        // direct call.
        if (safe()) return; // a full-ish turn is a camera yank
        // A running yank keeps its target. A new one can't retarget it until the counter reaches
        // zero.
        if (forcedLookTicks > 0) return;
        // The target lies 140 to 220 degrees around from the current yaw. Pitch is -20 to 20, with
        // a fixed strength of 0.6.
        forcedLookTargetYaw = player.m_146908_() + 140f + RANDOM.nextFloat() * 80f;
        forcedLookTargetPitch = -20f + RANDOM.nextFloat() * 40f;
        forcedLookStrength = 0.6f;
        forcedLookTicks = randomTicks(SanityConfig.WHIP_PAN_MIN_TICKS, SanityConfig.WHIP_PAN_MAX_TICKS);
    }

    /**
     * Slow creep: the camera drifts toward a direction 100 to 260 degrees
     * away at the configured strength. Only ever moves the camera; inputs
     * stay yours.
     */
    private static void triggerSlowCreepLook(Player player) {
        if (forcedLookTicks > 0) return;
        // The target lies 100 to 260 degrees around from the current yaw. Pitch is -15 to 15.
        forcedLookTargetYaw = player.m_146908_() + 100f + RANDOM.nextFloat() * 160f;
        forcedLookTargetPitch = -15f + RANDOM.nextFloat() * 30f;
        // The config double is narrowed to float for the per-tick step.
        forcedLookStrength = (float) SanityConfig.SLOW_CREEP_STRENGTH.get().doubleValue();
        forcedLookTicks = randomTicks(SanityConfig.SLOW_CREEP_MIN_TICKS, SanityConfig.SLOW_CREEP_MAX_TICKS);
    }

    /** Moves the camera a fixed fraction of the way toward the target each
     *  tick. Both effects ease toward the same kind of target; they differ
     *  in how fast, how far and how long. Called each client tick; no-op
     *  when idle. */
    private static void tickForcedLook(Player player) {
        if (forcedLookTicks <= 0) return;
        // The counter is decremented before the move, so a duration of N ticks gives exactly N
        // camera steps.
        forcedLookTicks--;
        float yawDelta = Mth.m_14177_(forcedLookTargetYaw - player.m_146908_());
        float pitchDelta = forcedLookTargetPitch - player.m_146909_();
        // Each tick covers the same fraction of the remaining gap, so the motion slows as it
        // closes in. With strength 0.6, a pitch 20 degrees off the target is 8 off after one tick
        // and 3.2 off after two. A strength of 1 reaches the target in a single tick, and 0 never
        // moves.
        float newYaw = player.m_146908_() + yawDelta * forcedLookStrength;
        float newPitch = Mth.m_14036_(
                player.m_146909_() + pitchDelta * forcedLookStrength, -90f, 90f);
        player.m_146922_(newYaw);
        player.m_146926_(newPitch);
        // Keep the head rotation in step with the new yaw.
        player.m_5616_(newYaw);
    }

    private static void releaseForcedLook() {
        // Only the counter is cleared. The old targets are left as they are and are overwritten by
        // the next trigger before they are read.
        forcedLookTicks = 0;
    }
}

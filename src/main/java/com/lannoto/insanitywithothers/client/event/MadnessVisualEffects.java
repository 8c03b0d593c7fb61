package com.lannoto.insanitywithothers.client.event;

import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import com.lannoto.insanitywithothers.core.SanityConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * HUD madness effects - vignette, wavy distortion, VHS glitch, apparitions, dark veins and tunnel vision.
 */
public class MadnessVisualEffects {

    /**
     * Frame counter, advanced only on frames where sanity is below 80. It drives every sine pulse
     * and sweep below, so those pause whenever sanity is 80 or above.
     */
    private static int tick = 0;

    /** Debug override: forces the effects to use this sanity value instead of
     *  the real one while set. */
    private static Float debugOverrideSanity = null;

    /** Debug hook: sets or clears (null) the sanity override. */
    public static void debugSetSanityOverride(Float value) {
        debugOverrideSanity = value;
    }

    /** Debug: current override, or null when none is set. */
    public static Float debugGetSanityOverride() {
        return debugOverrideSanity;
    }

    /** Feature-toggle gate. */
    private static boolean on(EffectToggles.Effect e) {
        return EffectToggles.on(e);
    }

    /** The sanity value last seen at the top of {@link #onRenderHud} - debug
     *  override applied. Read by {@link #roomForOneMore}. */
    private static float currentSanity = 100;

    /** How many of this class's visuals are live right now. */
    public static int activeVisualCount() {
        // Counts episodes by raw state, not by what is actually drawn. An episode that is on still
        // takes a slot while its intensity floor hides it.
        int n = 0;
        if (wavyEpisode.showing()) n++;
        if (vhsEpisode.showing()) n++;
        if (veinsEpisode.showing()) n++;
        if (tunnelEpisode.showing()) n++;
        if (disturbingTextTimer > 0) n++;
        if (whisperFaceTimer > 0) n++;
        if (crossShadowTimer > 0) n++;
        if (lurkerTimer > 0) n++;
        return n;
    }

    /** Whether another effect may start under the current tier's concurrency
     *  cap. Counts screen effects, forced-input events and these visuals;
     *  a cap of 0 or less means unlimited. */
    private static boolean roomForOneMore() {
        // currentSanity comes from the last HUD frame, so a call made before the first frame sees
        // the initial 100.
        int cap = SanityConfig.maxConcurrentFor(currentSanity);
        if (cap <= 0) return true;
        // Example: with a cap of 3, one screen effect plus two live visuals makes 3, which is not
        // below 3, so nothing new starts.
        return SanityScreenEffects.activeCount()
                + SanityRandomEvents.forcedInputCount()
                + activeVisualCount() < cap;
    }

    /** Returns the debug override if one is set, otherwise the real value. */
    public static float debugApply(float realSanity) {
        Float forced = debugOverrideSanity;
        return forced != null ? forced : realSanity;
    }

    /** True when visuals should be hidden entirely: no player, or a
     *  creative/spectator player while no debug override is set. */
    public static boolean visualsSuppressedFor(Player player) {
        if (player == null) return true;
        // An active override beats the game-mode check, so creative and spectator players still
        // see the effects.
        if (debugOverrideSanity != null) return false;
        return player.m_7500_() || player.m_5833_();
    }

    /** Clears session-scoped effect state so nothing leaks across worlds. */
    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        debugOverrideSanity = null;
        lurkerTimer = 0;
        disturbingTextTimer = 0;
        whisperFaceTimer = 0;
        crossShadowTimer = 0;
        // reset() leaves an episode off with nothing left to wait, so its next active() call tries
        // to start it at once.
        wavyEpisode.reset();
        veinsEpisode.reset();
        tunnelEpisode.reset();
        vhsEpisode.reset();
    }

    /** Debug: shows the lurking mimic right away for 400 frames. */
    public static void debugForceLurker() {
        // Skips the roll, the cap and the toggle. It only sets state, so the lurker still shows
        // only once renderLurkingMimic runs (sanity below 20, intensity at least 0.5).
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        lurkerTimer = 400;
        // lurkerLife sets the envelope length, so this peek fades over all 400 frames rather than
        // the 60 a normal spawn uses.
        lurkerLife = 400;
        boolean side = Math.random() > 0.5;
        lurkerX = side ? 10 : w - 40;
        // Vertical centre minus 20, jittered by up to ±20% of the height. Example: h=480 gives 220
        // ± 96.
        lurkerY = h / 2 - 20 + (int)((Math.random() - 0.5) * h * 0.4);
        lurkerText = LURKER_TEXTS[(int)(Math.random() * LURKER_TEXTS.length)];
    }

    /**
     * One on/off episode for an HUD effect. Once started an episode stays up
     * for a random span of frames, then waits a random gap before the next.
     * Durations are counted in rendered frames.
     */
    private static final class Episode {
        private final int minOn, maxOn, minOff, maxOff;
        private int remaining;
        private boolean on;

        /**
         * Starts off with a remaining of 0, so the first active() call goes straight to the start
         * check.
         */
        Episode(int minOn, int maxOn, int minOff, int maxOff) {
            this.minOn = minOn; this.maxOn = maxOn;
            this.minOff = minOff; this.maxOff = maxOff;
        }

        /** Raw episode state, read without advancing the timers the way active() does. */
        boolean showing() { return on; }

        /** Call once per frame. Returns true while the effect should be drawn. */
        boolean active(float intensity) {
            // A span of R frames holds the state for R calls, counting the call that set it.
            // Frames on which active() isn't called don't count.
            remaining--;
            if (remaining > 0) return on;
            //Concurrency gate: a gap just ended, so this is a fresh start. Past
            // the cap it simply doesn't happen now; re-check in 20 frames.
            if (!on && !roomForOneMore()) {
                // The cap only blocks starts. A running episode is never cut short, and ending one
                // is never blocked.
                remaining = 20;
                return false;
            }
            on = !on;
            if (on) {
                // The span runs from minOn to maxOn-1. Example: wavy gives 90..219 frames.
                remaining = minOn + (int)(Math.random() * (maxOn - minOn));
            } else {
                //Shorter gaps as intensity rises, scaled by the spacing knob,
                // and never less than 20 frames.
                int gap = minOff + (int)(Math.random() * (maxOff - minOff));
                // Example: a wavy gap of 500 at intensity 1 with spacing 1 gives 500 × 0.2 = 100
                // frames. The 20 floor stops a small or zero spacing from restarting the effect
                // every frame.
                remaining = Math.max(20, (int)(gap * (1.0f - intensity * 0.8f)
                        * SanityConfig.effectSpacing()));
            }
            return on;
        }

        /** Drops the timers and hides the effect. */
        void reset() { remaining = 0; on = false; }
    }

    // One episode per renderer. NOT global - that would make every effect spawn and vanish in lockstep.
    private static final Episode wavyEpisode     = new Episode(90,  220, 300, 700);
    private static final Episode veinsEpisode    = new Episode(80,  200, 350, 800);
    private static final Episode tunnelEpisode   = new Episode(60,  140, 450, 1000);
    private static final Episode vhsEpisode      = new Episode(70,  180, 320, 750);

    /**
     * Draws the madness overlays after the hotbar, growing stronger as sanity
     * falls below 80.
     */
    @SubscribeEvent
    public void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Post fires once per overlay. Filtering on HOTBAR draws above the hotbar and advances
        // every frame-based timer exactly once per frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        if (!MimicSanityConfig.ENABLE_MADNESS_VISUALS.get()) return;

        //Creative / spectator: nothing to represent.
        if (visualsSuppressedFor(player)) return;

        //Read every frame; the value drives the effects below.
        float sanity = debugApply(ClientSanityData.getSanity());
        currentSanity = sanity;
        // From 80 up, nothing below runs: tick, episodes and apparition timers all freeze until
        // sanity drops again.
        if (sanity >= 80.0f) return;

        tick++;
        GuiGraphics graphics = event.getGuiGraphics();
        int screenW = mc.m_91268_().m_85445_();
        // Intensity, computed next: sanity 40 with a config of 1.0 gives 0.5, and sanity 0 gives
        // 1.0. A config of 2.0 already hits the 1.0 clamp at 40.
        int screenH = mc.m_91268_().m_85446_();

        // Effects ramp up toward 0 sanity, scaled by the configured visual intensity.
        float intensity = Math.min(1.0f, ((80.0f - sanity) / 80.0f) * (float)(double) MimicSanityConfig.MADNESS_VISUAL_INTENSITY.get());

        // 5. Pulsing vignette - subtle edge pulse
        if (on(EffectToggles.Effect.VIGNETTE)) {
            renderPulsingVignette(graphics, screenW, screenH, intensity);
        }

        // The toggle is tested first, so with the effect off active() never runs and the episode's
        // countdown stands still.
        if (on(EffectToggles.Effect.WAVY_DISTORTION) && wavyEpisode.active(intensity)) {
            renderWavyDistortion(graphics, screenW, screenH, intensity);
        }

        //VHS glitch flashes, so it is skipped with reduced flashing
        if (!AccessibilityConfig.reducedFlashing()
                && on(EffectToggles.Effect.VHS_GLITCH)
                && vhsEpisode.active(intensity)) {
            renderVhsGlitch(graphics, screenW, screenH, intensity);
        }

        // Tiers stack: each lower band keeps every effect of the bands above it.
        if (sanity < 60f) {
            if (on(EffectToggles.Effect.DISTURBING_TEXT)) {
                renderDisturbingText(graphics, screenW, screenH, intensity, mc);
            }
            if (on(EffectToggles.Effect.GHOST_FACES)) {
                renderGhostFaces(graphics, screenW, screenH, intensity);
            }
        }

        if (sanity < 40f) {
            // These two episodes only advance below 40 sanity, so their countdowns pause between
            // 40 and 80.
            if (on(EffectToggles.Effect.DARK_VEINS) && veinsEpisode.active(intensity)) {
                renderDarkVeins(graphics, screenW, screenH, intensity);
            }
            if (on(EffectToggles.Effect.TUNNEL_VISION) && tunnelEpisode.active(intensity)) {
                renderTunnelVision(graphics, screenW, screenH, intensity);
            }
            if (on(EffectToggles.Effect.CROSSING_SHADOWS)) {
                renderCrossingShadows(graphics, screenW, screenH, intensity);
            }
        }

        if (sanity < 20f) {
            if (on(EffectToggles.Effect.LURKING_MIMIC)) {
                renderLurkingMimic(graphics, screenW, screenH, intensity, mc);
            }
        }
    }

    // ─── 5. PULSING VIGNETTE ───────────────────────────────────────────────
    private static void renderPulsingVignette(GuiGraphics g, int w, int h, float i) {
        double beat = Math.sin(tick * 0.15);
        double pulse = 0.4 + 0.6 * (0.5 + 0.5 * beat);   // keeps it from ever hitting 0, so it never blinks on/off
        // At i=1 this swings between 64 and 160.
        int maxAlpha = (int)(i * pulse * 160);
        if (maxAlpha <= 0) return;

        // thin lines drawn in from each screen edge, fading with distance
        int band = (int)(Math.min(w, h) * (0.15 + 0.25 * i));   // depth of the vignette
        // Example: a shorter side of 480 at i=1 gives 192 lines per edge. Corners get both a row
        // and a column, so they come out darker.
        for (int d = 0; d < band; d++) {
            float f = d / (float)band;
            // Quadratic fall-off: halfway in, the alpha is a quarter of the edge value.
            int a = (int)(maxAlpha * (1f - f) * (1f - f));      // eased from the edge
            int col = a << 24;                              // black edges
            g.m_280509_(0,     d,     w, d + 1, col);
            g.m_280509_(0,     h-d-1, w, h-d,   col);
            g.m_280509_(d,     0,     d + 1, h, col);
            g.m_280509_(w-d-1, 0,     w-d,   h, col);
        }
    }

    // ─── 1. WAVY / DISTORTED SCREEN ────────────────────────────────────────
    private static void renderWavyDistortion(GuiGraphics g, int w, int h, float i) {
        // Simple sinusoidal offset strips
        if (i < 0.15f) return;

        int bands = 40;
        // The +1 makes 40 bands cover the full height despite integer division. Example: h=250
        // gives 7 px bands covering 280.
        int bandH  = h / bands + 1;
        for (int t = 0; t < bands; t++) {
            int y = t * bandH;
            // Amplitude runs from 2 to 8 px with intensity. Neighbouring bands are 0.5 rad out of
            // phase, which makes the ripple.
            double wave = Math.sin(tick * 0.08 + t * 0.5) * (2f + i * 6f);
            // Faint colored tint - not just black
            int alpha = (int)(i * 22);
            int col   = (alpha << 24) | 0xA1520;      // very dark reddish
            int offX  = (int) wave;
            g.m_280509_(offX, y, w + offX, y + bandH, col);
        }
    }

    // ─── 2. DARK VEINS ──────────────────────────────────────────────────────
    // Dark jagged bands pushed in from the four screen corners.
    private static void renderDarkVeins(GuiGraphics g, int w, int h, float i) {
        if (i < 0.25f) return;

        // Reaches at most half the shorter screen side, at i=1.
        int reach = (int)(Math.min(w, h) * 0.50 * i);
        int steps = 18;
        // Strips of height 2+t overlap while translucent, so darkness builds up toward each
        // corner.
        for (int t = 0; t < steps; t++) {
            float f  = t / (float)steps;
            int   len = (int)(reach * (1f - f));       // longer bands are thinner, shorter ones taller
            int alpha = (int)(i * 90 * (1f - f));
            int col   = alpha << 24;

            // Irregular jag via sine
            int jag   = (int)(Math.sin(tick * 0.05 + t) * 6 * i);
            // top-left
            g.m_280509_(0,       0,     len + jag, 2 + t, col);
            // top-right
            g.m_280509_(w - len - jag, 0, w,       2 + t, col);
            // bottom-left
            g.m_280509_(0,       h-2-t, len + jag, h,     col);
            // bottom-right
            g.m_280509_(w-len-jag, h-2-t, w,       h,     col);
        }
    }

    // ─── 3. TUNNEL VISION ──────────────────────────────────────────────────
    // Darkens everything outside a shrinking central circle once intensity passes 0.4.
    private static void renderTunnelVision(GuiGraphics g, int w, int h, float i) {
        if (i < 0.4f) return;
        float fill = (i - 0.4f) / 0.6f;                     // 0 at intensity 0.4, 1 at 1.0
        int   cx = w/2, cy = h/2;
        // Centre-to-corner distance: at fill 0 the circle reaches the corners and almost nothing
        // is darkened.
        int   maxR = (int) Math.sqrt(cx*cx + cy*cy);
        // Example: 854x480 at i=1 gives maxR 489 and openR 220.
        int   openR = (int)(maxR * (1f - fill * 0.55f));    // radius shrinks by up to 55%

        // Two-pixel columns halve the number of draw calls.
        for (int x = 0; x < w; x += 2) {
            int dx = x - cx;
            // For columns outside the circle, half is 0 and the whole column is darkened in two
            // parts that meet at cy.
            int half = (int) Math.sqrt(Math.max(0, (double) openR*openR - dx*dx));
            int topClear  = cy - half;
            int botClear  = cy + half;

            // Runs from 60 to 150 over the drawn range 0.4..1.
            int alpha = (int)(i * 150);
            int col   = alpha << 24;
            if (topClear > 0) g.m_280509_(x, 0, x+2, topClear, col);
            if (botClear < h) g.m_280509_(x, botClear, x+2, h, col);
        }
    }

    // ─── 4. VHS GLITCH ──────────────────────────────────────────────────────
    // Bursts of shifted colored scanlines, a rolling light band and a rare faint full-screen flicker.
    private static int vhsGlitchBurst = 0;
    private static int vhsGlitchShift = 0;
    private static int vhsGlitchLineCount = 0;

    private static void renderVhsGlitch(GuiGraphics g, int w, int h, float i) {
        if (i < 0.15f) return;

        // A burst lasts a few frames; between bursts a new one is rolled each frame.
        if (vhsGlitchBurst <= 0) {
            // Per-frame start chance of i × 4%, so 4% at i=1.
            if (Math.random() > i * 0.04) return;
            // A burst lasts 4 to 8 frames and shares one base shift of up to ±20·i px.
            vhsGlitchBurst     = 4 + (int)(i * 4);
            vhsGlitchLineCount = 4 + (int)(i * 8);
            vhsGlitchShift     = (int)((Math.random() - 0.5) * 40 * i);
        }
        vhsGlitchBurst--;

        for (int n = 0; n < vhsGlitchLineCount; n++) {
            // Line positions are re-rolled every frame, so lines jump within a burst.
            int y      = (int)(Math.random() * h);
            //Lines get thicker as intensity climbs.
            int lineH  = 1 + (int)(Math.random() * 4 * i);
            // Each line jitters ±5 px around the burst's shift.
            int shift  = vhsGlitchShift + (int)((Math.random() - 0.5) * 10);
            int col    = Math.random() > 0.5 ? 0x90FF00FF : 0x9000FFFF;
            g.m_280509_(shift, y, w + shift, y + lineH, col);
        }

        // Roll horizontal band - a thin light line sweeping down the screen
        int rollY = (tick * 3) % (h + 40) - 20;
        g.m_280509_(0, rollY, w, rollY + 6, 0x30FFFFFF);

        //rare whole-frame flicker
        if (Math.random() < i * 0.08) {
            g.m_280509_(0, 0, w, h, 0x20FFFFFF);
        }
    }

    // ─── 8. GHOST FACES IN PERIPHERALS ─────────────────────────────────────
    private static int whisperFaceTimer = 0;
    private static int whisperFaceX, whisperFaceY;

    //Apparition start roll, scaled by the spacing knob.
    private static boolean apparitionRoll(double chance) {
        // The spacing value divides the chance: 2 halves it. The roll comes before the cap check,
        // so the cap is only queried on a hit.
        return Math.random() * SanityConfig.effectSpacing() < chance;
    }

    private static void renderGhostFaces(GuiGraphics g, int w, int h, float i) {
        if (i < 0.25f) return;

        if (whisperFaceTimer <= 0) {
            if (apparitionRoll(i * 0.02) && roomForOneMore()) {
                // Lives 40 to 69 frames. The spawn frame draws nothing.
                whisperFaceTimer = 40 + (int)(Math.random() * 30);
                // Appear near a side edge or near the top/bottom edge
                int side = Math.random() > 0.5 ? 1 : 0;
                // side 1 is the left or right edge at a random height; side 0 is the top or bottom
                // edge at a random x.
                whisperFaceX = side == 1
                    ? (Math.random() > 0.5 ? 20 : w - 40)
                    : (int)(Math.random() * w);
                whisperFaceY = side == 1
                    ? (int)(Math.random() * h)
                    : (Math.random() > 0.5 ? 20 : h - 40);
            }
            return;
        }
        whisperFaceTimer--;

        // sine envelope over the remaining time
        float lifeLeft = whisperFaceTimer / 70f;
        // Divides by 70, the longest life, not the rolled one. A 40-frame face starts near full
        // strength (sin(39/70·π) ≈ 0.98) and only fades out.
        float env = (float) Math.sin(lifeLeft * Math.PI);
        int alpha = (int)(env * i * 180);
        // The last frame, with a timer of 0, lands here.
        if (alpha <= 0) return;

        drawGhostFace(g, whisperFaceX, whisperFaceY, alpha);
    }

    private static void drawGhostFace(GuiGraphics g, int x, int y, int alpha) {
        int col = (alpha << 24) | 0xE0E0E0;
        int dark = (alpha << 24);
        // skull shape out of rects
        // outline
        g.m_280509_(x-6, y-8, x+22, y+20, (alpha / 3) << 24);   // faint outer shadow
        // eye sockets (dark)
        g.m_280509_(x,    y,   x+4,  y+6, dark);
        g.m_280509_(x+12, y,   x+16, y+6, dark);
        // eye spark (light)
        g.m_280509_(x+1,  y+1, x+3,  y+3, col);
        g.m_280509_(x+13, y+1, x+15, y+3, col);
        // mouth (dark)
        g.m_280509_(x+2,  y+12,x+14, y+14, dark);
        g.m_280509_(x+4,  y+14,x+12, y+16, dark);
    }

    // ─── 9. QUICK CROSSING SHADOWS (different from edge pulse) ─────────────
    private static int crossShadowTimer = 0;
    private static float crossShadowX, crossShadowDir;

    private static void renderCrossingShadows(GuiGraphics g, int w, int h, float i) {
        if (i < 0.3f) return;

        if (crossShadowTimer <= 0) {
            if (apparitionRoll(i * 0.015) && roomForOneMore()) {
                crossShadowTimer = 25;
                // Starts 60 px beyond either edge, off screen.
                crossShadowX     = Math.random() > 0.5 ? -60f : w + 60;
                crossShadowDir   = crossShadowX < 0 ? 1f : -1f;
                return;
            }
            return;
        }
        crossShadowTimer--;
        crossShadowX += crossShadowDir * (w + 120) / 25f;  // move across in 25 frames

        // half the screen height, centred vertically
        int shadowH = (int)(h * 0.50);
        int shadowY = h / 2 - shadowH / 2;
        // Runs from 36 to 120 over the drawn range 0.3..1.
        int alpha   = (int)(i * 120);
        int col     = alpha << 24;
        int top     = (int) crossShadowX;

        // shadow shape: wide body + narrower head
        g.m_280509_(top,      shadowY + 12, top + 22, shadowY + shadowH,     col);  // body
        g.m_280509_(top + 4,  shadowY,      top + 18, shadowY + 14,          col);  // head
    }

    // ─── 10. DISTURBING TEXT FLASHES ───────────────────────────────────────
    private static int disturbingTextTimer = 0;
    private static String disturbingText = "";
    private static final String[] TEXTS = {
        "THEY'RE WATCHING", "RUN", "DON'T LOOK BACK",
        "THEY'RE HERE", "IT'S NOT REAL", "BEHIND YOU",
        "HELP ME", "THEY'RE COMING", "DON'T TRUST IT",
        "WAKE UP", "YOU'RE ALONE"
    };

    private static void renderDisturbingText(GuiGraphics g, int w, int h, float i, Minecraft mc) {
        // No intensity floor here; the chance itself shrinks with intensity.
        if (disturbingTextTimer <= 0) {
            if (apparitionRoll(i * 0.012) && roomForOneMore()) {
                disturbingTextTimer = 50;
                disturbingText = TEXTS[(int)(Math.random() * TEXTS.length)];
                return;
            }
            return;
        }
        disturbingTextTimer--;

        // The envelope matches the 50-frame life, so the text fades in, peaks mid-way and fades
        // out.
        float lifeLeft = disturbingTextTimer / 50f;
        float env = (float) Math.sin(lifeLeft * Math.PI);
        int alpha = (int)(env * 255);
        if (alpha <= 20) return;

        int col = (alpha << 24) | 0xAA0000;   // dark red text
        int tw  = mc.f_91062_.m_92895_(disturbingText);
        // sin of the integer timer jumps each frame, making a ±3 px horizontal jitter.
        int tx  = (w - tw) / 2 + (int)(Math.sin(disturbingTextTimer) * 3);
        int ty  = h/2 - 30;
        g.m_280056_(mc.f_91062_, disturbingText, tx, ty, col, true);
    }

    // ─── 11. LURKING MIMIC (edge peek) ─────────────────────────────────────
    private static int lurkerTimer = 0;
    /**
     * Always set together with lurkerTimer before it is read, so the divisor is never 0.
     */
    private static int lurkerLife  = 60;
    private static int lurkerX, lurkerY;
    private static String lurkerText = "";

    private static final String[] LURKER_TEXTS = {
        "i'm not one of them...", "come here...", "i've seen you...",
        "there are many of us...", "don't go...",
        "can you see me?...", "shhh..."
    };

    // Worst tier only (sanity < 20).
    private static void renderLurkingMimic(GuiGraphics g, int w, int h, float i, Minecraft mc) {
        // With a config of 1.0 this always passes below 20 sanity (0.75 at 20). With 0.5 it passes
        // only at sanity 0.
        if (i < 0.5f) return;

        if (lurkerTimer <= 0) {
            if (apparitionRoll(i * 0.01) && roomForOneMore()) {
                lurkerTimer = lurkerLife = 60;
                // Spawn peeking from left or right edge
                boolean side = Math.random() > 0.5;
                // Same placement as debugForceLurker.
                lurkerX = side ? 10    : w - 40;
                lurkerY = h / 2 - 20 + (int)((Math.random() - 0.5) * h * 0.4);
                lurkerText = LURKER_TEXTS[(int)(Math.random() * LURKER_TEXTS.length)];
            }
            return;
        }
        lurkerTimer--;

        // Uses the life the lurker was spawned with, so a forced 400-frame peek gets a 400-frame
        // envelope.
        float lifeLeft = (float) lurkerTimer / lurkerLife;
        float env = (float) Math.sin(lifeLeft * Math.PI);
        int alpha = (int)(env * i * 200);
        if (alpha <= 10) return;

        int col = alpha << 24;

        // Tiny silhouette peeking from the edge
        // body
        g.m_280509_(lurkerX,   lurkerY + 10, lurkerX + 20, lurkerY + 44, col);
        // head
        g.m_280509_(lurkerX + 3, lurkerY,    lurkerX + 17, lurkerY + 12, col);
        // eyes
        int eyeCol = (alpha << 24) | 0xFF3030;
        g.m_280509_(lurkerX + 6,  lurkerY + 4, lurkerX + 8,  lurkerY + 6, eyeCol);
        g.m_280509_(lurkerX + 12, lurkerY + 4, lurkerX + 14, lurkerY + 6, eyeCol);

        // Text beside the silhouette, on the side facing the screen centre,
        // fading with the same alpha as the peek.
        int textCol = (alpha << 24) | 0xBBAACC;
        int textW = mc.f_91062_.m_92895_(lurkerText);
        // Places the text on the side facing away from the edge the silhouette hugs.
        int textX = (lurkerX < w / 2)
                ? lurkerX + 24
                : lurkerX - textW - 4;
        g.m_280056_(mc.f_91062_, lurkerText, textX, lurkerY + 18, textCol, true);
    }
}

package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.client.event.MadnessVisualEffects;
import com.lannoto.insanitywithothers.client.event.SanityRandomEvents;
import com.lannoto.insanitywithothers.client.event.SanityScreenEffects;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;
import com.lannoto.insanitywithothers.core.SanityConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.standin.Launcher;

/**
 * CLIENT-FX: the hallucinations, drawn into the recording HUD (`hud`) and the camera events. Random rolls are made
 * certain through the mod's own settings (chance 1 each tick, effect switches) or fired through its public triggers.
 */
class ClientEffectsJobsTest {
    private final Launcher game = fresh();
    private final List<Runnable> undo = new ArrayList<>();

    private static Launcher fresh() {
        Launcher game = GameTestSupport.startPinned();
        GameTestSupport.run(game, "wait 1");
        return game;
    }

    @AfterEach
    void restore() {
        GameTestSupport.unpin();
        for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        if (AccessibilityConfig.reducedFlashing()) GameTestSupport.run(game, "/iwosafe off");
    }

    private <T> void set(ForgeConfigSpec.ConfigValue<T> value, T to) {
        T was = value.get();
        value.set(to);
        undo.add(() -> value.set(was));
    }

    /** Every effect switched off but these. */
    private void only(EffectToggles.Effect... kept) {
        List<EffectToggles.Effect> keep = List.of(kept);
        for (EffectToggles.Effect e : EffectToggles.Effect.values()) {
            boolean was = EffectToggles.on(e);
            EffectToggles.set(e, keep.contains(e));
            undo.add(() -> EffectToggles.set(e, was));
        }
    }

    /** A roll every tick that always fires, in every band. */
    private void rollEveryTick() {
        set(SanityConfig.EVENT_CHANCE_60, 1.0);
        set(SanityConfig.EVENT_CHANCE_40, 1.0);
        set(SanityConfig.EVENT_INTERVAL_60, 1);
        set(SanityConfig.EVENT_INTERVAL_40, 1);
        set(SanityConfig.EFFECT_SPACING, 0.25);
    }

    private String hud() {
        return GameTestSupport.run(game, "hud");
    }

    private int running() {
        return SanityScreenEffects.activeCount() + MadnessVisualEffects.activeVisualCount();
    }

    /** CLIENT-FX-1: nothing at 80 and above; below it the rolls fire, only the first ring's glitches from 60 to 80; creative players are spared. */
    @Test
    void eventRollsByBandNotInCreative() {
        rollEveryTick();
        set(SanityConfig.MAX_CONCURRENT_60, 0);
        String calm = GameTestSupport.run(game, "/sanity set 90", "wait 100");
        assertEquals(0, running());
        assertTrue(GameTestSupport.lines(calm, "[sound]").isEmpty(), calm);

        GameTestSupport.run(game, "/gamemode creative", "/sanity set 30", "wait 100");
        assertEquals(0, SanityScreenEffects.activeCount(), "creative players see nothing");
        assertEquals(30f, ClientSanityData.getSanity(), 0.001f);

        GameTestSupport.run(game, "/gamemode survival", "/sanity set 70");
        boolean fired = false;
        for (int i = 0; i < 100; i++) {
            String out = GameTestSupport.run(game, "wait 1");
            fired |= SanityScreenEffects.activeCount() > 0 || out.contains("[sound] insanitywithothers:breath");
            assertNull(SanityScreenEffects.overlayText, "no words on screen above 60");
            assertFalse(SanityScreenEffects.showSkull || SanityScreenEffects.showColorblind, "no heavy effects above 40");
        }
        assertTrue(fired, "an effect fired at 70");
    }

    /** CLIENT-FX-1 rules: switched-off effects never fire, and leaving the world clears whatever runs. */
    @Test
    void switchedOffNeverFiresAndLeavingClears() {
        rollEveryTick();
        only();
        String out = GameTestSupport.run(game, "/sanity set 3", "wait 200");
        assertEquals(0, running());
        assertTrue(GameTestSupport.lines(out, "[chat]").stream().allMatch(l -> l.contains("Sanity set")), out);
        undo.forEach(Runnable::run);
        undo.clear();

        SanityScreenEffects.triggerRedFlash(200);
        SanityScreenEffects.triggerMouseInvert(200);
        GameTestSupport.run(game, "/iwotest sanity 5", "/iwotest lurker", "wait 2");
        assertTrue(running() >= 3);
        boolean inverted = Minecraft.m_91087_().f_91066_.m_231820_().m_231551_();
        game.stop();
        assertEquals(0, running());
        assertNull(MadnessVisualEffects.debugGetSanityOverride());
        assertNotEquals(inverted, Minecraft.m_91087_().f_91066_.m_231820_().m_231551_(), "the mouse is given back");
    }

    /** CLIENT-FX-2: red, black, grey, inverted, static and part blackouts draw until they end; safe mode stops the flashing ones. */
    @Test
    void flashesDrawUntilTheyEnd() {
        GameTestSupport.run(game, "/sanity set 90");
        SanityScreenEffects.triggerRedFlash(10);
        SanityScreenEffects.triggerBlackScreen(10);
        SanityScreenEffects.triggerBWMode(10);
        SanityScreenEffects.triggerInvert(10);
        SanityScreenEffects.triggerGlitchPixel(480, 270, 10);
        SanityScreenEffects.triggerPartialBlackout(480, 270, 10);
        SanityRandomEvents.forceColorblind(1, 10);
        String on = hud();
        assertTrue(on.contains("blit 0,0 480x270 insanitywithothers:textures/hud/red_overlay.png"), on);
        assertTrue(on.contains("blit 0,0 480x270 insanitywithothers:textures/hud/invert_overlay.png"), on);
        assertTrue(on.contains("fill 0,0 480x270 #99333333"), "grey wash: " + on);
        int alpha = (int) (SanityConfig.MILD_BLACK_SCREEN_OPACITY.get() * 255);
        assertTrue(on.contains(String.format("fill 0,0 480x270 #%02X000000", alpha)), "black screen: " + on);
        assertTrue(on.contains("4x4 #FFFF0000"), "static pixel: " + on);
        assertTrue(on.lines().anyMatch(l -> l.matches(".*fill \\d+,\\d+ (9[6-9]|1[0-9]{2})x(5[4-9]|[6-9][0-9]|10[0-7]) #FF000000")), "part blackout: " + on);
        assertEquals("insanitywithothers:shaders/post/colorblind_deuteranopia.json",
                String.valueOf(Minecraft.m_91087_().f_91063_.currentEffect()));

        GameTestSupport.run(game, "wait 11");
        String off = hud();
        assertFalse(off.contains("red_overlay") || off.contains("invert_overlay") || off.contains("480x270 #"), off);
        assertNull(Minecraft.m_91087_().f_91063_.currentEffect(), "colour-blind filter removed");

        GameTestSupport.run(game, "/iwosafe on");
        SanityScreenEffects.triggerRedFlash(10);
        SanityScreenEffects.triggerBlackScreen(10);
        SanityScreenEffects.triggerInvert(10);
        SanityScreenEffects.triggerBWMode(10);
        String safe = hud();
        assertFalse(safe.contains("red_overlay") || safe.contains("invert_overlay"), safe);
        assertTrue(safe.contains("fill 0,0 480x270 #99333333"), "the grey wash is no flash: " + safe);
    }

    /** CLIENT-FX-3: a rolled whisper writes your name in red mid-screen; a skull fades in and out in the middle. */
    @Test
    void apparitionsOfWordsNameAndSkull() {
        rollEveryTick();
        only(EffectToggles.Effect.GHOSTLY_WHISPER);
        GameTestSupport.run(game, "/sanity set 50", "wait 2");
        String words = SanityScreenEffects.overlayText;
        assertTrue(words != null && words.contains("Dev"), "whisper: " + words);
        assertTrue(hud().contains("\"" + words + "\""));

        SanityRandomEvents.forceSkull(100);
        GameTestSupport.run(game, "wait 50");
        assertTrue(hud().contains("blit 176,71 128x128 insanitywithothers:textures/hud/skeleton_head.png"));
        GameTestSupport.run(game, "wait 51");
        assertFalse(hud().contains("skeleton_head"));
    }

    /** CLIENT-FX-4: tilt and half-turn flip, zoom snaps and a frozen view, all on the camera only. */
    @Test
    void cameraTiltsFlipsZoomsAndFreezes() {
        GameTestSupport.run(game, "/sanity set 90");
        SanityScreenEffects.triggerScreenFlipInstant(20);
        SanityScreenEffects.triggerFovChange(-20f, 20);
        assertEquals(180f, camera(0, 0).getRoll());
        assertEquals(50.0, fov(), 0.001);
        assertTrue(hud().contains("roll 180.0 fov 50.0"), "the frame is drawn upside down and zoomed in");
        GameTestSupport.run(game, "wait 21");
        assertEquals(0f, camera(0, 0).getRoll());
        assertEquals(70.0, fov(), 0.001);

        SanityScreenEffects.triggerScreenFlipGradual(40);
        GameTestSupport.run(game, "wait 20");
        float half = camera(0, 0).getRoll();
        assertTrue(half > 60f && half < 120f, "half way round: " + half);

        // The rubberband holds the view where it was, whatever the player does, then lets go.
        GameTestSupport.run(game, "/iwotest rubberband", "wait 1");
        game.localPlayer().m_146922_(90f);
        assertNotEquals(90f, camera(90f, 0).getYaw());
        GameTestSupport.run(game, "wait 41");
        assertEquals(90f, camera(90f, 0).getYaw());
    }

    private ViewportEvent.ComputeCameraAngles camera(float yaw, float pitch) {
        ViewportEvent.ComputeCameraAngles e = new ViewportEvent.ComputeCameraAngles(0f, yaw, pitch, 0f);
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    private double fov() {
        ViewportEvent.ComputeFov e = new ViewportEvent.ComputeFov(0f, 70.0);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getFOV();
    }

    /** CLIENT-FX-5: below 20 a movement key is held for you and let go again; the view is dragged round; the mouse turns upside down for a while. */
    @Test
    void lostControlHoldsAKeyAndInvertsTheMouse() {
        set(SanityConfig.EFFECT_SPACING, 0.25);
        set(SanityConfig.MAX_CONCURRENT_10, 0);
        only(EffectToggles.Effect.FORCED_MOVEMENT);
        GameTestSupport.run(game, "/sanity set 15");
        KeyMapping held = null;
        int heldFor = 0;
        for (int i = 0; i < 300 && (held == null || held.m_90857_()); i++) {
            GameTestSupport.run(game, "wait 1");
            for (KeyMapping k : Minecraft.m_91087_().f_91066_.f_92059_) if (held == null && k.m_90857_()) held = k;
            if (held != null) heldFor++;
        }
        assertTrue(held != null, "a key was held");
        assertFalse(held.m_90857_(), "and let go");
        assertTrue(heldFor >= SanityConfig.FORCED_MOVEMENT_MIN_TICKS.get() && heldFor <= SanityConfig.FORCED_MOVEMENT_MAX_TICKS.get() + 1,
                "held for " + heldFor);

        // Below 40 the view is yanked round toward what is behind you; the server sees the player turn.
        undo.forEach(Runnable::run);
        undo.clear();
        set(SanityConfig.EVENT_CHANCE_20, 1.0);
        set(SanityConfig.EVENT_INTERVAL_20, 1);
        set(SanityConfig.MAX_CONCURRENT_20, 0);
        only(EffectToggles.Effect.WHIP_PAN_LOOK);
        GameTestSupport.run(game, "/sanity set 30");
        float turned = 0;
        for (int i = 0; i < 20; i++) {
            GameTestSupport.run(game, "wait 1");
            turned = Math.max(turned, Math.abs(net.minecraft.util.Mth.m_14177_(game.player().m_146908_())));
        }
        assertTrue(turned >= 120f, "turned " + turned);

        boolean before = Minecraft.m_91087_().f_91066_.m_231820_().m_231551_();
        SanityScreenEffects.triggerMouseInvert(20);
        assertEquals(!before, Minecraft.m_91087_().f_91066_.m_231820_().m_231551_());
        GameTestSupport.run(game, "wait 21");
        assertEquals(before, Minecraft.m_91087_().f_91066_.m_231820_().m_231551_());
    }

    /** CLIENT-FX-6: the F3 screen lies about where you are (not in creative), the hotbar shows a false item, frames close in. */
    @Test
    void lyingScreens() {
        Minecraft.m_91087_().f_91066_.f_92063_ = true;
        try {
            String truth = xyz(hud());
            GameTestSupport.run(game, "/iwotest f3lie");
            String lie = xyz(hud());
            assertNotEquals(truth, lie);
            double[] t = coords(truth), l = coords(lie);
            assertTrue(Math.abs(t[0] - l[0]) >= 40 && Math.abs(t[2] - l[2]) >= 40 && Math.abs(t[1] - l[1]) >= 3, lie);
            game.player().setGameMode("creative");
            GameTestSupport.run(game, "wait 1");
            assertEquals(truth, xyz(hud()), "creative players are told the truth");
            game.player().setGameMode("survival");
            GameTestSupport.run(game, "wait 400");
            assertEquals(truth, xyz(hud()), "the lie ends");
        } finally {
            Minecraft.m_91087_().f_91066_.f_92063_ = false;
        }

        // Bars vanish: some of health, food, armour, experience and air are not drawn for a while.
        List<VanillaGuiOverlay> bars = List.of(VanillaGuiOverlay.PLAYER_HEALTH, VanillaGuiOverlay.FOOD_LEVEL,
                VanillaGuiOverlay.ARMOR_LEVEL, VanillaGuiOverlay.EXPERIENCE_BAR, VanillaGuiOverlay.AIR_LEVEL);
        SanityScreenEffects.triggerHudGlitch(20);
        assertTrue(drawnBars(bars) < 5, "a bar vanished");
        GameTestSupport.run(game, "wait 21", "hud");
        assertEquals(5, drawnBars(bars));

        GameTestSupport.run(game, "/iwotest hotbar");
        String bar = hud();
        assertTrue(bar.lines().anyMatch(l -> l.matches(".*item \\d+,251 minecraft:.*")), bar);
        assertTrue(bar.contains("minecraft:textures/gui/widgets.png"), bar);

        GameTestSupport.run(game, "/iwotest frame 2", "wait 100");
        String cam = hud();
        assertTrue(cam.contains("\"REC\""), cam);
        GameTestSupport.run(game, "/iwotest frame 0", "wait 100");
        assertTrue(hud().contains("fill 0,0 480x32 #FF000000"), "letterbox bars");

        // A container screen shakes below 40, and keeps still in safe mode.
        GameTestSupport.run(game, "/sanity set 90", "hold insanitywithothers:coin_purse", "use");
        String still = GameTestSupport.run(game, "screen");
        GameTestSupport.run(game, "/sanity set 5", "wait 1");
        assertTrue(GameTestSupport.run(game, "screen", "screen", "screen").lines().anyMatch(l -> l.contains("\"Coin Purse\"")
                && !still.contains(l)), "the purse screen shakes");
        GameTestSupport.run(game, "/iwosafe on");
        String safe = GameTestSupport.run(game, "screen", "screen", "screen");
        assertTrue(safe.lines().filter(l -> l.contains("\"Coin Purse\"")).allMatch(still::contains), safe);
    }

    /** How many of these overlays a fresh HUD frame drew (their Post event comes only when drawn). */
    private int drawnBars(List<VanillaGuiOverlay> bars) {
        java.util.Set<Object> drawn = new java.util.HashSet<>();
        java.util.function.Consumer<RenderGuiOverlayEvent.Post> listener = e -> drawn.add(e.getOverlay());
        MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, RenderGuiOverlayEvent.Post.class, listener);
        try {
            hud();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        return (int) bars.stream().filter(b -> drawn.contains(b.type())).count();
    }

    private static String xyz(String hud) {
        return hud.lines().filter(l -> l.contains("\"XYZ:")).findFirst().orElseThrow();
    }

    private static double[] coords(String line) {
        String[] p = line.substring(line.indexOf("XYZ: ") + 5, line.length() - 1).split(" / ");
        return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])};
    }

    /** CLIENT-FX-7: fake chat lines from you or "???" and fake join lines show in your chat only; low down footsteps and whispers come. */
    @Test
    void phantomChatAndSounds() {
        rollEveryTick();
        only(EffectToggles.Effect.FAKE_CHAT, EffectToggles.Effect.FAKE_JOIN_LEAVE);
        noMimics();
        String out = GameTestSupport.run(game, "/sanity set 50", "wait 40");
        List<String> chat = GameTestSupport.lines(out, "[chat]").stream().filter(l -> !l.contains("Sanity set")).toList();
        assertFalse(chat.isEmpty(), out);
        assertTrue(chat.stream().allMatch(l -> l.startsWith("[chat] <Dev>") || l.startsWith("[chat] <???>")
                || l.matches("\\[chat\\] .+ (joined|left) the game")), chat::toString);
        // Alone, no line is put in a friend's mouth (those go out under a real nearby player's name).
        assertTrue(chat.stream().noneMatch(l -> l.contains("hey, you okay?") || l.contains("wait for me.")
                || l.contains("where'd you go?") || l.contains("come back here.")), chat::toString);

        undo.forEach(Runnable::run);
        undo.clear();
        set(SanityConfig.EFFECT_SPACING, 0.25);
        only();
        String low = GameTestSupport.run(game, "/sanity set 3", "wait 200");
        // The client's own stings (the server's whispers have other names).
        long stings = low.lines().filter(l -> l.matches("\\[sound\\] insanitywithothers:(whisper_|footsteps|scream_|breath_|glitch_|ambient_).*")).count();
        assertTrue(stings >= 2, "micro events: " + low);
    }

    /** CLIENT-FX-8: below 80 the vignette draws; the lurker only below 20; the /iwotest sanity preview leaves the real value alone. */
    @Test
    void constantMadnessByPreviewSanity() {
        GameTestSupport.run(game, "/sanity set 95", "wait 1");
        assertFalse(hud().contains("fill 0,0 480x1 #"), "no vignette at 95");

        String msg = GameTestSupport.run(game, "/iwotest sanity 30", "wait 5");
        assertTrue(msg.contains("[iwotest]"), msg);
        assertEquals(95f, ClientSanityData.getSanity(), 1f);
        assertTrue(hud().contains("fill 0,0 480x1 #"), "vignette at 30");

        String refused = GameTestSupport.run(game, "/iwotest lurker");
        assertTrue(refused.contains("will NOT draw"), refused);
        GameTestSupport.run(game, "/iwotest sanity 5", "/iwotest lurker", "wait 100");
        assertTrue(hud().lines().anyMatch(l -> l.matches(".*fill (10|440),\\d+ 20x34 #.*")), "the lurker's body at an edge");

        GameTestSupport.run(game, "/iwotest sanity clear", "wait 2");
        assertFalse(hud().contains("fill 0,0 480x1 #"), "back to the real 95");
    }

    /** CLIENT-FX-8: below 40 a creature is drawn with another creature's looks (forced for all here); above, as itself. */
    @Test
    void creaturesDrawnAsOthersBelowForty() {
        noMimics();
        GameTestSupport.run(game, "summon minecraft:cow 3 -60 0", "/sanity set 30", "wait 1", "/sanity set 60", "/iwotest illusions force", "wait 1");
        assertEquals(List.of("minecraft:textures/entity/cow.png"), textures());
        GameTestSupport.run(game, "/sanity set 30", "wait 1");
        List<String> drawn = textures();
        assertEquals(1, drawn.size(), drawn::toString);
        assertNotEquals("minecraft:textures/entity/cow.png", drawn.get(0));
        // Only the drawing changes: the cow is still a cow where it stands.
        assertTrue(GameTestSupport.run(game, "entities").contains("(minecraft:cow) at 3.0 -60.0 0.0"));
        GameTestSupport.run(game, "/iwotest illusions off");
    }

    /** `hud` names the colour-blind post effect and the inverted mouse (CLIENT-FX-2, -5) and a creature drawn as another,
     *  forced before sanity falls and re-rolled on its timer (CLIENT-FX-8). */
    @Test
    void hudNamesPostEffectMouseAndDisguises() {
        set(SanityConfig.EVENT_CHANCE_5, 1.0);
        set(SanityConfig.EVENT_INTERVAL_5, 1);
        set(SanityConfig.MAX_CONCURRENT_5, 0);
        set(SanityConfig.ENTITY_ILLUSION_REROLL_MIN_TICKS, 20);
        set(SanityConfig.ENTITY_ILLUSION_REROLL_MAX_TICKS, 20);
        only(EffectToggles.Effect.COLORBLIND, EffectToggles.Effect.MOUSE_INVERT, EffectToggles.Effect.ENTITY_ILLUSION);
        noMimics();
        GameTestSupport.run(game, "summon minecraft:cow 3 -60 0", "/iwotest illusions force", "/sanity set 3");
        java.util.Set<String> disguises = new java.util.HashSet<>();
        String out = "";
        // A window begun in an earlier game runs out first (up to the default 600 ticks).
        for (int i = 0; i < 40 && disguises.size() < 2; i++) {
            out = GameTestSupport.run(game, "wait 21", "hud");
            assertTrue(out.contains("minecraft:cow drawn as"), out);
            out.lines().filter(l -> l.contains("minecraft:cow drawn as")).forEach(disguises::add);
        }
        GameTestSupport.run(game, "/iwotest illusions off");
        assertTrue(out.contains("post effect insanitywithothers:shaders/post/colorblind_") && out.contains("mouse inverted"), out);
        assertTrue(disguises.size() > 1, "re-rolled: " + disguises);
    }

    /** No mimics about (wild ones may have come with the first chunks). */
    private void noMimics() {
        for (var e : game.level().allEntities()) if (e instanceof com.lannoto.insanitywithothers.common.entity.PlayerMimic) e.m_146870_();
    }

    /** The body textures the last frame's entity renderers asked for. */
    private List<String> textures() {
        return Minecraft.m_91087_().lastWorld().asked().stream().map(t -> String.valueOf(t.texture()))
                .filter(t -> t.contains("textures/entity")).toList();
    }
}

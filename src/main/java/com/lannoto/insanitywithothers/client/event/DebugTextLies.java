package com.lannoto.insanitywithothers.client.event;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side F3 "lie" state.
 *
 * <p>{@link #trigger(int)} starts a time-bounded period during which the vanilla
 * XYZ / Block / Chunk debug lines are rewritten with randomly offset coordinates
 * every frame. The real player position is never changed — only what the debug
 * overlay displays is a lie.
 *
 * <p>When the timer runs out the lines revert to the true position automatically,
 * because the event handler only substitutes values while {@link #lieTimer} is
 * positive.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class DebugTextLies {

    private DebugTextLies() {}

    /** Shared RNG for generating the visual offsets. */
    private static final Random RANDOM = new Random();

    /** Ticks of lying remaining. 0 = truthful readings. */
    private static int lieTimer = 0;

    // The current per-axis lie offsets, kept constant for the duration of one trigger
    // so the fake coordinates read as one stable "wrong" position, not jittering line by line.
    private static double offsetX;
    private static double offsetY;
    private static double offsetZ;

    /**
     * Starts (or refreshes) a lying period of the given tick duration, picking a
     * fresh random offset.
     */
    public static void trigger(int durationTicks) {
        // Retriggering replaces the remaining time rather than adding to it, so a shorter call can
        // cut an active lie short. It also re-rolls the offsets.
        lieTimer = durationTicks;
        // Example: nextDouble 0.5 gives 40 + 0.5 × 360 = 220 blocks, with a random sign, so ±220.
        offsetX = signedOffset(40.0, 400.0);  // 40 to 400 blocks either way
        offsetZ = signedOffset(40.0, 400.0);
        offsetY = signedOffset(3.0, 18.0);
    }

    /** A random double magnitude in [min,max) with a random sign. */
    private static double signedOffset(double min, double max) {
        double magnitude = min + RANDOM.nextDouble() * (max - min);
        return RANDOM.nextBoolean() ? magnitude : -magnitude;
    }

    /** True while coordinates are being falsified. */
    public static boolean isLying() {
        return lieTimer > 0;
    }

    /** Clears any active lie immediately. */
    public static void clear() {
        lieTimer = 0;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only in END makes the timer drop once per client tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (lieTimer <= 0) return;

        Minecraft mc = Minecraft.m_91087_();
        // Lying requires an active world; drop the state if the player is gone.
        if (mc.f_91074_ == null) {
            // The lie is dropped on leaving the world, so it cannot carry into the next one.
            lieTimer = 0;
            return;
        }

        // Pause-friendly: only count down while the game is unpaused.
        if (mc.m_91104_()) return;

        lieTimer--;
    }

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        if (lieTimer <= 0) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // Creative and spectator players are left alone, so the trick only bites
        // survival / adventure players.
        if (player.m_7500_() || player.m_5833_()) return;

        // The falsified world position (real position + stable offsets).
        double fx = player.m_20185_() + offsetX;
        double fy = player.m_20186_() + offsetY;
        double fz = player.m_20189_() + offsetZ;

        List<String> left = event.getLeft();

        // XYZ line: e.g. "XYZ: 123.456 / 64.00000 / -789.012"
        replacePrefixed(left, "XYZ:",
                String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", fx, fy, fz));

        // Block line: e.g. "Block: 123 64 -789 [11 0 11]"
        int bx = (int) Math.floor(fx);
        int by = (int) Math.floor(fy);
        int bz = (int) Math.floor(fz);
        // The & 15 keeps the in-chunk position at 0–15 even when negative: -20 & 15 = 12.
        replacePrefixed(left, "Block:",
                String.format(Locale.ROOT, "Block: %d %d %d [%d %d %d]",
                        bx, by, bz, bx & 15, by & 15, bz & 15));

        // Chunk line: e.g. "Chunk: 7 4 -49 [7 15 in r.0.-2.mca]"
        int cx = bx >> 4;
        int cz = bz >> 4;
        replacePrefixed(left, "Chunk:",
                String.format(Locale.ROOT, "Chunk: %d %d %d [%d %d in r.%d.%d.mca]",
                        cx, by >> 4, cz, cx & 31, cz & 31, cx >> 5, cz >> 5));
    }

    /**
     * Replaces, in place, the first line in the given overlay section that begins
     * with the given prefix. Vanilla labels these lines with fixed prefixes, so this
     * is robust to the trailing values changing each frame.
     */
    private static void replacePrefixed(List<String> lines, String prefix, String replacement) {
        if (lines == null) return;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Only the first matching line is changed. Null entries are skipped.
            if (line != null && line.startsWith(prefix)) {
                lines.set(i, replacement);
                return;
            }
        }
    }
}

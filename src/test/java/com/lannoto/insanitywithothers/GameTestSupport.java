package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Witness;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** Starts the stand-in game with the mod, as the launcher does, and reads what the player saw. */
public final class GameTestSupport {
    private GameTestSupport() {}

    /** A fresh game (server, level, operator player and client) in target/run. */
    public static Launcher start() {
        Console.clear();
        return Launcher.start(Path.of("target", "run"));
    }

    /** A fresh game whose mimics are only the test's own: no wild ones spawning in new chunks, none born a bandit by chance (8% by default). */
    public static Launcher startPinned() {
        Launcher game = start();
        MimicDebug.setSpawningPaused(true);
        PlayerInteractionConfig.BORN_HOSTILE_PERCENT.set(0);
        return game;
    }

    /** Undoes startPinned's settings (call after each test). */
    public static void unpin() {
        MimicDebug.setSpawningPaused(false);
        PlayerInteractionConfig.BORN_HOSTILE_PERCENT.set(8);
    }

    /** Runs the inputs in order and returns all lines they printed, one text. */
    public static String run(Launcher game, String... inputs) {
        StringBuilder out = new StringBuilder();
        for (String input : inputs) {
            for (String line : game.input(input)) out.append(line).append('\n');
        }
        String text = out.toString();
        assertTrue(!text.contains("[error]"), () -> "the game failed:\n" + text);
        return text;
    }

    /** As run, but the lines as the game wrote them, with their colour codes (\u00A7a...). */
    public static String runCoded(Launcher game, String... inputs) {
        int from = Console.codedLines().size();
        run(game, inputs);
        List<String> all = Console.codedLines();
        return String.join("\n", all.subList(Math.min(from, all.size()), all.size())) + "\n";
    }

    /** Uses a spawn egg on the ground at x z, as the player does, and returns the new mimic. */
    public static PlayerMimic egg(Launcher game, int x, int z) {
        List<PlayerMimic> before = mimics(game);
        run(game, "hold insanitywithothers:neutral_mimic_spawn_egg", "useon " + x + " -61 " + z);
        return mimics(game).stream().filter(m -> !before.contains(m)).findFirst().orElseThrow();
    }

    /** The living mimics of the level. */
    public static List<PlayerMimic> mimics(Launcher game) {
        return game.level().allEntities().stream().filter(e -> e instanceof PlayerMimic && !e.m_213877_())
                .map(e -> (PlayerMimic) e).toList();
    }

    /** The player waits (up to 5 seconds) until these mimics are watching them, as a player waits to be seen. */
    public static void watchedBy(Launcher game, PlayerMimic... ms) {
        for (int i = 0; i < 20 && !Arrays.stream(ms).allMatch(m -> Witness.saw(m, game.player())); i++) run(game, "wait 5");
        assertTrue(Arrays.stream(ms).allMatch(m -> Witness.saw(m, game.player())), "not watched");
    }

    /** A mimic spawned as the spawn egg does, at x y z of the flat level. */
    public static PlayerMimic mimic(Launcher game, double x, double y, double z) {
        PlayerMimic mimic = IWOMod.NEUTRAL_MIMIC.get().m_20615_(game.level());
        mimic.m_7678_(x, y, z, 0.0F, 0.0F);
        mimic.m_6518_(game.level(), game.level().m_6436_(mimic.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        game.level().m_7967_(mimic);
        return mimic;
    }

    /** The input that takes the player up to within reach of e (1.5 blocks on its -x side). */
    public static String stepTo(Entity e) {
        return String.format(Locale.ROOT, "tp %.1f %.1f %.1f", e.m_20185_() - 1.5, e.m_20186_(), e.m_20189_());
    }

    /** The click input for a button, by its label as the player reads it. */
    public static String click(String key, Object... args) {
        return "click " + I18n.m_118938_(key, args);
    }

    /** An item's id as the hold input takes it, e.g. "minecraft:bread". */
    public static String itemId(Item item) {
        return BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    /** Lines of a printed text that start with the given kind, e.g. "[chat]". */
    public static List<String> lines(String text, String kind) {
        return text.lines().filter(l -> l.startsWith(kind)).toList();
    }
}

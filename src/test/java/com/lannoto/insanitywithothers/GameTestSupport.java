package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.standin.Launcher;

/** Starts the stand-in game with the mod, as the launcher does, and reads what the player saw. */
public final class GameTestSupport {
    private GameTestSupport() {}

    /** A fresh game (server, level, operator player and client) in target/run. */
    public static Launcher start() {
        return Launcher.start(Path.of("target", "run"));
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

    /** A mimic spawned as the spawn egg does, at x y z of the flat level. */
    public static PlayerMimic mimic(Launcher game, double x, double y, double z) {
        PlayerMimic mimic = IWOMod.NEUTRAL_MIMIC.get().m_20615_(game.level());
        mimic.m_7678_(x, y, z, 0.0F, 0.0F);
        mimic.m_6518_(game.level(), game.level().m_6436_(mimic.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        game.level().m_7967_(mimic);
        return mimic;
    }

    /** Lines of a printed text that start with the given kind, e.g. "[chat]". */
    public static List<String> lines(String text, String kind) {
        return text.lines().filter(l -> l.startsWith(kind)).toList();
    }
}

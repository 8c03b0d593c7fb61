package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** REACT: how mimics take what a player does to them, their homes, animals and stores. */
class ReactionJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Console.clear();
        return GameTestSupport.start();
    }

    @Test
    void explore() {
        PlayerMimic m = GameTestSupport.mimic(game, 2, -60, 0);
        int r0 = m.getPlayerRelationship(game.player());
        String out = GameTestSupport.run(game, "wait 2", "hold minecraft:dirt", "interact " + m.m_19879_(), "screen", "close");
        System.out.println("OUT>>>\n" + out);
        System.out.println("rel " + r0 + " -> " + m.getPlayerRelationship(game.player()) + " prefs " + m.getPreferences());
        m.adjustPlayerRelationship(game.player(), -200);
        out = GameTestSupport.run(game, "interact " + m.m_19879_(), "screen");
        System.out.println("OUT2>>>\n" + out);
    }
}

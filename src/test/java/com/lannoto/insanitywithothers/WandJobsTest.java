package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraftforge.standin.Launcher;

/** WAND: the command wand's modes, zone, marks, route, hand-over and editor. */
class WandJobsTest {
    private final Launcher game = GameTestSupport.start();

    /** A mimic hired by the player through the menu's Hire action (paid for a day in gold coins). */
    static PlayerMimic hire(Launcher game, double x, double z, MimicRole role) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        m.setRole(role);
        m.adjustPlayerRelationship(game.player(), 45);
        GameTestSupport.run(game, "hold insanitywithothers:gold_coin 64");
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(m.m_19879_(), MimicMenuPackets.Action.HIRE, 0, ""));
        GameTestSupport.run(game, "close", "wait 1");
        assertTrue(m.isHired(), "the mimic took the contract");
        return m;
    }

    @Test
    void explore() {
        PlayerMimic m = hire(game, 2, 0, MimicRole.MERCENARY);
        System.out.println("hired order=" + m.getHireOrder());
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "use", "use",
                "setblock 6 -60 6 minecraft:chest", "setblock 8 -60 6 minecraft:chest",
                "useon 6 -60 6", "useon 8 -60 6", "useon 3 -61 3");
        game.player().m_20260_(true);
        out += GameTestSupport.run(game, "useon 7 -60 7", "use", "screen");
        game.player().m_20260_(false);
        out += GameTestSupport.run(game, "close", "interact " + m.m_19879_(), "wait 40", "entities", "key open_zone_editor", "screen");
        System.out.println("OUT>>>\n" + out);
        System.out.println("order=" + m.getHireOrder());
    }
}

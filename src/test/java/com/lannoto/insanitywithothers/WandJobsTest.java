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
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "use", "use",
                "setblock 1 -60 3 minecraft:chest", "setblock 1 -60 5 minecraft:chest",
                "setblock 3 -60 3 minecraft:oak_log", "setblock 4 -60 4 minecraft:oak_log", "setblock 5 -60 5 minecraft:dirt",
                "useon 1 -60 3", "useon 1 -60 5", "useon 3 -60 3");
        game.player().m_20260_(true);
        out += GameTestSupport.run(game, "useon 5 -60 5");
        game.player().m_20260_(false);
        out += GameTestSupport.run(game, "interact " + m.m_19879_(), "wait 300", "entities", "block 3 -60 3", "block 4 -60 4", "block 5 -60 5");
        System.out.println("OUT>>>\n" + out);
        System.out.println("order=" + m.getHireOrder() + " inv=" + m.getInventory() + " hand=" + m.m_21205_());
        for (int z : new int[]{3, 5}) { var c = com.lannoto.insanitywithothers.common.entity.Containers.at(game.level(), new net.minecraft.core.BlockPos(1, -60, z)); StringBuilder b = new StringBuilder(); for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) b.append(c.m_8020_(i)).append(" "); System.out.println("chest z" + z + ": " + b); }
    }
}

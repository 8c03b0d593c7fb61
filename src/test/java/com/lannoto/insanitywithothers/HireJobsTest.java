package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.standin.Launcher;

/** HIRE: hiring a mimic from its menu, its wages, orders and squad. */
class HireJobsTest {
    private final Launcher game = GameTestSupport.start();

    /** The click input for a button, by its label as the player reads it. */
    static String click(String key, Object... args) { return "click " + I18n.m_118938_(key, args); }

    @Test
    void explore() {
        PlayerMimic m = GameTestSupport.mimic(game, 2, -60, 0);
        m.setRole(MimicRole.MERCENARY);
        m.adjustPlayerRelationship(game.player(), 45);
        String out = GameTestSupport.run(game, "hold insanitywithothers:gold_coin 20", "wait 2", "interact " + m.m_19879_(),
                click("gui.insanitywithothers.menu.tab_contract"), "screen",
                click("gui.insanitywithothers.menu.hire_cost", m.getHireCostPerDay(game.player().m_20148_())), "wait 2", "screen",
                "interact " + m.m_19879_(), click("gui.insanitywithothers.menu.tab_contract"), "screen",
                click("gui.insanitywithothers.menu.orders"), "screen",
                click("gui.insanitywithothers.hire.wages", 60), "screen", "close",
                "tp 10 -60 10", "wait 100", "entities", "key squad", "wait 2", "screen", "hud");
        System.out.println("OUT>>>\n" + out);
        System.out.println("hired=" + m.isHired() + " order=" + m.getHireOrder() + " loyalty=" + m.getLoyalty());
    }
}

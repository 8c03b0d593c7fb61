package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;

import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** FACTION life: journal, law, captivity, defence, raids, expeditions and time away, each by itself. */
class FactionLifeJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Console.clear();
        return GameTestSupport.start();
    }

    private FactionManager factions() { return FactionManager.get(game.level()); }

    /** Mimics at x, z (y on the flat ground) that all count each other as friends. */
    private List<PlayerMimic> friends(int... xz) {
        List<PlayerMimic> out = new ArrayList<>();
        for (int i = 0; i < xz.length; i += 2) out.add(GameTestSupport.mimic(game, xz[i], -60, xz[i + 1]));
        for (PlayerMimic a : out) for (PlayerMimic b : out) if (a != b) a.getRelations().setScore(b.m_20148_(), 80);
        return out;
    }

    /** A faction of these mimics (the first leads) with its home at hx, hz and its claim staked. */
    private Faction town(List<PlayerMimic> members, Faction.Stance stance, int hx, int hz) {
        FactionManager fm = factions();
        Faction f = fm.createFaction(members.get(0).m_20148_(), stance, new Random(members.size()));
        for (int i = 1; i < members.size(); i++) fm.addToFaction(f.getId(), members.get(i).m_20148_());
        f.setHome(hx, -60, hz);
        fm.stakeClaim(f);
        return f;
    }

    /** FACTION-4: standing on a town's claim makes it known; key O lists it; a strong opinion drifts back with the days. */
    @Test
    void journalListsAClaimSteppedOnAndOpinionsDrift() {
        List<PlayerMimic> folk = friends(3, 0, 5, 0);
        folk.forEach(m -> m.traits().clearKeepRolled());
        Faction f = town(folk, Faction.Stance.PEACEFUL, 0, 0);
        GameTestSupport.run(game, "wait 210");
        FactionKnowledge k = factions().getKnowledge();
        java.util.UUID me = game.player().m_20148_();
        assertNotNull(k.getEntry(me, f.getId()), "claim not discovered");
        String out = GameTestSupport.run(game, "key O", "wait 2", "screen");
        assertTrue(out.contains(f.getName()), out);

        k.setLevel(me, f.getId(), FactionKnowledge.SEEN);
        k.setReputation(me, f.getId(), 80);
        String o1 = GameTestSupport.run(game, "wait 200");
        System.out.println("REP1 " + k.getEntry(me, f.getId()).reputation + "\n" + o1);
        k.rewindStamps(9, game.level().m_46468_() / 24000L);
        String o2 = GameTestSupport.run(game, "wait 200");
        System.out.println("REP2 " + k.getEntry(me, f.getId()).reputation + "\n" + o2);
        assertEquals(77, k.getEntry(me, f.getId()).reputation);
    }
}

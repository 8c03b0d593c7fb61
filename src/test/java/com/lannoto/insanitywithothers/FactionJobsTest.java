/*
 * Each test seeds mimics on the flat ground at y -60, shapes them with relation scores,
 * temperaments, roles or ready-made factions, then runs the game forward with "wait" commands and
 * checks the faction state that results. The friends helper places the mimics and makes them
 * mutual friends; factions() reads the level's FactionManager, which both the setup and the later
 * checks go through. All setup has to happen before the wait, because the behaviour under test
 * only runs while the game ticks.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;

import net.minecraftforge.standin.Launcher;

/** FACTION: mimics found, run, defend and lose factions by themselves. */
class FactionJobsTest {
    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own
     * started game.
     */
    private final Launcher game = GameTestSupport.start();

    /** Mimics at x, z (y on the flat ground) that all count each other as friends. */
    private List<PlayerMimic> friends(int... xz) {
        List<PlayerMimic> out = new java.util.ArrayList<>();
        // The varargs are read as x, z pairs, so an odd count throws on xz[i + 1]; friends(3, 0,
        // 5, 0) gives mimics at 3, -60, 0 and 5, -60, 0.
        for (int i = 0; i < xz.length; i += 2) out.add(GameTestSupport.mimic(game, xz[i], -60, xz[i + 1]));
        // Every ordered pair is scored and self-pairs are skipped, so three mimics get six scores
        // of 80.
        for (PlayerMimic a : out) for (PlayerMimic b : out) if (a != b) a.getRelations().setScore(b.m_20148_(), 80);
        return out;
    }

    /**
     * Looked up again on each call instead of being kept in a field.
     */
    private FactionManager factions() { return FactionManager.get(game.level()); }

    /** FACTION-1: a faction seeker among friends founds a named faction with them; a friendly wanderer who seeks one joins later. */
    @Test
    void friendsFoundAFactionAndAWandererJoins() {
        List<PlayerMimic> town = friends(3, 0, 5, 0, 3, 3);
        town.forEach(m -> m.setTemperament(SocialTemperament.GROUP_DWELLER));
        // This has to come after the forEach, which would otherwise overwrite the seeker with
        // GROUP_DWELLER.
        town.get(0).setTemperament(SocialTemperament.FACTION_SEEKER);
        GameTestSupport.run(game, "wait 250");
        Faction f = factions().getFactionOf(town.get(0).m_20148_());
        assertNotNull(f, "no faction founded");
        // A size of 3 shows that both friends joined the founder.
        assertEquals(3, f.size());
        assertFalse(f.getName().isBlank());

        PlayerMimic wanderer = GameTestSupport.mimic(game, 6, -60, 3);
        wanderer.setTemperament(SocialTemperament.FACTION_SEEKER);
        // Scores are set both ways, but only with the founder; the wanderer sits at 6, 3, close to
        // the town.
        wanderer.getRelations().setScore(town.get(0).m_20148_(), 80);
        town.get(0).getRelations().setScore(wanderer.m_20148_(), 80);
        GameTestSupport.run(game, "wait 250");
        assertEquals(f, factions().getFactionOf(wanderer.m_20148_()));
    }

    /** FACTION-3: members who meet a mimic of another faction they hate go to war; a liked one's faction becomes an ally. */
    @Test
    void factionsGoToWarOrAlly() {
        List<PlayerMimic> a = friends(3, 0, 4, 0);
        List<PlayerMimic> b = friends(8, 0, 9, 0);
        List<PlayerMimic> c = friends(3, 6, 4, 6);
        FactionManager fm = factions();
        Faction fa = fm.createFaction(a.get(0).m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        fm.addToFaction(fa.getId(), a.get(1).m_20148_());
        Faction fb = fm.createFaction(b.get(0).m_20148_(), Faction.Stance.PEACEFUL, new Random(2));
        fm.addToFaction(fb.getId(), b.get(1).m_20148_());
        Faction fc = fm.createFaction(c.get(0).m_20148_(), Faction.Stance.PEACEFUL, new Random(3));
        fm.addToFaction(fc.getId(), c.get(1).m_20148_());
        // Only a's members hold opinions, -80 of b and 80 of c, so the two-way rivalry checked
        // below has to come from a's side alone.
        for (PlayerMimic m : a) { b.forEach(o -> m.getRelations().setScore(o.m_20148_(), -80)); c.forEach(o -> m.getRelations().setScore(o.m_20148_(), 80)); }
        GameTestSupport.run(game, "wait 250");
        assertTrue(fa.isRival(fb.getId()) && fb.isRival(fa.getId()), "no war");
        // The founder of one faction is checked against an added member of the other, so
        // membership through addToFaction counts as well.
        assertTrue(fm.areEnemies(a.get(0).m_20148_(), b.get(1).m_20148_()));
        assertTrue(fa.isAlly(fc.getId()) && fm.areAllies(a.get(1).m_20148_(), c.get(0).m_20148_()), "no alliance");
    }

    /** FACTION-2: in a town that lacks trades, a member takes one up as its second job. */
    @Test
    void membersCoverMissingTrades() {
        List<PlayerMimic> town = friends(3, 0, 5, 0, 3, 3, 5, 3);
        MimicRole[] roles = {MimicRole.LEADER, MimicRole.GUARD, MimicRole.LAZY, MimicRole.HERMIT};
        FactionManager fm = factions();
        Faction f = fm.createFaction(town.get(0).m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        // roles lines up with town by index; the leader at index 0 founded the faction and is not
        // added a second time.
        for (int i = 0; i < town.size(); i++) {
            town.get(i).setRole(roles[i]);
            if (i > 0) fm.addToFaction(f.getId(), town.get(i).m_20148_());
        }
        GameTestSupport.run(game, "wait 700");
        // The supplier builds the role/job list only when the assertion fails.
        assertTrue(town.stream().anyMatch(m -> m.getSecondaryJob() != FactionJob.NONE),
                () -> town.stream().map(m -> m.getRole() + "/" + m.getSecondaryJob()).toList().toString());
    }
}

package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** REACT: how mimics take what a player does to them, their homes, animals and stores. */
class ReactionJobsTest {
    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void defaults() {
        GameTestSupport.unpin();
    }

    /** A mimic from a spawn egg at x z, once it has lived 10 ticks, without traits and of the middle temper. */
    private PlayerMimic egg(int x, int z) {
        PlayerMimic m = GameTestSupport.egg(game, x, z);
        GameTestSupport.run(game, "wait 10");
        m.traits().clearKeepRolled();   // no trait scales what it feels
        // The middle temper (its unrolled default): one of temper 2 defends its house by force
        // (CombatGoal) instead of confronting the player.
        m.setPersonality(1);
        return m;
    }

    private void watchedBy(PlayerMimic... ms) {
        GameTestSupport.watchedBy(game, ms);
    }

    private int rel(PlayerMimic m) {
        return m.getPlayerRelationship(game.player());
    }

    /** REACT-1: a mimic that has come to hate the player refuses them on the action bar and opens nothing. */
    @Test
    void hostileMimicRefuses() {
        PlayerMimic m = egg(2, 0);
        m.adjustPlayerRelationship(game.player(), -100);
        String out = GameTestSupport.run(game, "interact " + m.m_19879_(), "screen");
        assertTrue(out.contains("[actionbar] " + m.getBaseName() + " wants nothing to do with you."), out);
        assertTrue(out.contains("[screen] no screen open"), out);
    }

    /** REACT-1 rules: even its employer is refused below -80; a mimic owed something opens its settle-up page, one only holding a grudge its menu. */
    @Test
    void refusalRulesAndSettleUpPage() {
        PlayerMimic boss = egg(2, 0);
        boss.setEmployerId(game.player().m_20148_());
        boss.adjustPlayerRelationship(game.player(), -80 - rel(boss));
        String out = GameTestSupport.run(game, "interact " + boss.m_19879_());
        assertTrue(out.contains("wants nothing to do with you"), out);

        PlayerMimic owed = egg(-2, 0);
        Grievance.file(game.level(), owed, game.player(), Grievance.Kind.PROPERTY, owed.m_20183_(),
                new Grievance.Demand(Items.f_42647_, 1, 5));
        out = GameTestSupport.run(game, "interact " + owed.m_19879_(), "screen", "close");
        assertFalse(out.contains("wants nothing"), out);
        assertTrue(out.contains("[screen] opened"), out);
        assertFalse(out.contains("(MimicMenuScreen)"), out);

        PlayerMimic grudge = egg(0, 3);
        Grievance.file(game.level(), grudge, game.player(), Grievance.Kind.HURT, grudge.m_20183_());
        out = GameTestSupport.run(game, "interact " + grudge.m_19879_(), "close");
        assertTrue(out.contains("(MimicMenuScreen)"), out);
    }

    /** REACT-2: right-clicking with a liked gift gives +12, with a disliked food -5, with anything else +3; the command wand is no gift. */
    @Test
    void itemInHandMovesTheRelationship() {
        PlayerMimic m = egg(2, 0);
        while (m.getPreferences().dislikedFood() == null || m.getPreferences().dislikedFood() == Items.f_41852_) {
            m.m_146870_();   // some dislike no food: take one that does
            m = egg(2, 0);
        }
        int r0 = rel(m);
        GameTestSupport.run(game, "hold " + GameTestSupport.itemId(m.getPreferences().likedGift()), "interact " + m.m_19879_(), "close");
        assertEquals(r0 + 12, rel(m));
        GameTestSupport.run(game, "hold " + GameTestSupport.itemId(m.getPreferences().dislikedFood()), "interact " + m.m_19879_(), "close");
        assertEquals(r0 + 7, rel(m));
        GameTestSupport.run(game, "hold minecraft:stick", "interact " + m.m_19879_(), "close");
        assertEquals(r0 + 10, rel(m));
        GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "interact " + m.m_19879_(), "close");
        assertEquals(r0 + 10, rel(m));
    }

    /** REACT-3: breaking a block of a mimic's house before its eyes costs standing and files a grievance that asks the block back. */
    @Test
    void breakingAHouseBlockFilesAGrievance() {
        PlayerMimic m = egg(3, 0);
        m.setHousePos(new BlockPos(3, -60, 0));
        int r0 = rel(m);
        GameTestSupport.run(game, "setblock 2 -60 2 minecraft:oak_planks");
        watchedBy(m);
        String out = GameTestSupport.run(game, "break 2 -60 2", "block 2 -60 2");
        assertTrue(out.contains("[block] minecraft:air"), out);
        assertTrue(rel(m) < r0, r0 + " -> " + rel(m));
        Grievance.Note note = Grievance.against(game.level(), m, game.player().m_20148_());
        assertNotNull(note);
        assertEquals(Items.f_42647_, note.demand().item());
    }

    /** REACT-3 rules: snow and ice by a house are nobody's; its employer loses loyalty but owes nothing; a bed broken before its eyes grieves it and files a BED grievance. */
    @Test
    void propertyRules() {
        PlayerMimic m = egg(3, 0);
        m.setHousePos(new BlockPos(3, -60, 0));
        int r0 = rel(m);
        GameTestSupport.run(game, "setblock 2 -60 2 minecraft:snow_block", "wait 5", "break 2 -60 2");
        assertEquals(r0, rel(m));
        assertNull(Grievance.against(game.level(), m, game.player().m_20148_()));

        m.setEmployerId(game.player().m_20148_());
        int loyalty = m.getLoyalty();
        GameTestSupport.run(game, "setblock 2 -60 2 minecraft:oak_planks");
        watchedBy(m);
        GameTestSupport.run(game, "break 2 -60 2");
        assertTrue(rel(m) < r0);
        assertEquals(loyalty - 2, m.getLoyalty());
        assertNull(Grievance.against(game.level(), m, game.player().m_20148_()));

        PlayerMimic sleeper = egg(-3, 0);
        GameTestSupport.run(game, "setblock -2 -60 3 minecraft:red_bed");
        sleeper.setBedPos(new BlockPos(-2, -60, 3));
        int r1 = rel(sleeper);
        int mood = sleeper.getMood();
        watchedBy(sleeper);
        String out = GameTestSupport.run(game, "break -2 -60 3", "wait 40");
        assertTrue(rel(sleeper) < r1);
        assertTrue(sleeper.getMood() <= mood - 50, mood + " -> " + sleeper.getMood());
        assertEquals(Grievance.Kind.BED, Grievance.against(game.level(), sleeper, game.player().m_20148_()).kind());
        assertTrue(out.contains("[chat] <" + sleeper.getBaseName() + "> "), out);
    }

    /** REACT-4: killing a penned cow before its owner costs standing and files an ANIMAL grievance; an owner already cross turns on the player; a bystander takes a share. */
    @Test
    void killingAPennedAnimal() {
        PlayerMimic owner = egg(3, 0);
        PlayerMimic bystander = egg(-3, 0);
        owner.setPenPos(new BlockPos(2, -60, 3));
        owner.adjustPlayerRelationship(game.player(), -30);
        int o0 = rel(owner), b0 = rel(bystander);
        // The player stands by the pen, so the struck cow, knocked back and running, is still in reach for the second blow.
        GameTestSupport.run(game, "summon minecraft:cow 2 -60 3", "hold minecraft:diamond_sword", "tp 1 -60 2", "wait 1");
        watchedBy(owner, bystander);
        GameTestSupport.run(game, "attack minecraft:cow", "wait 10", "attack minecraft:cow");
        int ownerLoss = o0 - rel(owner), bystanderLoss = b0 - rel(bystander);
        assertTrue(ownerLoss >= 5 && bystanderLoss > 0 && bystanderLoss < ownerLoss, ownerLoss + " / " + bystanderLoss);
        assertEquals(Grievance.Kind.ANIMAL, Grievance.against(game.level(), owner, game.player().m_20148_()).kind());
        // Now angry (-25 or less), the owner turns on the player.
        assertEquals(game.player(), owner.m_21188_());
    }

    /** REACT-5: a blow costs the victim's standing and a HURT grievance, and a watching neighbour's (VIOLENCE); a kill costs the watcher more (KILLING) and the dead one's grudges die with it. */
    @Test
    void hittingAndKillingAMimic() {
        PlayerMimic victim = egg(2, 0);
        PlayerMimic witness = egg(-2, 0);
        int v0 = rel(victim), w0 = rel(witness);
        GameTestSupport.run(game, "hold minecraft:netherite_sword", "wait 1");
        watchedBy(witness);
        GameTestSupport.run(game, "attack " + victim.m_19879_());
        assertTrue(rel(victim) < v0, v0 + " -> " + rel(victim));
        assertEquals(Grievance.Kind.HURT, Grievance.against(game.level(), victim, game.player().m_20148_()).kind());
        int w1 = rel(witness);
        assertTrue(w1 < w0, w0 + " -> " + w1);
        assertEquals(Grievance.Kind.VIOLENCE, Grievance.against(game.level(), witness, game.player().m_20148_()).kind());

        victim.m_21153_(1f);
        GameTestSupport.run(game, "wait 10");
        GameTestSupport.run(game, String.format(java.util.Locale.ROOT, "tp %.1f -60 %.1f", victim.m_20185_() - 2, victim.m_20189_()),
                "attack " + victim.m_19879_(), "wait 2");
        assertFalse(victim.m_6084_());
        assertTrue(rel(witness) <= w1 - 20, w1 + " -> " + rel(witness));
        assertEquals(Grievance.Kind.KILLING, Grievance.against(game.level(), witness, game.player().m_20148_()).kind());
        assertNull(Grievance.against(game.level(), victim, game.player().m_20148_()));
    }

    /** REACT-5 rule: a witness whose town is at war with the victim's is glad: it files nothing and thinks better of the player. */
    @Test
    void anEnemyIsGladToSeeAMimicHurt() {
        PlayerMimic victim = egg(2, 0);
        PlayerMimic enemy = egg(-2, 0);
        FactionManager towns = FactionManager.get(game.level());
        java.util.Random rng = new java.util.Random(1);
        towns.declareWar(towns.createFaction(victim.m_20148_(), Faction.Stance.DEFENSIVE, rng).getId(),
                towns.createFaction(enemy.m_20148_(), Faction.Stance.DEFENSIVE, rng).getId());
        int e0 = rel(enemy);
        // 8 damage: at least one whole point for a witness at any personality.
        GameTestSupport.run(game, "hold minecraft:netherite_sword", "wait 1");
        watchedBy(enemy);
        GameTestSupport.run(game, "attack " + victim.m_19879_());
        assertNotNull(Grievance.against(game.level(), victim, game.player().m_20148_()));
        assertTrue(rel(enemy) > e0, e0 + " -> " + rel(enemy));
        assertNull(Grievance.against(game.level(), enemy, game.player().m_20148_()));
    }

    /** REACT-7: once the player steps off, the wronged mimic comes over, says what was done and what it wants back. */
    @Test
    void wrongedMimicConfrontsThePlayer() {
        PlayerMimic m = egg(3, 0);
        m.setHousePos(new BlockPos(3, -60, 0));
        GameTestSupport.run(game, "setblock 2 -60 2 minecraft:oak_planks");
        watchedBy(m);
        String out = GameTestSupport.run(game, "break 2 -60 2", "tp -8 -60 0", "wait 200");
        assertTrue(out.contains("[chat] <" + m.getBaseName() + "> Stop breaking our things!"), out);
        assertTrue(out.contains("[chat] <" + m.getBaseName() + "> Give back 1 Oak Planks, or pay "), out);
        assertTrue(m.m_20270_(game.player()) < 3.0);
    }

    /** REACT-7 rule: by the third offence an angry mimic has had enough and fights. */
    @Test
    void thirdOffenceStartsAFight() {
        PlayerMimic m = egg(3, 0);
        m.setHousePos(new BlockPos(3, -60, 0));
        m.adjustPlayerRelationship(game.player(), -30);   // angry already
        for (int i = 0; i < 3; i++) {
            GameTestSupport.run(game, "setblock 2 -60 2 minecraft:oak_planks");
            watchedBy(m);
            GameTestSupport.run(game, "break 2 -60 2");
        }
        assertEquals(3, Grievance.against(game.level(), m, game.player().m_20148_()).count());
        String out = GameTestSupport.run(game, "tp -8 -60 0", "wait 400");
        assertTrue(out.contains("[chat] <" + m.getBaseName() + "> That's the last straw."), out);
        assertEquals(game.player(), m.getGrudgeTarget());
    }

    /** REACT-6: a mimic the player walls in with placed stone (three high, roofed) breaks out and files a TRAPPED grievance naming the player. */
    @Test
    void wallingInAMimicIsATrap() {
        PlayerMimic m = egg(3, 0);
        m.setHousePos(new BlockPos(3, -60, 0));
        GameTestSupport.run(game, "hold minecraft:stone 64");
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}})
            GameTestSupport.run(game, "useon " + (3 + d[0]) + " -61 " + d[1], "useon " + (3 + d[0]) + " -60 " + d[1],
                    "useon " + (3 + d[0]) + " -59 " + d[1]);
        m.m_6021_(3.5, -60, 0.5);
        int r0 = rel(m);
        // The roof, then the player walks off; after 15 seconds boxed in it breaks a block out.
        GameTestSupport.run(game, "useon 3 -58 0", "tp -6 -60 0");
        for (int i = 0; i < 25 && Grievance.against(game.level(), m, game.player().m_20148_()) == null; i++)
            GameTestSupport.run(game, "wait 20");
        Grievance.Note note = Grievance.against(game.level(), m, game.player().m_20148_());
        assertNotNull(note, "never broke out");
        assertEquals(Grievance.Kind.TRAPPED, note.kind());
        assertTrue(rel(m) < r0);
    }
}

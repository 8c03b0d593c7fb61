package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** MIMIC: the mimic's own life, from its spawn to its gear. */
class MimicJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Console.clear();
        return GameTestSupport.start();
    }

    /** Uses a spawn egg on the ground at x z, as the player does, and returns the new mimic. */
    private PlayerMimic egg(int x, int z) {
        List<PlayerMimic> before = mimics();
        GameTestSupport.run(game, "hold insanitywithothers:neutral_mimic_spawn_egg", "useon " + x + " -61 " + z);
        return mimics().stream().filter(m -> !before.contains(m)).findFirst().orElseThrow();
    }

    private List<PlayerMimic> mimics() {
        return game.level().allEntities().stream().filter(e -> e instanceof PlayerMimic && !e.m_213877_())
                .map(e -> (PlayerMimic) e).toList();
    }

    /** MIMIC-1: the egg brings a mimic that, once it has lived a few ticks, has a name, role, temperament, traits and tastes, and never despawns. */
    @Test
    void spawnEggMakesAWholeMimic() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10");
        assertFalse(m.getBaseName().isEmpty());
        assertNotNull(m.getRole());
        assertNotNull(m.getTemperament());
        assertTrue(m.traits().isRolled() && m.traits().count() > 0, m.traits().all()::toString);
        assertNotNull(m.getPreferences());
        assertFalse(m.m_6785_(10_000.0));
        String out = GameTestSupport.run(game, "entities");
        assertTrue(out.contains(m.getBaseName() + " (insanitywithothers:neutral_mimic)"), out);
        assertFalse(PlayerGrudgeHandler.isBornHostileNature(m));
    }

    /** MIMIC-1 rule: with allBandits every new mimic is born hostile, once; an old mimic joining again keeps its nature. */
    @Test
    void allBanditsMakesMimicsBornHostile() {
        PlayerMimic peaceful = egg(3, 0);
        PlayerInteractionConfig.ALL_BANDITS.set(true);
        try {
            PlayerMimic bandit = egg(-3, 0);
            assertTrue(PlayerGrudgeHandler.isBornHostileNature(bandit));
            assertFalse(PlayerGrudgeHandler.isBornHostileNature(peaceful));
            game.level().m_7967_(peaceful);   // joins again
            assertFalse(PlayerGrudgeHandler.isBornHostileNature(peaceful));
            String out = GameTestSupport.run(game, "wait 10", "interact " + bandit.m_19879_());
            assertTrue(out.contains("wants nothing to do with you"), out);
        } finally {
            PlayerInteractionConfig.ALL_BANDITS.set(false);
        }
    }

    /** MIMIC-2: it speaks in chat as "<Name> ...", and the client draws it with a player skin. */
    @Test
    void speaksInChatAndIsDrawnAsAPlayer() {
        PlayerMimic m = egg(3, 0);
        String out = GameTestSupport.run(game, "wait 10", "interact " + m.m_19879_(), "click Say hello", "wait 40", "close");
        assertTrue(out.contains("[chat] <" + m.getBaseName() + "> "), out);
        assertTrue(game.client().lastWorld().asked().stream().anyMatch(t -> t.toString().contains("textures/entity/player/")),
                game.client().lastWorld().asked()::toString);
    }

    /** MIMIC-3: with a bed it goes down and gets up there again; without one it dies and drops its gear and coins. */
    @Test
    void downedAtItsBedOrDeadWithoutOne() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "setblock 6 -60 6 minecraft:red_bed");
        m.setBedPos(new BlockPos(6, -60, 6));
        m.m_6469_(game.level().m_269111_().m_269425_(), 1000f);
        assertTrue(m.isDowned() && m.m_6084_());
        assertEquals(6.5, m.m_20185_(), 0.01);
        GameTestSupport.run(game, "wait " + (m.getRespawnTimer() + 5));
        assertFalse(m.isDowned());
        assertEquals(m.m_21233_(), m.m_21223_(), 0.01);

        m.setBedPos(null);
        m.setCoins(30);
        m.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(Items.f_42407_));
        m.m_6469_(game.level().m_269111_().m_269425_(), 1000f);
        GameTestSupport.run(game, "wait 2");
        assertFalse(m.m_6084_());
        List<String> drops = game.level().allEntities().stream().filter(e -> e instanceof ItemEntity && !e.m_213877_())
                .map(e -> ((ItemEntity) e).m_32055_().toString()).toList();
        assertTrue(drops.stream().anyMatch(s -> s.contains("leather_helmet")), drops::toString);
        assertTrue(drops.stream().anyMatch(s -> s.contains("coin")), drops::toString);
    }

    /** MIMIC-4: a mimic whose sanity has fallen apart has fits (here a coward's: freezes, hides or flees); a sane townsman slaps it back to its senses. */
    @Test
    void madMimicHasFitsAndAFriendSlapsItBack() {
        PlayerMimic mad = egg(3, 0);
        PlayerMimic friend = egg(5, 0);
        GameTestSupport.run(game, "wait 10");
        FactionManager towns = FactionManager.get(game.level());
        towns.addToFaction(towns.createFaction(friend.m_20148_(), Faction.Stance.PEACEFUL, new java.util.Random(1)).getId(), mad.m_20148_());
        mad.setHousePos(new BlockPos(3, -60, 0));   // settled: no house to go and build
        friend.setHousePos(new BlockPos(5, -60, 0));
        mad.setCourage(0);
        mad.setSanity(5f);
        boolean fit = false;
        for (int i = 0; i < 20 && !fit; i++) {
            String out = GameTestSupport.run(game, "wait 20");
            fit = out.contains("<" + mad.getBaseName() + "> ") || mad.m_6144_();
        }
        assertTrue(fit, "no fit of madness in 400 ticks");
        // A friend steps in once it has raved for 400 ticks; each slap gives back 12.
        for (int i = 0; i < 40 && mad.getSanity() < 35f; i++) GameTestSupport.run(game, "wait 20");
        assertTrue(mad.getSanity() >= 35f, "still mad: " + mad.getSanity());
        assertTrue(mad.m_21223_() < mad.m_21233_(), "never slapped");
        assertTrue(friend.getSanity() >= 45f);
    }

    /** MIMIC-5: a monster hunts the mimic rather than the far-off player; an armed, brave mimic kills it, an unarmed civilian runs from it. */
    @Test
    void fightsOrRunsFromMonsters() {
        PlayerMimic brave = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "tp 40 -60 40");
        brave.setCourage(10);
        brave.armWith(new ItemStack(Items.f_42383_));
        GameTestSupport.run(game, "summon minecraft:zombie 8 -60 0", "wait 20");
        Mob zombie = (Mob) game.level().allEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
        assertEquals(brave, zombie.m_5448_());
        GameTestSupport.run(game, "wait 200");
        assertFalse(zombie.m_6084_(), "zombie at " + zombie.m_21223_());
        assertTrue(brave.m_6084_());

        brave.m_6021_(100, -60, 100);
        GameTestSupport.run(game, "tp -20 -60 5");
        PlayerMimic civilian = egg(-20, 0);
        GameTestSupport.run(game, "wait 10", "tp 40 -60 40");
        GameTestSupport.run(game, "summon minecraft:zombie -16 -60 0", "wait 100");
        Mob z2 = (Mob) game.level().allEntities().stream().filter(e -> e instanceof Zombie && e.m_6084_()).findFirst().orElseThrow();
        assertEquals(z2.m_21233_(), z2.m_21223_(), 0.001, "the civilian fought");
        assertTrue(civilian.m_20275_(-20, -60, 0) > 25.0, "did not run: " + civilian.m_20182_());
    }

    /** MIMIC-5 rule: its employer's careless blow is cancelled; a sneaking (deliberate) one lands. */
    @Test
    void employersCarelessBlowIsCancelled() {
        PlayerMimic m = egg(2, 0);
        GameTestSupport.run(game, "wait 10");
        m.setEmployerId(game.player().m_20148_());
        GameTestSupport.run(game, "attack " + m.m_19879_());
        assertEquals(m.m_21233_(), m.m_21223_(), 0.001);
        game.player().m_20260_(true);
        GameTestSupport.run(game, "wait 20", "attack " + m.m_19879_());
        assertTrue(m.m_21223_() < m.m_21233_());
    }

    /** MIMIC-6: a mimic dropped down a three-deep shaft gets itself out (walks or pillars up) and goes on with its day. */
    @Test
    void climbsOutOfAPit() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "setblock 6 -61 6 minecraft:air", "setblock 6 -62 6 minecraft:air",
                "setblock 6 -63 6 minecraft:air");
        m.m_6021_(6.5, -63, 6.5);
        for (int i = 0; i < 30 && m.m_20186_() < -60.5; i++) GameTestSupport.run(game, "wait 20");
        assertTrue(m.m_20186_() >= -60.5, "still in the pit at " + m.m_20182_());
    }

    static String running(PlayerMimic m) {
        return m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName() + tgt(w.m_26015_())).toList().toString();
    }
    static String tgt(Object g) {
        try { var f = g.getClass().getDeclaredField("target"); f.setAccessible(true); return "->" + f.get(g); } catch (Exception e) { return ""; }
    }
}

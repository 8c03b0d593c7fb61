package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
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

    @Test
    void explore4() {
        PlayerMimic mad = egg(3, 0);
        PlayerMimic friend = egg(5, 0);
        GameTestSupport.run(game, "wait 10");
        mad.setSanity(5f);
        for (int i = 0; i < 6; i++) {
            String out = GameTestSupport.run(game, "wait 100");
            System.out.println("T" + i + " san=" + mad.getSanity() + " crazy=" + mad.getCrazyTicks() + " target=" + mad.getMadnessTarget() + " hp=" + mad.m_21223_() + " friendSan=" + friend.getSanity() + " goals=" + running(friend) + " madgoals=" + running(mad) + "\n" + out);
        }
    }

    static String running(PlayerMimic m) {
        return m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList().toString();
    }
}

package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** MIMIC: the mimic's own life, from its spawn to its gear. */
class MimicJobsTest {
    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void defaults() {
        GameTestSupport.unpin();
    }

    private PlayerMimic egg(int x, int z) {
        return GameTestSupport.egg(game, x, z);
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

    /** MIMIC-3: a downed mimic whose chunk is saved and loaded again (as the game makes it anew) gets up in its kit. */
    @Test
    void downedMimicKeepsItsKitThroughAReload() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "setblock 6 -60 6 minecraft:red_bed");
        m.setBedPos(new BlockPos(6, -60, 6));
        m.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        m.m_6469_(game.level().m_269111_().m_269425_(), 1000f);
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        assertTrue(m.isDowned() && m.m_20223_(saved));
        m.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
        PlayerMimic back = (PlayerMimic) net.minecraft.world.entity.EntityType.m_20642_(saved, game.level()).orElseThrow();
        assertTrue(game.level().m_7967_(back) && back.isDowned());
        GameTestSupport.run(game, "wait " + (back.getRespawnTimer() + 5));
        assertFalse(back.isDowned());
        assertEquals(Items.f_42407_, back.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41720_());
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
        GameTestSupport.run(game, "tp 4 -60 6");   // near enough to hear it
        boolean fit = false;
        for (int i = 0; i < 20 && !fit; i++) {
            String out = GameTestSupport.run(game, "wait 20");
            fit = out.contains("<" + mad.getBaseName() + "> ") || mad.m_6144_();
        }
        assertTrue(fit, "no fit of madness in 400 ticks");
        GameTestSupport.run(game, "tp 30 -60 30");   // out of the way: a watched mimic only watches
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
        for (int i = 0; i < 10 && zombie.m_5448_() == null; i++) GameTestSupport.run(game, "wait 10");
        assertEquals(brave, zombie.m_5448_());
        GameTestSupport.run(game, "wait 200");
        assertFalse(zombie.m_6084_(), "zombie at " + zombie.m_21223_());
        assertTrue(brave.m_6084_());

        brave.m_146870_();   // it leaves: the civilian is alone with the next zombie
        GameTestSupport.run(game, "tp -20 -60 5");
        PlayerMimic civilian = egg(-20, 0);
        GameTestSupport.run(game, "wait 10", "tp 40 -60 40");
        civilian.setRole(MimicRole.MERCHANT);
        civilian.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        civilian.getInventory().m_6211_();   // nothing to fight with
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
        float health = m.m_21223_();
        GameTestSupport.run(game, "attack " + m.m_19879_());
        assertEquals(health, m.m_21223_(), 0.001);
        game.player().m_20260_(true);
        GameTestSupport.run(game, "wait 20", "attack " + m.m_19879_());
        assertTrue(m.m_21223_() < health);
    }

    /** MIMIC-6: a mimic dropped down a three-deep shaft in stone pillars its way up and out. */
    @Test
    void climbsOutOfAPit() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10");
        for (int y = -63; y <= -61; y++) {
            GameTestSupport.run(game, "setblock 6 " + y + " 6 minecraft:air");
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                GameTestSupport.run(game, "setblock " + (6 + d[0]) + " " + y + " " + (6 + d[1]) + " minecraft:stone");
        }
        m.m_6021_(6.5, -63, 6.5);
        for (int i = 0; i < 20 && m.m_20186_() < -60.5; i++) GameTestSupport.run(game, "wait 20");
        assertTrue(m.m_20186_() >= -60.5, "still in the pit at " + m.m_20182_());
    }

    /** MIMIC-6 rule: a stray far from home and from every player is sent home; one with no home is left where it is. */
    @Test
    void straysAreSentHome() {
        PlayerMimic stray = egg(3, 0);
        PlayerMimic homeless = egg(-3, 0);
        GameTestSupport.run(game, "wait 10");
        stray.setHousePos(new BlockPos(3, -60, 0));
        stray.m_6021_(400, -60, 400);
        homeless.m_6021_(-400, -60, 400);
        GameTestSupport.run(game, "wait 40");
        assertTrue(stray.m_20275_(3, -60, 0) < 25.0, "stray still at " + stray.m_20182_());
        assertTrue(homeless.m_20275_(-3, -60, 0) > 300.0 * 300.0, "homeless moved to " + homeless.m_20182_());
    }

    /** MIMIC-7: a badly hurt mimic eats the bread it carries and heals. */
    @Test
    void woundedMimicEatsItsFood() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10");
        m.getInventory().add(Items.f_42406_, 3);
        m.m_21153_(10f);
        GameTestSupport.run(game, "tp 30 -60 30", "wait 100");
        assertTrue(m.getFoodCount() < 3, "food " + m.getFoodCount());
        assertTrue(m.m_21223_() > 10f);
    }

    /** MIMIC-7: at night it goes to its bed and sleeps; a blow wakes it. */
    @Test
    void sleepsAtNightAndWakesWhenHit() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "setblock 5 -60 3 minecraft:red_bed");
        m.setBedPos(new BlockPos(5, -60, 3));
        m.setHousePos(new BlockPos(5, -60, 3));
        game.level().m_8615_(18000L);
        GameTestSupport.run(game, "tp 30 -60 30");
        for (int i = 0; i < 15 && !m.m_5803_(); i++) GameTestSupport.run(game, "wait 20");
        assertTrue(m.m_5803_(), "awake at " + m.m_20182_());
        GameTestSupport.run(game, "tp 5 -60 5", "attack " + m.m_19879_(), "wait 2");
        assertFalse(m.m_5803_());
    }

    /** MIMIC-8: two mimics side by side get to know each other; a mimic walks over to visit a friend further off. */
    @Test
    void meetsNeighboursAndVisitsFriends() {
        PlayerMimic a = egg(3, 0);
        PlayerMimic b = egg(5, 0);
        GameTestSupport.run(game, "tp 3 -60 -6");
        PlayerMimic far = egg(3, -12);
        GameTestSupport.run(game, "wait 10", "tp 60 -60 60");
        a.setHousePos(new BlockPos(3, -60, 0));
        b.setHousePos(new BlockPos(5, -60, 0));
        far.setHousePos(new BlockPos(20, -60, 16));
        far.m_6021_(20, -60, 16);
        for (PlayerMimic m : List.of(a, b, far)) m.setRole(MimicRole.FARMER);   // a rolled explorer would be off on a trip
        a.getRelations().setScore(far.m_20148_(), 90);
        for (int i = 0; i < 15 && !(a.getRelations().hasMet(b.m_20148_()) && b.getRelations().hasMet(a.m_20148_())); i++)
            GameTestSupport.run(game, "wait 20");
        assertTrue(a.getRelations().hasMet(b.m_20148_()) && b.getRelations().hasMet(a.m_20148_()), running(a) + running(b));
        b.m_146870_();   // b leaves; a has nobody near to talk to
        // The meeting box reaches 8 blocks on each axis, so a friend met stands within 12.
        for (int i = 0; i < 25 && a.m_20270_(far) >= 12.0; i++) GameTestSupport.run(game, "wait 20");
        assertTrue(a.m_20270_(far) < 12.0, "stayed at " + a.m_20182_() + running(a));
    }

    /** MIMIC-9: a mimic warms to a player standing quietly by; it pushes one meddling at a chest by its house, then turns on them. */
    @Test
    void warmsToQuietPlayersAndPushesMeddlers() {
        PlayerInteractionConfig.PRESENCE_SECONDS_PER_POINT.set(2);
        try {
            PlayerMimic m = egg(3, 0);
            GameTestSupport.run(game, "wait 10");
            m.setHousePos(new BlockPos(3, -60, 0));
            m.traits().clearKeepRolled();   // no trait scales its feelings
            int before = m.getPlayerRelationship(game.player());
            // The player keeps by its side (within 6 blocks) for 10 seconds: a point each mood tick (40 goal ticks, 80 game ticks).
            for (int i = 0; i < 10; i++)
                GameTestSupport.run(game, String.format(java.util.Locale.ROOT, "tp %.1f -60 %.1f", m.m_20185_() + 2, m.m_20189_()), "wait 20");
            int warmed = m.getPlayerRelationship(game.player());
            assertTrue(warmed >= before + 2, before + " -> " + warmed);

            // The player stands in a hole by its house (a chest on one side, stone all round): each shove (one per 60 ticks, up to four by its nature) costs 3, then it comes for them.
            for (int y = -60; y <= -59; y++)
                for (int[] at : new int[][] {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {0, 0}, {2, 0}, {2, -1}, {2, 1}})
                    GameTestSupport.run(game, "setblock " + at[0] + " " + y + " " + at[1] + " minecraft:stone");
            GameTestSupport.run(game, "setblock 0 -60 0 minecraft:chest", "tp 1.5 -60 0.5");
            m.m_6021_(3.5, -60, 0.5);
            for (int i = 0; i < 20 && m.getGrudgeTarget() != game.player(); i++) {
                GameTestSupport.run(game, "wait 20");
            }
            assertEquals(game.player(), m.getGrudgeTarget());
            assertTrue(m.getPlayerRelationship(game.player()) <= warmed - 3);
        } finally {
            PlayerInteractionConfig.PRESENCE_SECONDS_PER_POINT.set(30);
        }
    }

    /** MIMIC-10: a hired mimic that comes to like its employer past 150 (here by a liked gift) becomes devoted and says so; an unhired one does not. */
    @Test
    void hiredMimicBecomesDevotedAt150() {
        PlayerMimic m = willing(3, 0);
        PlayerMimic free = willing(-3, 0);
        GameTestSupport.run(game, "wait 10");
        m.setEmployerId(game.player().m_20148_());
        m.adjustPlayerRelationship(game.player(), 145 - m.getPlayerRelationship(game.player()));
        free.adjustPlayerRelationship(game.player(), 145 - free.getPlayerRelationship(game.player()));
        // The player steps up to each, as either may have wandered off.
        String out = GameTestSupport.run(game, "hold " + GameTestSupport.itemId(m.getPreferences().likedGift()), GameTestSupport.stepTo(m),
                "interact " + m.m_19879_(), "close", "hold " + GameTestSupport.itemId(free.getPreferences().likedGift()), GameTestSupport.stepTo(free),
                "interact " + free.m_19879_(), "close");
        assertTrue(out.contains("[chat] " + m.getBaseName() + " has become devoted to you."), out);
        assertFalse(out.contains(free.getBaseName() + " has become devoted"), out);
        assertTrue(free.getPlayerRelationship(game.player()) >= 150);
    }

    /** A farmer with no traits and a liked gift that may ever work for free (one in ten never will, by its UUID). */
    private PlayerMimic willing(int x, int z) {
        PlayerMimic m = egg(x, z);
        GameTestSupport.run(game, "wait 10");
        m.setRole(MimicRole.FARMER);
        m.traits().clearKeepRolled();
        Item liked = m.getPreferences().likedGift();
        if (Loyalty.willing(m) != Loyalty.Willing.NEVER && liked != null && liked != Items.f_41852_) return m;
        m.m_146870_();
        return willing(x, z);
    }

    /** MIMIC-11: a guard earns XP for a monster it kills; enough XP levels it up; at level 5 it is tougher, and the milestone sounds. */
    @Test
    void killsEarnXpAndLevelsMakeItStronger() {
        PlayerMimic guard = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "tp 40 -60 40");
        guard.setRole(MimicRole.GUARD);
        guard.setMilitaryClass(MilitaryClass.WARRIOR);   // a swordsman (a rolled archer keeps off and fights poorly with a sword)
        guard.traits().clearKeepRolled();
        guard.setCourage(10);
        guard.armWith(new ItemStack(Items.f_42388_));
        double xp0 = guard.getXp();
        GameTestSupport.run(game, "summon minecraft:zombie 7 -60 0");
        for (int i = 0; i < 20 && game.level().allEntities().stream().anyMatch(e -> e instanceof Zombie && e.m_6084_()); i++)
            GameTestSupport.run(game, "wait 20");
        assertTrue(game.level().allEntities().stream().noneMatch(e -> e instanceof Zombie && e.m_6084_()), "zombie lives");
        assertTrue(guard.getXp() > xp0 || guard.getLevel() > 1, "xp " + xp0 + " -> " + guard.getXp());

        guard.setLevel(4);   // health grows every fifth level
        float health = guard.m_21233_();
        GameTestSupport.run(game, "tp 5 -60 0");
        int seen = Console.lines().size();
        guard.addXp(guard.getXpToNextLevel());
        String out = String.join("\n", Console.lines().subList(seen, Console.lines().size()));
        assertEquals(5, guard.getLevel());
        assertTrue(guard.m_21233_() > health, health + " -> " + guard.m_21233_());
        assertTrue(out.contains("[sound] minecraft:entity.player.levelup") || out.contains("[sound] minecraft:ui.toast.challenge_complete"), out);
    }

    /** MIMIC-12: a fast learner takes 10% more XP, a slow one 10% less; a wise ruler's aura gives its townsfolk 25% more. */
    @Test
    void traitsAndAurasScaleWhatItLearns() {
        PlayerMimic fast = egg(3, 0);
        PlayerMimic slow = egg(-3, 0);
        PlayerMimic ruler = egg(0, 3);
        GameTestSupport.run(game, "wait 10");
        for (PlayerMimic m : List.of(fast, slow, ruler)) m.traits().clearKeepRolled();
        fast.traits().add(MimicTrait.FAST_LEARNER);
        slow.traits().add(MimicTrait.SLOW_LEARNER);
        fast.addXp(10);
        slow.addXp(10);
        assertEquals(11.0, fast.getXp(), 1e-9);
        assertEquals(9.0, slow.getXp(), 1e-9);

        ruler.setRole(MimicRole.LEADER);
        ruler.traits().add(MimicTrait.WISE_RULER);
        FactionManager towns = FactionManager.get(game.level());
        towns.addToFaction(towns.createFaction(ruler.m_20148_(), Faction.Stance.PEACEFUL, new java.util.Random(1)).getId(), slow.m_20148_());
        GameTestSupport.run(game, "wait 40");   // the aura is handed out on its 20-tick pass
        slow.addXp(10);
        assertEquals(9.0 + 9.0 * 1.25, slow.getXp(), 1e-9);
    }

    /** MIMIC-13: a settled mimic with timber crafts its wooden gear at a crafting table by its house; it picks up things dropped near it. */
    @Test
    void craftsWoodenGearAndPicksUpDrops() {
        PlayerMimic m = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "setblock 5 -60 2 minecraft:crafting_table", "tp 30 -60 30");
        m.setHousePos(new BlockPos(3, -60, 0));
        m.addLogItem(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation("minecraft:oak_log")), 8);
        for (int i = 0; i < 20 && m.getCraftIndex() < 2; i++) GameTestSupport.run(game, "wait 20");
        assertTrue(m.getCraftIndex() >= 2, "crafted " + m.getCraftIndex() + ": " + m.getInventory());
        assertEquals(1, m.getInventory().count(Items.f_42422_), m.getInventory()::toString);   // wooden pickaxe

        GameTestSupport.run(game, "tp -20 -60 5");
        PlayerMimic picker = egg(-20, 0);
        GameTestSupport.run(game, "wait 10", "tp 30 -60 30");
        picker.setHousePos(new BlockPos(-20, -60, 0));
        int apples = picker.getInventory().count(Items.f_42410_);
        game.level().m_7967_(new ItemEntity(game.level(), picker.m_20185_() + 3, -60, picker.m_20189_(), new ItemStack(Items.f_42410_, 3)));
        for (int i = 0; i < 10 && picker.getInventory().count(Items.f_42410_) == apples; i++) GameTestSupport.run(game, "wait 20");
        assertEquals(apples + 3, picker.getInventory().count(Items.f_42410_));
    }

    /** MIMIC-13: a worn sword it picks up keeps its wear. */
    @Test
    void picksUpAWornSwordWithItsWear() {
        PlayerMimic picker = egg(3, 0);
        GameTestSupport.run(game, "wait 10", "tp 30 -60 30");
        picker.setHousePos(new BlockPos(3, -60, 0));
        GameTestSupport.run(game, "summon minecraft:item " + (int) picker.m_20185_() + " -60 " + ((int) picker.m_20189_() + 3)
                + " {Item:{id:\"minecraft:iron_sword\",Count:1b,tag:{Damage:50}}}");
        for (int i = 0; i < 10 && !game.level().m_6443_(ItemEntity.class, picker.m_20191_().m_82400_(8.0), e -> true).isEmpty(); i++) {
            GameTestSupport.run(game, "wait 20");
        }
        List<ItemStack> has = new java.util.ArrayList<>(picker.getInventory().getAllForDrop());
        has.add(picker.m_21205_());
        assertTrue(has.stream().anyMatch(s -> s.m_41720_() == Items.f_42383_ && s.m_41773_() == 50), has::toString);
    }

    /** MIMIC-14: a hired warrior takes its sword and shield from its pack into its hands; an archer its bow (an assassin its sword). */
    @Test
    void hiredSoldiersDrawTheirClassKit() {
        PlayerMimic warrior = egg(3, 0);
        PlayerMimic archer = egg(-3, 0);
        GameTestSupport.run(game, "wait 10");
        for (PlayerMimic m : List.of(warrior, archer)) {
            m.setEmployerId(game.player().m_20148_());
            m.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        warrior.setMilitaryClass(MilitaryClass.WARRIOR);
        warrior.getInventory().add(Items.f_42383_, 1);
        warrior.getInventory().add(Items.f_42740_, 1);
        archer.setMilitaryClass(MilitaryClass.ARCHER);
        archer.getInventory().add(Items.f_42411_, 1);
        archer.getInventory().add(Items.f_42412_, 16);
        archer.getInventory().add(Items.f_42383_, 1);
        GameTestSupport.run(game, "wait 40");
        assertEquals(Items.f_42383_, warrior.m_21205_().m_41720_());
        assertEquals(Items.f_42740_, warrior.m_21206_().m_41720_());
        // An archer of the assassin style draws its sword instead.
        boolean assassin = MilitaryClass.archerStyle(archer.tacticIndex()).name().equals("ASSASSIN");
        assertEquals(assassin ? Items.f_42383_ : Items.f_42411_, archer.m_21205_().m_41720_());
    }

    /** MIMIC-14: a soldier carrying the iron of its kit crafts the kit's armour at a table by night and wears it all. */
    @Test
    void soldierCraftsAndWearsItsClassKit() {
        // With general crafting off, no other goal makes armour of the iron first.
        MimicConfig.ENABLE_CRAFTING.set(false);
        try {
            PlayerMimic warrior = egg(3, 0);
            GameTestSupport.run(game, "setblock 5 -60 0 minecraft:crafting_table", "/time set 14000", "wait 10", "tp 30 -60 30");
            warrior.setRole(MimicRole.GUARD);
            warrior.setMilitaryClass(MilitaryClass.WARRIOR);
            // Housed, so it is not busy building a shelter.
            warrior.setHousePos(new BlockPos(3, -60, 0));
            warrior.setHouseTier(1);
            warrior.getInventory().add(Items.f_42416_, 24);
            for (int i = 0; i < 15 && warrior.getInventory().count(Items.f_42416_) > 0; i++) GameTestSupport.run(game, "wait 20");
            assertEquals(List.of(Items.f_42471_, Items.f_42470_, Items.f_42469_, Items.f_42468_),
                    List.of(net.minecraft.world.entity.EquipmentSlot.FEET, net.minecraft.world.entity.EquipmentSlot.LEGS,
                            net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.HEAD)
                            .stream().map(s -> warrior.m_6844_(s).m_41720_()).toList(), () -> running(warrior));
        } finally {
            MimicConfig.ENABLE_CRAFTING.set(true);
        }
    }

    /** MIMIC-14: a soldier keeps its class weapon through a meal: the bread is shown in its hand while it eats, then the sword is back. */
    @Test
    void soldierKeepsItsWeaponThroughAMeal() {
        PlayerMimic warrior = egg(3, 0);
        GameTestSupport.run(game, "setblock 3 -60 2 minecraft:red_bed", "wait 10", "tp 30 -60 30");
        // Housed, so it is not busy building a shelter (a builder eats only when its build is done).
        warrior.setHousePos(new BlockPos(3, -60, 0));
        warrior.setHouseTier(1);
        warrior.setBedPos(new BlockPos(3, -60, 2));
        warrior.setRole(MimicRole.GUARD);
        warrior.setMilitaryClass(MilitaryClass.WARRIOR);
        warrior.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42420_));
        warrior.addFood(1);
        // It gets hungry after 3600 looks at its meal goal, about 7,200 ticks.
        for (int i = 0; i < 60 && warrior.getFoodCount() > 0; i++) GameTestSupport.run(game, "wait 200");
        assertEquals(0, warrior.getFoodCount(), () -> "never ate; " + running(warrior));
        assertTrue(warrior.m_21205_().m_150930_(Items.f_42420_) || warrior.getInventory().count(Items.f_42420_) == 1,
                () -> "the sword is gone: hand " + warrior.m_21205_() + ", pack " + warrior.getInventory().toString().replace(", 0 air", ""));
    }

    /** The goals it is running, for failure messages. */
    private static String running(PlayerMimic m) {
        return m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList().toString();
    }
}

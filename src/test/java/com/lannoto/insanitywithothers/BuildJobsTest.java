package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** BUILD: mimics build, improve, move and supply their homes and villages by themselves. */
class BuildJobsTest {
    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void unpin() { GameTestSupport.unpin(); }

    /** Names of the non-air blocks at y from -60 up in a box around c. */
    String blocksNear(BlockPos c, int r) {
        java.util.Map<String, Integer> n = new java.util.TreeMap<>();
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-r, -1, -r), c.m_7918_(r, 6, r))) {
            var st = game.level().m_8055_(p);
            if (st.m_60795_() || (p.m_123342_() < -60 && st.toString().contains("grass") )) continue;
            n.merge(st.m_60734_().toString(), 1, Integer::sum);
        }
        return n.toString();
    }

    /** BUILD-1: a free homeless mimic picks a site and raises an earth shelter with its bed and a sign. */
    @Test
    void homelessMimicBuildsAnEarthShelter() {
        PlayerMimic m = GameTestSupport.mimic(game, 3, -60, 0);
        for (int i = 0; i < 30 && m.getBedPos() == null; i++) GameTestSupport.run(game, "wait 200");
        assertNotNull(m.getHousePos(), "no site");
        assertNotNull(m.getBedPos(), "no bed");
        assertTrue(game.level().m_8055_(m.getBedPos()).toString().contains("_bed"));
        GameTestSupport.run(game, "wait 100");
        String house = blocksNear(m.getHousePos(), 6);
        assertTrue(house.contains("dirt") && house.contains("sign"), house);
    }

    /** BUILD-2: with planks, stone and logs saved up, a mimic in its earth shelter starts rebuilding it a tier higher and lays the new walls. */
    @Test
    void savedMaterialsStartAHouseUpgrade() {
        GameTestSupport.run(game, "tp 300 -60 300");
        PlayerMimic m = GameTestSupport.mimic(game, 3, -60, 0);
        for (int i = 0; i < 30 && m.getBedPos() == null; i++) GameTestSupport.run(game, "wait 200");
        for (Item it : new Item[] {Items.f_42647_, Items.f_42594_, Items.f_41837_})
            for (int k = 0; k < 4; k++) m.stow(new ItemStack(it, 64));
        int planks = count(m.getHousePos(), "oak_planks");
        for (int i = 0; i < 20 && !m.isUpgradingHouse(); i++) GameTestSupport.run(game, "wait 200");
        assertTrue(m.isUpgradingHouse(), "no upgrade started");
        // the shelter comes down and the site is cleared first, then the new walls rise
        for (int i = 0; i < 25 && count(m.getHousePos(), "oak_planks") <= planks + 30; i++) GameTestSupport.run(game, "wait 200");
        assertTrue(count(m.getHousePos(), "oak_planks") > planks + 30, () -> blocksNear(m.getHousePos(), 8));
    }

    /** BUILD-2: a mimic that raised its own wooden cabin (stairs and roof slabs crafted from its logs) puts back the wall blocks a player broke. */
    @Test
    void brokenWallOfAnUpgradedHouseIsRepaired() {
        GameTestSupport.run(game, "tp 300 -60 300");
        PlayerMimic m = GameTestSupport.mimic(game, 3, -60, 0);
        for (int i = 0; i < 30 && m.getBedPos() == null; i++) GameTestSupport.run(game, "wait 200");
        for (int k = 0; k < 3; k++) m.stow(new ItemStack(Items.f_41837_, 64));
        m.stow(new ItemStack(Items.f_42406_, 6));   // a little bread: a hungry mimic with none walks to its chest every few seconds
        for (int i = 0; i < 80 && m.getHouseTier() < 1; i++) GameTestSupport.run(game, "wait 500");
        assertTrue(m.getHouseTier() >= 1, () -> "the cabin was never finished: " + blocksNear(m.getHousePos(), 8));
        BlockPos o = m.getHousePos(), a = o.m_7918_(1, 1, 0), b = o.m_7918_(2, 1, 0);
        String wall = game.level().m_8055_(a) + " " + game.level().m_8055_(b);
        GameTestSupport.run(game, "tp " + (o.m_123341_() + 2) + " " + o.m_123342_() + " " + (o.m_123343_() - 2), "break " + a.m_123341_() + " " + a.m_123342_() + " " + a.m_123343_(),
                "break " + b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_(), "tp " + o.m_123341_() + " " + o.m_123342_() + " " + (o.m_123343_() - 24));
        for (int i = 0; i < 50 && (game.level().m_8055_(a).m_60795_() || game.level().m_8055_(b).m_60795_()); i++) GameTestSupport.run(game, "wait 500");
        assertTrue(wall.equals(game.level().m_8055_(a) + " " + game.level().m_8055_(b)), () -> wall + " became " + game.level().m_8055_(a) + " " + game.level().m_8055_(b));
    }

    /** BUILD-3: the resident of an earth shelter that can find no timber walks a few legs out to size up the land and marks a
     *  better site; with timber saved, it pulls the shelter down and builds at the site, even when the player talks to it meanwhile. */
    @Test
    void scoutMovesToABetterSite() {
        GameTestSupport.run(game, "/iwo structure house dirt any any false true", "tp 10 -60 10");
        PlayerMimic m = GameTestSupport.mimics(game).stream().filter(x -> new BlockPos(0, -61, 0).equals(x.getHousePos())).findFirst().orElseThrow();
        for (int i = 0; i < 40 && m.getPendingHomeSite() == null; i++) GameTestSupport.run(game, "wait 500");
        BlockPos site = m.getPendingHomeSite();
        assertNotNull(site, "no better site marked");
        assertTrue(!site.equals(m.getHousePos()), () -> "site " + site + " is the old home");
        // with timber saved up it starts its new home by pulling the shelter down; the player talks to it meanwhile (it stops and faces them)
        m.stow(new ItemStack(Items.f_41837_, 64));
        for (int i = 0; i < 50 && !m.isUpgradingHouse(); i++) GameTestSupport.run(game, "wait 20");
        GameTestSupport.run(game, GameTestSupport.stepTo(m), "interact " + m.m_19879_(), "wait 100", "close", "tp 40 -60 -40");
        for (int i = 0; i < 30 && m.getHousePos().m_123331_(site) > 4 * 4; i++) GameTestSupport.run(game, "wait 200");
        assertTrue(m.getHousePos().m_123331_(site) <= 4 * 4, () -> "home " + m.getHousePos() + ", site " + site);
    }

    private int count(BlockPos c, String block) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-8, -1, -8), c.m_7918_(8, 8, 8)))
            if (game.level().m_8055_(p).toString().startsWith("minecraft:" + block)) n++;
        return n;
    }

    /** BUILD-5: once housed, a faction member with goods to spare carries them to the town centre (the leader's home), and the faction counts them as stored. */
    @Test
    void surplusGoesToTheFactionStore() {
        GameTestSupport.run(game, "tp 300 -60 300");
        PlayerMimic leader = GameTestSupport.mimic(game, 0, -60, 0);
        PlayerMimic worker = GameTestSupport.mimic(game, 4, -60, 4);
        var fm = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(game.level());
        var f = fm.createFaction(leader.m_20148_(), com.lannoto.insanitywithothers.common.entity.social.Faction.Stance.PEACEFUL, new java.util.Random(1));
        fm.addToFaction(f.getId(), worker.m_20148_());
        f.setHome(0, -60, 0);
        for (int i = 0; i < 30 && worker.getBedPos() == null; i++) GameTestSupport.run(game, "wait 200");
        assertNotNull(worker.getBedPos(), "the worker never finished its shelter");
        worker.stow(new ItemStack(Items.f_42534_, 16));   // lapis: all of it is surplus, and nobody builds or trades with it
        for (int i = 0; i < 40 && f.countMaterial(Items.f_42534_) == 0; i++) GameTestSupport.run(game, "wait 100");
        int stored = f.countMaterial(Items.f_42534_);
        assertTrue(stored > 0, () -> "nothing stored; " + worker.getInventory().toString().replace(", 0 air", "") + " "
                + worker.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList() + " faction " + fm.getFactionOf(worker.m_20148_()));
        assertTrue(worker.getInventory().count(Items.f_42534_) <= 16 - stored);
    }
}

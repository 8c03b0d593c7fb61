package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Console;
import net.minecraftforge.standin.Launcher;

/** BUILD: mimics build, improve, move and supply their homes and villages by themselves. */
class BuildJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Console.clear();
        return GameTestSupport.start();
    }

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

    private int count(BlockPos c, String block) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-8, -1, -8), c.m_7918_(8, 8, 8)))
            if (game.level().m_8055_(p).toString().startsWith("minecraft:" + block)) n++;
        return n;
    }

    /** BUILD-5: a housed faction member with goods to spare carries them to a store chest by the town centre, and the faction counts them. */
    @Test
    void surplusGoesToTheFactionStore() {
        GameTestSupport.run(game, "tp 0 -60 0", "/iwo structure house wood any leader false true",
                "tp 20 -60 0", "/iwo structure house wood any farmer false true", "tp 300 -60 300");
        List<PlayerMimic> ms = game.level().allEntities().stream().filter(e -> e instanceof PlayerMimic).map(e -> (PlayerMimic) e).toList();
        PlayerMimic leader = ms.get(0), worker = ms.get(1);
        var fm = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(game.level());
        var f = fm.createFaction(leader.m_20148_(), com.lannoto.insanitywithothers.common.entity.social.Faction.Stance.PEACEFUL, new java.util.Random(1));
        fm.addToFaction(f.getId(), worker.m_20148_());
        BlockPos home = leader.getHousePos();
        f.setHome(home.m_123341_(), home.m_123342_(), home.m_123343_());
        worker.stow(new ItemStack(Items.f_42594_, 64));
        for (int i = 0; i < 20 && f.countMaterial(Items.f_42594_) == 0; i++) GameTestSupport.run(game, "wait 100");
        for (int y = -61; y <= -59; y++) { StringBuilder sb = new StringBuilder("MAP y=" + y + "\n");
            for (int z = -3; z <= 12; z++) { for (int x = 17; x <= 32; x++) { var st = game.level().m_8055_(new BlockPos(x, y, z)); String n = st.m_60734_().toString();
                sb.append(worker.m_20183_().equals(new BlockPos(x, -60, z)) ? '@' : st.m_60795_() ? '.' : n.contains("door") ? 'D' : n.contains("planks") ? '#' : n.contains("stairs") ? 's' : n.contains("slab") ? '_' : n.contains("grass") || n.contains("dirt") ? 'g' : n.charAt(16)); } sb.append('\n'); }
            System.out.println(sb); }
        int stored = f.countMaterial(Items.f_42594_);
        assertTrue(stored > 0, () -> "nothing stored; " + worker.getInventory().toString().replace(", 0 air", ""));
        assertTrue(worker.getInventory().count(Items.f_42594_) <= 64 - stored);
    }
}

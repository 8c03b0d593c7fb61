package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.standin.Launcher;

/** ROLE-2: a miner cuts its own staircase down into a hill, carves a rest room and branch tunnels, and keeps the ores. */
class MinerJobsTest {
    /** Hill top: the flat ground is too thin to mine, so the test raises a stone hill out of it. */
    static final int TOP = -43, R = 30;

    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void after() { GameTestSupport.unpin(); }

    /** A stone hill from the ground up to TOP, over x,z in -R..R, with a seam of coal and iron ore in it. */
    void hill() {
        var level = game.level();
        for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++) for (int y = -60; y <= TOP; y++) {
            boolean seam = y >= -57 && y <= -52 && (x * 7 + z * 3 + y) % 5 == 0;
            level.m_7731_(new BlockPos(x, y, z), (seam ? ((x + z) % 2 == 0 ? Blocks.f_49997_ : Blocks.f_49996_) : Blocks.f_50069_).m_49966_(), 3);
        }
    }

    /** A housed miner on top of the hill (no faction: it mines for itself), with a pickaxe. */
    PlayerMimic miner() {
        PlayerMimic m = GameTestSupport.mimic(game, 0, TOP + 1, 0);
        GameTestSupport.run(game, "setblock 0 " + (TOP + 1) + " 2 minecraft:red_bed", "wait 1");
        m.setRole(MimicRole.MINER);
        m.setHousePos(new BlockPos(0, TOP + 1, 0));
        m.setHouseTier(1);
        m.setBedPos(new BlockPos(0, TOP + 1, 2));
        m.stow(new ItemStack(Items.f_42390_, 1));
        return m;
    }

    static com.lannoto.insanitywithothers.common.entity.goals.MineGoal mine(PlayerMimic m) {
        return m.f_21345_.m_148105_().stream().map(w -> w.m_26015_())
                .filter(g -> g instanceof com.lannoto.insanitywithothers.common.entity.goals.MineGoal)
                .map(g -> (com.lannoto.insanitywithothers.common.entity.goals.MineGoal) g).findFirst().orElseThrow();
    }

    int count(String id, int y0, int y1) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-R, y0, -R), new BlockPos(R, y1, R)))
            if (game.level().m_8055_(p).toString().startsWith(id)) n++;
        return n;
    }

    /** ROLE-2: by itself, a housed miner with a pickaxe picks a spot away from its house, cuts a staircase down,
     *  carves the rest room at the bottom and drives tunnels; the ore it cuts ends up in its pack. */
    @Test
    void minerDigsStairwayDownAndStoresOre() {
        org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO); hill();
        GameTestSupport.run(game, "tp 300 -60 300");
        PlayerMimic m = miner();
        int stone = count("minecraft:stone", -59, TOP);
        int deepest = TOP;
        for (int i = 0; i < 110 && count("minecraft:chest", -59, TOP) == 0; i++) {
            GameTestSupport.run(game, "wait 100");
            deepest = Math.min(deepest, m.m_20183_().m_123342_());
            System.out.println("DBG t=" + i + " day=" + game.level().m_46467_() % 24000 + " at=" + m.m_20183_() + " phase=" + mine(m).phaseName() + " running=" + m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
        }
        int d = deepest;
        java.util.Map<String,Integer> kinds = new java.util.TreeMap<>();
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-R, -59, -R), new BlockPos(R + 5, TOP + 2, R)))
            kinds.merge(game.level().m_8055_(p).toString().replaceAll("\\[.*", ""), 1, Integer::sum);
        System.out.println("DBG kinds=" + kinds);
        System.out.println("DBG deepest=" + d + " at=" + m.m_20183_() + " mine=" + m.getMinePos() + " minerals=" + m.getMineralCount() + " inv=" + m.getInventory().toString().replace(", 0 air", "") + " stone=" + stone + "->" + count("minecraft:stone", -59, TOP));
        assertNotNull(m.getMinePos(), "no mine chosen");
        assertTrue(d <= TOP - 4, () -> "never went down: at " + m.m_20183_() + " mine " + m.getMinePos() + " "
                + m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
        assertTrue(count("minecraft:stone", -59, TOP) < stone - 30, "little dug");
        assertTrue(m.getMineralCount() > 0, () -> "no ore kept; at " + m.m_20183_() + " " + m.getInventory().toString().replace(", 0 air", ""));
    }
}

package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.MineGoal;
import com.lannoto.insanitywithothers.core.SanityConfig;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.standin.Launcher;

/** ROLE-2: a miner cuts its own staircase down into a hill, carves a rest room and branch tunnels, and keeps the ores. */
class MinerJobsTest {
    /** Hill top: the flat ground is too thin to mine, so the test raises a stone hill out of it. */
    static final int TOP = -43, R = 30, EAST = R + 12;

    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void after() { GameTestSupport.unpin(); }

    /** A stone hill from the ground up to TOP, over x in -R..EAST (the mine goes east, away from the house) and z in -R..R, with a seam of coal and iron ore in it. */
    void hill() {
        var level = game.level();
        for (int x = -R; x <= EAST; x++) for (int z = -R; z <= R; z++) for (int y = -60; y <= TOP; y++) {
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

    /** The miner's mine goal, to read which phase it is in. */
    static MineGoal mine(PlayerMimic m) {
        return m.f_21345_.m_148105_().stream().map(w -> w.m_26015_()).filter(g -> g instanceof MineGoal)
                .map(g -> (MineGoal) g).findFirst().orElseThrow();
    }

    int count(String id, int y0, int y1) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-R, y0, -R), new BlockPos(EAST, y1, R)))
            if (game.level().m_8055_(p).toString().startsWith(id)) n++;
        return n;
    }

    /** ROLE-2: by itself, a housed miner with a pickaxe picks a spot away from its house, cuts a staircase down,
     *  carves and furnishes the rest room at the bottom (chest, furnace, bed) and branches out; the ore it cuts is kept
     *  in its pack, and at camp the raw ore and coal go into the camp furnace. */
    @Test
    void minerDigsStairwayDownAndStoresOre() {
        hill();
        GameTestSupport.run(game, "tp 300 -60 300");
        PlayerMimic m = miner();
        int deepest = TOP;
        // The staircase is 12 steps, the room 11x11x3: about 15000 ticks of digging.
        for (int i = 0; i < 200 && count("minecraft:chest", -59, TOP) == 0; i++) {
            GameTestSupport.run(game, "wait 100");
            deepest = Math.min(deepest, m.m_20183_().m_123342_());
        }
        int d = deepest;
        BlockPos mine = m.getMinePos();
        assertNotNull(mine, "no mine chosen");
        assertTrue(Math.abs(mine.m_123341_()) + Math.abs(mine.m_123343_()) > MineGoal.HOUSE_CLEARANCE, "mine in the house yard: " + mine);
        assertTrue(d <= TOP - 9, () -> "never went down: deepest " + d + ", at " + m.m_20183_());
        // The staircase: 12 steps, each one along the heading and one down, cut open (feet and head).
        for (int i = 0; i < 12; i++) {
            BlockPos step = MineGoal.stairFeetOf(mine, m.getMineHeading(), i);
            assertTrue(game.level().m_8055_(step).m_60795_() && game.level().m_8055_(step.m_7494_()).m_60795_(), "step " + i + " not cut at " + step);
        }
        assertTrue(count("minecraft:chest", -59, TOP) == 1 && count("minecraft:furnace", -59, TOP) == 1,
                () -> "rest room not furnished; " + mine(m).phaseName() + " at " + m.m_20183_() + " tick " + game.level().m_46467_()
                        + " " + m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
        assertEquals("MINE_BRANCH", mine(m).phaseName());
        assertTrue(m.getMineral(Items.f_42413_) > 0 && m.getMineral(Items.f_151050_) > 0,
                () -> "coal and raw iron not kept: " + m.getInventory().toString().replace(", 0 air", ""));

        // At camp the pack is unloaded: raw ore and coal into the camp furnace, other goods into the camp chest.
        // The operator forces a camp stop (debug flag, on the mimic in view), then steps away: a player close by
        // draws the miner's attention off its work.
        BlockPos furnace = null;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-R, -59, -R), new BlockPos(EAST, TOP, R)))
            if (game.level().m_8055_(p).toString().startsWith("minecraft:furnace")) furnace = p.m_7949_();
        int ore = m.getMineral(Items.f_151050_);
        SanityConfig.ENABLE_DEBUG.set(true);
        String said;
        try {
            said = GameTestSupport.run(game, String.format(java.util.Locale.ROOT, "tp %.1f %.1f %.1f", m.m_20185_(), m.m_20186_(), m.m_20189_() - 2),
                    "/iwo debug flag minecampnow on", "tp 300 -60 300");
            for (int i = 0; i < 20 && m.isDebugMineCampNow(); i++) GameTestSupport.run(game, "wait 10");
        } finally {
            SanityConfig.ENABLE_DEBUG.set(false);
        }
        var box = (net.minecraft.world.Container) game.level().m_7702_(furnace);
        assertTrue(box.m_8020_(0).m_41720_() == Items.f_151050_ && box.m_8020_(1).m_41720_() == Items.f_42413_,
                () -> "ore not stored in the camp furnace: " + box.m_8020_(0) + ", " + box.m_8020_(1)
                        + "; pack " + m.getInventory().toString().replace(", 0 air", "") + "\n" + said);
        assertTrue(m.getMineral(Items.f_151050_) < ore, "raw iron still in the pack");
    }
}

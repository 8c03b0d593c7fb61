package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.BlockPos;
import net.minecraftforge.standin.Launcher;

/** ROLE-1 / TimberTripGoal: with no trees near home, a mimic in need of wood walks to a far grove, fells there, and comes home. */
class TimberTripTest {
    private final Launcher game = GameTestSupport.startPinned();

    @AfterEach
    void unpin() {
        GameTestSupport.unpin();
    }

    @Test
    void woodTripToAFarGroveAndHome() {
        // Six oaks 80 blocks east of a dirt house; none within the chop goal's wide scan.
        for (int t = 0; t < 6; t++) {
            int x = 80 + (t % 3) * 5, z = (t / 3) * 6 - 3;
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int y = 3; y <= 5; y++)
                game.level().m_7731_(new BlockPos(x + dx, -61 + y, z + dz), BlockStatesOf.LEAVES, 3);
            for (int y = 1; y <= 5; y++) game.level().m_7731_(new BlockPos(x, -61 + y, z), BlockStatesOf.LOG, 3);
        }
        PlayerMimic m = GameTestSupport.mimic(game, 0.5, -60, 0.5);
        m.setHousePos(new BlockPos(0, -60, 0));
        m.setHouseTier(0);
        m.noteNoWood();
        int wood = m.getWoodCount();
        boolean wentOut = false, felled = false, home = false;
        StringBuilder trace = new StringBuilder();
        for (int i = 0; i < 150 && !home; i++) {
            GameTestSupport.run(game, "wait 100");
            if (m.isAwayForTimber() && m.m_20183_().m_123341_() > 60) wentOut = true;
            if (i % 10 == 0) trace.append(i).append(':').append(m.m_20183_().m_123344_()).append(m.isAwayForTimber() ? " away " : " ").append(m.getWoodCount()).append(m.runningGoalNames()).append('\n');
            if (m.getWoodCount() > wood) felled = true;
            // Home is wherever its house stands by then (a mimic short of wood may also move house).
            home = wentOut && felled && !m.isAwayForTimber() && m.getHousePos() != null
                    && m.m_20183_().m_123331_(m.getHousePos()) < 16 * 16;
        }
        assertTrue(wentOut, "never went to the grove");
        assertTrue(felled, "felled nothing");
        assertTrue(home, "never came home: at " + m.m_20183_() + " house " + m.getHousePos() + " away " + m.isAwayForTimber() + "\n" + trace);
    }

    /** The vanilla blocks of the grove. */
    private static final class BlockStatesOf {
        static final net.minecraft.world.level.block.state.BlockState LOG = net.minecraft.world.level.block.Blocks.f_49999_.m_49966_();
        static final net.minecraft.world.level.block.state.BlockState LEAVES = net.minecraft.world.level.block.Blocks.f_50050_.m_49966_();
    }
}

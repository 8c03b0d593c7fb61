// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

/** Leaves: "distance" is the steps through leaves to the nearest log (1 beside one, 7 for none within 6); non-persistent leaves at 7 decay. */
public class LeavesBlock extends Block {
    public static final IntegerProperty f_54418_ = BlockStateProperties.f_61414_;
    public static final BooleanProperty f_54419_ = BlockStateProperties.f_61447_;

    public LeavesBlock(Property<?>... props) {
        super(props);
        addProperties(f_54418_, f_54419_);
        setDefault(f_54418_, 7);
    }

    /** isRandomlyTicking: leaves a player did not place */
    @Override public boolean m_6724_(BlockState state) { return !state.m_61143_(f_54419_); }

    /** randomTick: the distance is taken again; with no log within reach the leaves decay, dropping what they drop */
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int distance = distance(level, pos);
        if (distance < 7) {
            if (distance != state.m_61143_(f_54418_)) level.m_7731_(pos, state.m_61124_(f_54418_, distance), 4);
            return;
        }
        m_49950_(state, level, pos);
        level.m_7471_(pos, false);
    }

    /** Steps from pos through leaves to the nearest log, 7 when none is within 6. */
    private static int distance(ServerLevel level, BlockPos pos) {
        Set<BlockPos> seen = new HashSet<>(List.of(pos));
        List<BlockPos> ring = List.of(pos);
        for (int step = 1; step < 7; step++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos p : ring) {
                for (Direction d : Direction.values()) {
                    BlockPos n = p.m_121945_(d);
                    if (!seen.add(n)) continue;
                    BlockState st = level.m_8055_(n);
                    if (st.m_204336_(BlockTags.f_13106_)) return step;
                    if (st.m_60734_() instanceof LeavesBlock) next.add(n);
                }
            }
            ring = next;
        }
        return 7;
    }
}

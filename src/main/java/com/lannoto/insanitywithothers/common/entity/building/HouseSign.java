package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Hangs and refreshes the resident sign on a house. The first line is a translated header; the other
 * three lines hold the resident's own name followed by the names of nearby allied residents.
 *
 * <p>The sign sits one block south of the wall cell beside the door, at floor + 1.
 */
public final class HouseSign {

    private HouseSign() {
    }

    public static void placeOrUpdate(ServerLevel level, PlayerMimic npc, int doorX, int floorY, int wallZ) {
        // The wall cell is one block along +x from the door column and one above the floor. For
        // example, a door at x=10 with the floor at y=64 gives the wall cell (11, 65, wallZ).
        BlockPos wall = new BlockPos(doorX + 1, floorY + 1, wallZ);
        BlockPos signPos = wall.m_122019_();
        // Any occupied wall cell makes this a wall-mounted sign. An empty one falls back to a
        // standing sign, which then needs its own support below.
        boolean wallMounted = !level.m_8055_(wall).m_60795_();
        /* if the sign cell floats well above the real ground, skip the sign rather than planting it in
         * mid-air. */
        int realGround = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, signPos.m_123341_(), signPos.m_123343_());
        // Up to 4 blocks above the heightmap is tolerated. With the ground at 64, a sign at y=68
        // is placed and one at y=69 is skipped.
        if (signPos.m_123342_() > realGround + 4) {
            return;
        }
        /* a wall-mounted sign hangs on the solid wall cell; a standing sign needs a sturdy block below it.
         * without that support the sign would pop off as an item, so do not place it. */
        if (!wallMounted) {
            BlockPos ground = signPos.m_7495_();
            if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP))return;

        }

        BlockState cur = level.m_8055_(signPos);
        // This tests for the block entity, not a block type, so an existing sign is reused and
        // only its text is refreshed.
        boolean isSign = level.m_7702_(signPos) instanceof SignBlockEntity;
        if (!isSign) {
            if (!cur.m_60795_() && !cur.m_247087_()) {
                return;
            } // don't trample existing work
            // The wall sign faces south, away from the wall cell it hangs on. The standing sign
            // uses rotation 0.
            BlockState signState = wallMounted
                    ? Blocks.f_50158_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH)
                    : Blocks.f_50095_.m_49966_().m_61124_(BlockStateProperties.f_61390_, 0);
            level.m_7731_(signPos, signState, 3);
        }

        // The block entity is read again after placement; if none is there, nothing is written and
        // nothing is logged.
        if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
            List<String> names = residentNames(level, npc);
            SignText text = sign.m_277142_();
            // SignText is immutable: each line change returns a new copy, so the result must be
            // reassigned and written back.
            text = text.m_276913_(0, Component.m_237115_("chat.insanitywithothers.house_sign.0"));
            for (int i = 0; i < 3; i++) {
                // Lines beyond the name count are set to empty, so names from an earlier refresh
                // do not linger.
                text = text.m_276913_(i + 1, Component.m_237113_(i < names.size() ? names.get(i) : ""));
            }

            sign.m_276956_(text, true);
            sign.m_6596_();
            BlockState st = level.m_8055_(signPos);
            level.m_7260_(signPos, st, st, 3); // push the updated face to tracking clients
            IWOMod.LOGGER.info("[PlayerMimic] {} hung a house sign at {} ({} resident/s)", npc.getBaseName(), signPos,
                    names.size());
        }
    }

    /** The resident's own name first, then the names of living, allied residents whose homes are close
     *  by, deduped and capped to the three name lines the sign holds. */
    private static List<String> residentNames(ServerLevel level, PlayerMimic npc) {
        List<String> names = new ArrayList<>();
        names.add(npc.getBaseName());
        BlockPos home = npc.getHousePos();
        // A resident without a home lists only its own name.
        if (home == null) {
            return names;
        }

        FactionManager mgr = FactionManager.get(level);
        // Residents are searched within 12 blocks of this one. Their homes must also lie within 6
        // blocks of this home, because the check compares squared distance against 36.
        for (PlayerMimic other : level.m_45976_(PlayerMimic.class, npc.m_20191_().m_82400_(12.0))) {
            if (other == npc || !other.m_6084_())
            {
                continue;
            }
            BlockPos oh = other.getHousePos();
            if (oh == null || oh.m_123331_(home) > 36.0)
            {
                continue;
            }
            if (!mgr.areAllies(npc.m_20148_(), other.m_20148_()))
            {
                continue;
            }
            String n = other.getBaseName();
            // Names are compared rather than entities, so two residents sharing a base name take
            // only one line.
            if (!names.contains(n)) {
                names.add(n);
            }
            if (names.size() >= 3) {
                break;
            } // own name + 2 companions = the sign's 3 name lines
        }
        return names;
    }
}

package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.common.entity.social.Faction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/** Places faction signs in two formats: {@link #placeCitySign} for a settlement, {@link #placeCampSign}
 *  for a wanderer camp. A sign is only placed where the block is air or replaceable. */
public final class FactionSignPlacer {
    private FactionSignPlacer() {}

    /** Place a settlement sign at {@code pos} for {@code faction}. Caller picks the tile. */
    public static void placeCitySign(ServerLevel level, BlockPos pos, Faction faction) {
        placeSign(level, pos,
                Component.m_237113_(trim(faction.getCityName())),
                Component.m_237113_("—"),
                Component.m_237113_(trim(faction.getName())),
                stanceLabel(faction));
    }

    /** Place a wanderer-camp sign at {@code pos}. If the camp has a faction we name it after that
     *  faction; otherwise the generic wanderers line. */
    public static void placeCampSign(ServerLevel level, BlockPos pos, Faction faction) {
        // Camp signs leave the fourth line empty; with no faction, the third line shows a dash.
        placeSign(level, pos,
                Component.m_237115_("sign.insanitywithothers.camp"),
                faction != null ? Component.m_237113_(trim(faction.getCityName()))
                                : Component.m_237115_("sign.insanitywithothers.wanderers"),
                Component.m_237113_(faction != null ? trim(faction.getName()) : "—"),
                Component.m_237119_());
    }

    private static void placeSign(ServerLevel level, BlockPos pos,
                                  Component l1, Component l2, Component l3, Component l4) {
        BlockState existing = level.m_8055_(pos);
        // An occupied, non-replaceable block is left as it is, and nothing is placed.
        if (!existing.m_60795_() && !existing.m_247087_()) return;
        BlockState sign = Blocks.f_50095_.m_49966_();
        // Flag 3 updates neighbors and sends the change to clients.
        level.m_7731_(pos, sign, 3);
        // The block entity check also covers the case where setting the block did not take.
        if (level.m_7702_(pos) instanceof SignBlockEntity be) {
            SignText text = new SignText()
                    .m_276913_(0, l1)
                    .m_276913_(1, l2)
                    .m_276913_(2, l3)
                    .m_276913_(3, l4);
            // Same text on both faces.
            be.m_276956_(text, true);
            be.m_276956_(text, false);
            // The entity is marked changed so the text is saved, then a block update sends it to
            // clients.
            be.m_6596_();
            level.m_7260_(pos, sign, sign, 3);
        }
    }

    private static Component stanceLabel(Faction f) {
        // The switch covers every Stance, so adding a stance requires a new label here.
        return Component.m_237115_(switch (f.getStance()) {
            case PEACEFUL   -> "gui.insanitywithothers.reputation.stance_peaceful";
            case DEFENSIVE  -> "gui.insanitywithothers.reputation.stance_defensive";
            case AGGRESSIVE -> "gui.insanitywithothers.reputation.stance_aggressive";
        });
    }

    /** Cuts a line to at most 15 characters; null gives an empty line. */
    private static String trim(String s) {
        if (s == null) return "";
        // Example: a 20-character name keeps its first 15 characters.
        return s.length() > 15 ? s.substring(0, 15) : s;
    }
}

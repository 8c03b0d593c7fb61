package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Scans for nearby friendly mimics when this NPC needs more wood and
 * isn't already doing something bigger. If any are found, calls
 * them all to a shared rally point — a real group-work trip.
 */
public class GroupWorkGoal extends Goal {

    private static final int RECRUIT_RADIUS = 24;
    private static final int RALLY_DURATION = 4800; // 4 minutes
    private static final int RECRUIT_COOLDOWN = 2400; // 2 min between rallies
    private static final int WOOD_NEED_THRESHOLD = 24;

    private final PlayerMimic npc;
    private int cooldown = 0;

    public GroupWorkGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only counts down when this check runs, so each rejected call takes one tick
        // off the wait.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isBuildingHouse() || npc.isUpgradingHouse() || npc.isCaptive()) return false;
        if (npc.getWoodCount() >= WOOD_NEED_THRESHOLD) return false;
        if (npc.getGroupRallyPos() != null) return false; // already on a trip
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        // Find friends nearby who aren't busy
        List<PlayerMimic> friends = level.m_6443_(
                PlayerMimic.class, npc.m_20191_().m_82400_(RECRUIT_RADIUS),
                m -> m != npc && m.m_6084_()
                        && !m.isBuildingHouse() && !m.isUpgradingHouse()
                        && !m.isCaptive() && m.getGroupRallyPos() == null
                        && npc.getRelations().isFriend(m.m_20148_()));

        // A scan that finds nobody still starts the cooldown, so lonely NPCs don't rescan every
        // tick.
        if (friends.isEmpty()) {
            cooldown = RECRUIT_COOLDOWN;
            return false;
        }

        // Rally them all to this NPC's position
        BlockPos rally = npc.m_20183_();
        // The caller marks itself too, so its non-null rally position blocks this goal from
        // starting again, and other NPCs' scans skip it.
        npc.setGroupRally(rally, RALLY_DURATION);
        for (PlayerMimic friend : friends) {
            friend.setGroupRally(rally, RALLY_DURATION);
        }

        npc.trySpeak(MimicDialogue.Speech.TO_MIMIC);
        IWOMod.LOGGER.info(
                "[PlayerMimic] {} called {} friend(s) for a wood-gathering trip at {}",
                npc.getLogName(), friends.size(), rally);

        // Everything happens inside this check; returning true starts the goal, and the
        // continuation check below ends it at once.
        cooldown = RECRUIT_COOLDOWN;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false; // one-shot
    }
}

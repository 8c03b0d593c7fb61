package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * At night, a worker that doesn't defend itself runs for shelter when a hostile hunts it,
 * and shouts for a defender of its faction to deal with the threat.
 */
public class TakeShelterGoal extends Goal {

    private final PlayerMimic npc;

    /** Range at which a hostile is spotted. */
    private static final double SCARE     = 16.0;
    /** Range at which defenders hear the shout. */
    private static final double SHOUT     = 32.0;
    /**
     * Compared as-is with the m_123331_ result in m_8045_, and only when the refuge lies outside
     * every known building.
     */
    private static final double ARRIVED_SQ = 4.0;
    /**
     * Set by m_8041_. m_8036_ then returns false for its next 60 calls before it looks for threats
     * again.
     */
    private static final int    RETHINK   = 60;

    private BlockPos     refuge;   // a spot inside a known building
    private LivingEntity threat;
    private Faction      mine;

    private int cooldown = 0;
    private int giveUp   = 0;
    private static final int GIVE_UP_AT = 600;   // 30s to get inside, then they take their chances

    public TakeShelterGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * True for a faction member that doesn't defend itself and has a known building to hide in.
     */
    public static boolean wouldShelter(PlayerMimic npc) {
        if (npc == null || WorkHours.defendsItself(npc)) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (FactionManager.get(level).getFactionOf(npc.m_20148_()) == null) return false;
        BuildingAtlas a = BuildingAtlas.get(level);
        if (npc.hasHouse() && a.containing(level, npc.getHousePos()) != null) return true;
        // This uses the same radius of 48 as findRefuge, so a building found here is also found
        // there. findRefuge can still return null when that building has no doors.
        return a.nearestKnown(level, npc.m_20183_(), 48) != null;
    }

    @Override
    public boolean m_8036_() {
        // The countdown only advances here, so it counts calls to m_8036_, not time.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.isCaptive()) return false;
        if (npc.m_5448_() != null) return false;
        if (WorkHours.isDaylight(level)) return false;
        if (!wouldShelter(npc)) return false;
        if (npc.m_5803_()) return false;

        // Kept for raiseTheAlarm, whose defender filter needs this faction.
        mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (mine == null) return false;

        // Only hide when something is actually hunting them.
        threat = nearestHostile(level);
        if (threat == null) return false;

        refuge = findRefuge(level);
        return refuge != null;
    }

    @Override
    public boolean m_8045_() {
        if (refuge == null || npc.m_5448_() != null || npc.m_5803_()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        BuildingAtlas a = BuildingAtlas.get(level);
        KnownBuilding want = a.containing(level, refuge);
        // When the refuge is in no building, the goal runs until m_123331_ drops to ARRIVED_SQ or
        // below.
        if (want == null) return npc.m_20183_().m_123331_(refuge) > ARRIVED_SQ;   // no building there: just reach the spot
        KnownBuilding here = a.containing(level, npc.m_20183_());
        // Buildings are matched by their corners rather than by reference, so two lookups of the
        // same building compare equal.
        boolean inside = here != null && here.min().equals(want.min()) && here.max().equals(want.max());
        return !inside;//stop when inside the destination
    }

    @Override
    public void m_8056_() {
        giveUp = 0;
        // This uses the threat and faction set by the last m_8036_. The shout happens once per
        // start, not every tick.
        raiseTheAlarm();
        npc.speak(Component.m_237115_("speech.insanitywithothers.shelter.alarm"));
        IWOMod.LOGGER.info("[Shelter] {} ({}) saw {} in the dark — shouting for a guard and getting inside at {}",
                npc.getBaseName(), npc.getRole(), threat == null ? "something" : threat.m_6095_().m_147048_(), refuge);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        refuge = null;
        threat = null;
        cooldown = RETHINK;
    }

    @Override
    public void m_8037_() {
        if (refuge == null) return;

        // Because of the pre-increment, the worker gives up on the 601st tick. Clearing refuge
        // makes m_8045_ return false, which ends the goal.
        if (++giveUp > GIVE_UP_AT) {
            IWOMod.LOGGER.info("[Shelter] {} could not get inside {} in 30s — standing at {}, giving up and taking its chances",
                    npc.getBaseName(), refuge.m_123344_(), npc.m_20183_().m_123344_());
            refuge = null;
            return;
        }

        // Adding .5 aims at the block centre. The look target is one block higher.
        npc.m_21563_().m_24946_(refuge.m_123341_() + .5, refuge.m_123342_() + 1, refuge.m_123343_() + .5);
        // A path is only requested when m_26572_ is false, so a path already under way is not
        // replaced every tick.
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(refuge.m_123341_() + .5, refuge.m_123342_(), refuge.m_123343_() + .5, 1.2);
        }
    }

    // ─── The shout ─────────────────────────────────────────────────────

    /**
     * Calls the nearest idle defender of the same faction within earshot to attack the threat.
     */
    private void raiseTheAlarm() {
        if (threat == null) return;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        AABB b = npc.m_20191_().m_82400_(SHOUT);
        PlayerMimic best = null;
        double bestD = Double.MAX_VALUE;
        // Defenders that already have a target are skipped, so a shout never pulls one off another
        // fight.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, b, c -> c.m_6084_() && c != npc
                && WorkHours.defendsItself(c) && c.m_5448_() == null
                && mine != null && mine.isMember(c.m_20148_())
                && c.mayInitiateAgainst(threat))) {
            double d = m.m_20280_(npc);
            if (d < bestD) { bestD = d; best = m; }
        }
        if (best == null) return;
        best.m_6710_(threat);
        IWOMod.LOGGER.info("[Shelter] {} called {} ({}) to deal with it", npc.getBaseName(), best.getBaseName(), best.getRole());
    }

    private LivingEntity nearestHostile(ServerLevel level) {
        AABB b = npc.m_20191_().m_82400_(SCARE);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, b,
                c -> Hostiles.is(c) && c.m_6084_() && npc.isHuntedBy(c))) {
            double d = e.m_20280_(npc);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** Their own house first. Failing that, the first door of the nearest building they already know. */
    private BlockPos findRefuge(ServerLevel level) {
        BuildingAtlas a = BuildingAtlas.get(level);
        if (npc.hasHouse()) {
            KnownBuilding home = a.containing(level, npc.getHousePos());
            // The target is the house position itself, not one of its doors.
            if (home != null) {
                KnownBuilding here = a.containing(level, npc.m_20183_());
                boolean inside = here != null && here.min().equals(home.min()) && here.max().equals(home.max());
                return inside ? null : npc.getHousePos();   // already inside = nowhere to go
            }
        }
        KnownBuilding near = a.nearestKnown(level, npc.m_20183_(), 48);
        if (near != null && !near.doors().isEmpty()) {
            BlockPos inside = near.doors().get(0).inside();
            // Only the first door is tried. If the worker is already within 1.5 of that door's
            // inside, this returns null and the goal does not start.
            return npc.m_20183_().m_123314_(inside, 1.5) ? null : inside;   // already there = nowhere to go
        }
        return null;
    }
}

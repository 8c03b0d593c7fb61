package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A sentry mimic stands watch at night, scanning for threats. Only a stable
 * subset of an unwalled faction's mimics does this.
 *
 * <p>The post is a built WATCHTOWER if the village has one; otherwise the
 * gate, else the village center, else the faction home
 * ({@link #findGuardPost}).
 */
public class SentryGoal extends Goal {

    private final PlayerMimic npc;
    private static final double SCAN_RANGE = 24.0;
    private static final int SCAN_INTERVAL = 20; // 1 second between scans

    private BlockPos post = null;
    private int scanTimer = 0;

    public SentryGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Night is ticks 12541 to 23999 of each 24000-tick cycle, the reverse of the day test
        // ScoutRelocateGoal uses.
        if (!isNight(level)) return false;

        FactionManager mgr = FactionManager.get(level);
        Faction faction = mgr.getFactionOf(npc.m_20148_());
        if (faction == null) return false;

        // Walled factions do not post sentries.
        if (faction.hasWall()) return false;

        if (!isAssignedSentry()) return false;

        // Pick the standing post each time the goal starts.
        post = findGuardPost(mgr, faction);
        // Without a post the goal does not start.
        return post != null;
    }

    @Override
    public boolean m_8045_() {
        if (npc.m_9236_() instanceof ServerLevel level) {
            // Stand down once the faction has a wall.
            Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
            // If the mimic has no faction, this wall check is skipped and the watch continues.
            if (f != null && f.hasWall()) return false;
            return isNight(level) && isAssignedSentry() && !npc.isCaptive();
        }
        return false;
    }

    @Override
    public void m_8056_() {
        if (post != null) {
            npc.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 1.1);
        }
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        post = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (post == null) return;

        double distSq = npc.m_20183_().m_123331_(post);
        // A squared distance of 4 means the mimic is at its post within 2 blocks.
        if (distSq > 4.0) {
            // Walk to standing post
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 1.1);
            }
            return;
        }

        // At post — stand still and scan
        npc.m_21573_().m_26573_();
        // The scan timer advances only at the post, so the first scan comes 20 ticks after
        // arriving.
        scanTimer++;

        // Look around gently (rotate slowly)
        if (scanTimer < SCAN_INTERVAL) {
            npc.m_146922_(npc.m_146908_() + 2.0F);
            npc.m_21563_().m_24946_(
                    npc.m_20185_() + Math.cos(Math.toRadians(npc.m_146908_())) * 5.0,
                    npc.m_20188_(),
                    npc.m_20189_() + Math.sin(Math.toRadians(npc.m_146908_())) * 5.0);
            return;
        }
        scanTimer = 0;

        LivingEntity threat = scanForThreat(level);
        if (threat != null) {
            npc.markAggressor(threat);
            IWOMod.LOGGER.info("[PlayerMimic] SENTRY ALARM — threat spotted: {}", threat.m_6095_().m_20675_());
        }
    }

    /** A stable third of mimics, picked by UUID hash, stand watch. */
    private boolean isAssignedSentry() {
        // floorMod keeps the result in 0 to 2 even for a negative hash, so about one mimic in
        // three is a sentry, always the same ones.
        return Math.floorMod(npc.m_20148_().hashCode(), 3) == 0;
    }

    /**
     * The sentry's standing post: without a village plan, the faction home;
     * otherwise a built WATCHTOWER (sentries spread across the towers by UUID),
     * else the gate, else the village center.
     *
     * A tower post is its platform ({@code origin} raised by the tower's
     * {@code height}), not the ground.
     */
    private BlockPos findGuardPost(FactionManager mgr, Faction faction) {
        VillagePlan plan = mgr.getVillagePlan(faction.getId());
        if (plan == null) {
            long[] h = faction.getHome();
            // The faction home is stored as longs and narrowed to int here.
            return new BlockPos((int) h[0], (int) h[1], (int) h[2]);
        }

        // Towers first: distribute sentries across the BUILT ones by UUID.
        List<VillagePlan.Plot> towers = new ArrayList<>();
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.type() == BuildingType.WATCHTOWER && p.built()) towers.add(p);
        }
        if (!towers.isEmpty()) {
            // floorMod keeps the tower index within 0 to size - 1 for any hash.
            VillagePlan.Plot tower = towers.get(Math.floorMod(npc.m_20148_().hashCode(), towers.size()));
            return tower.origin().m_6630_(BuildingType.WATCHTOWER.height);
        }

        // Otherwise the gate, else the village center.
        if (plan.getGatePos() != null) return plan.getGatePos();
        return plan.getCenter();
    }

    private LivingEntity scanForThreat(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);

        // Hostile mobs
        List<Mob> monsters = Hostiles.in(level,
                npc.m_20191_().m_82400_(SCAN_RANGE));
        // The first mob that passes the sensing check wins. Mobs are checked before rival mimics.
        for (Mob monster : monsters) {
            if (npc.m_21574_().m_148306_(monster)) {
                return monster;
            }
        }

        // Rival Player Mimics
        List<PlayerMimic> rivals = level.m_45976_(PlayerMimic.class,
                npc.m_20191_().m_82400_(SCAN_RANGE));
        for (PlayerMimic rival : rivals) {
            if (rival == npc) continue;
            if (mgr.areEnemies(npc.m_20148_(), rival.m_20148_())) {
                 if (npc.m_21574_().m_148306_(rival)) return rival;
            }
        }

        return null;
    }

    private boolean isNight(ServerLevel level) {
        return level.m_46468_() % 24000L >= 12541L;
    }
}

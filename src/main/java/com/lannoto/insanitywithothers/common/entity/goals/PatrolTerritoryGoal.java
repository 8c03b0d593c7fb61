package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Parley;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Border guard for a faction that holds a claim. Each tick it either deals with the nearest
 * trespasser on the claim or walks waypoints around the claim ring.
 */
public class PatrolTerritoryGoal extends Goal {
    private final PlayerMimic npc;

    private static final double WAYPOINT_REACHED = 3.0;  // a waypoint counts as reached within this distance
    private static final int SCAN_INTERVAL = 20;          // re-scan ~1/sec
    private static final int ESCORT_PATIENCE = 400;       // ~20s of failed escorts before the guard stands down
    private static final int WARN_COOLDOWN = 200;         // don't re-warn-spam faster than ~10s
    private static final int PATROL_COOLDOWN = 200;       // ticks before patrolling again after stopping

    private final Parley talk = new Parley();

    /** The next point to walk toward, advanced along the claim boundary. */
    private BlockPos waypoint = null;
    /** Angle walked around the claim centre, so waypoints trace its perimeter. */
    private double ringAngle = 0;

    /** The trespasser currently being dealt with. */
    private PlayerMimic intruder = null;

    /** Escort results: best (furthest) margin we've gotten them off our ground so far, and how long since a new record. */
    private int escortTicks = 0;
    /**
     * Starts at negative infinity so the first edge-distance reading always counts as a new record
     * (-inf + 1.0 is still -inf).
     */
    private double bestOut = Double.NEGATIVE_INFINITY;

    /** Re-path throttle for the escort nudge. */
    private int shooTicks = 0;

    // state
    private int warnTicks = 0;
    private int scanTicks = 0;
    private int cooldown = 0;
    private int stuckTicks = 0;
    private int legs = 0;          // number of waypoints picked

    /** Someone we politely asked to leave: not hassled again until the grace runs out. */
    private PlayerMimic settled = null;
    /**
     * Counts down once per tick in m_8037_, whether or not anyone is being dealt with.
     */
    private int settledTicks = 0;

    public PatrolTerritoryGoal(PlayerMimic npc) {
        this.npc = npc;
        // Holding both MOVE and LOOK keeps other goals that need either flag from steering or
        // turning the guard while this runs.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private Faction myClaim(ServerLevel l) {
        Faction f = FactionManager.get(l).getFactionOf(npc.m_20148_());
        return (f != null && f.hasClaim()) ? f : null;
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only ticks down while this check is being polled, so 200 means 200 polls,
        // not 200 game ticks.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        // Only those charged with keeping order patrol.
        if (!(npc.getRole().isLawEnforcer() || npc.isMilitary())) return false;
        if (!(npc.m_9236_() instanceof ServerLevel l)) return false;
        return myClaim(l) != null;   // only the faction that HOLDS a claim claims the patrol
    }

    @Override
    public boolean m_8045_() {
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        return npc.m_9236_() instanceof ServerLevel l && myClaim(l) != null;
    }

    @Override
    public void m_8056_() {
        // A random starting angle keeps guards of the same claim from walking the ring in
        // lockstep.
        this.ringAngle = npc.m_217043_().m_188500_() * Math.PI * 2.0;
        this.waypoint = null;
        this.intruder = null;
        this.escortTicks = 0;
        this.stuckTicks = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        this.waypoint = null;
        this.intruder = null;
        // Set on every stop, including when the claim is lost mid-patrol.
        this.cooldown = PATROL_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel l)) return;
        Faction me = myClaim(l);
        if (me == null) return;

        // scanTicks starts at 0, so the first tick scans at once and later scans come every
        // SCAN_INTERVAL ticks.
        if (settledTicks > 0) settledTicks--;

        // ── scan for someone to challenge
        if (--scanTicks <= 0) {
            scanTicks = SCAN_INTERVAL;
            PlayerMimic found = findIntruder(l, me);
            // Only a change of target resets escort progress. Re-finding the same trespasser keeps
            // the patience already used up, and finding nobody clears the target.
            if (found != this.intruder) {
                this.intruder = found;
                this.escortTicks = 0;
                this.bestOut = Double.NEGATIVE_INFINITY;
            }
        }

        if (warnTicks > 0) warnTicks--;

        // A dead intruder stays set until the next scan, so the guard patrols in the meantime.
        if (this.intruder != null && this.intruder.m_6084_()) {
            handleIntruder(l, me);
            return;
        }

        walkTheLine(l, me);
    }

    /** Returns the nearest living, free non-member (and non-ally) standing on our ground, or null. */
    private PlayerMimic findIntruder(ServerLevel l, Faction me) {
        BlockPos home = me.claimCenter();
        if (home == null) return null;
        FactionManager mgr = FactionManager.get(l);
        double r = me.getClaimRadius();
        // The box is a square of half-width r, 32 blocks up and down around the centre.
        // isOurGround then narrows it to the real claim.
        AABB box = new AABB(home.m_123341_() - r, home.m_123342_() - 32, home.m_123343_() - r,
                            home.m_123341_() + r, home.m_123342_() + 32, home.m_123343_() + r);

        List<PlayerMimic> nearby = l.m_6443_(PlayerMimic.class, box,
                m -> m != npc && m.m_6084_() && !m.isCaptive());

        PlayerMimic best = null;
        double bestDist = Double.MAX_VALUE;
        for (PlayerMimic m : nearby) {
            // After talking someone off, leave them be until the grace runs out.
            if (m == settled && settledTicks > 0) continue;
            if (!isOurGround(mgr, me, m.m_20183_())) continue;
            // Skip our own members and allied factions
            if (me.isMember(m.m_20148_())) continue;
            if (mgr.areAllies(npc.m_20148_(), m.m_20148_())) continue;
            double d = npc.m_20280_(m);
            if (d < bestDist) { bestDist = d; best = m; }
        }
        return best;
    }

    private boolean isOurGround(FactionManager mgr, Faction me, BlockPos pos) {
        Faction owner = mgr.claimAt(pos);
        return owner != null && owner.getId().equals(me.getId());
    }

    // ── confront, by stance ──────────────────────────────────────────────────

    private void handleIntruder(ServerLevel l, Faction me) {
        npc.m_21563_().m_24946_(intruder.m_20185_(), intruder.m_20188_(), intruder.m_20189_());

        // Gone off our ground? Stand down instead of pursuing off the claim.
        if (!isOurGround(FactionManager.get(l), me, intruder.m_20183_())) {
            // A guard who escorted someone off (defensive stance) says a word as they leave.
            if (me.getStance() == Faction.Stance.DEFENSIVE && escortTicks > 0)
                speakOnce(Component.m_237110_("speech.insanitywithothers.patrolterritorygoal.escort_done", me.getName()));
            // No grace is set here, so if they step back onto the claim the next scan picks them
            // up again.
            this.intruder = null;
            this.escortTicks = 0;
            npc.m_21573_().m_26573_();
            return;
        }

        // A declared enemy is always fair game, no matter the stance.
        boolean enemy = FactionManager.get(l).areEnemies(npc.m_20148_(), intruder.m_20148_());
        // Enemies are chased every tick and are never put on the stand-down list.
        if (enemy) {
            approach(1.2);
            return;
        }

        switch (me.getStance()) {
            case PEACEFUL -> {
                // Close the distance first; once within 6 blocks, say a word and leave them be.
                if (npc.m_20280_(intruder) > 36.0) { approach(1.0); break; }
                speakOnce(atWar(me)
                        ? Component.m_237115_("speech.insanitywithothers.patrolterritorygoal.peaceful_war")
                        : Component.m_237110_("speech.insanitywithothers.patrolterritorygoal.peaceful", me.getName()));
                // 600 ticks of grace. This slot holds one creature, so a later stand-down replaces
                // it.
                standDown(600);
            }
            case DEFENSIVE -> {
                // Our ground: polite ask, then escort them toward the edge.
                speakOnce(atWar(me)
                        ? Component.m_237115_("speech.insanitywithothers.patrolterritorygoal.defensive_war")
                        : Component.m_237115_("speech.insanitywithothers.patrolterritorygoal.defensive"));
                approach(1.15);
                shooOut(l, me);

                // Escort patience: track how far off our ground we've walked them this encounter.
                // Each step off that's a new record resets the clock; a long plateau (they won't move
                // the direction we want) earns the guard a one-shot grudge and a stand-down, so a
                // stubborn trespasser can't permanently soak a patrol's focus.
                double out = me.claimEdgeDistance(intruder.m_146903_(), intruder.m_146907_());
                // A new record needs more than one extra block of distance. Jitter of under a
                // block keeps the plateau counter running.
                if (out > bestOut + 1.0) {          // pushed meaningfully further off-ground
                    bestOut = out;
                    escortTicks = 0;
                } else if (++escortTicks > ESCORT_PATIENCE) {
                    // If the line isn't said, return without resetting. escortTicks stays over the
                    // limit, so the attempt repeats next tick.
                    if (!talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.patrolterritorygoal.0"))) return;
                    npc.setGrudgeTarget(intruder, 600);   // the heavy: attack them now
                    IWOMod.LOGGER.info("[Territory] {} ran out of patience escorting {} off {} ground",
                            npc.m_19879_(), intruder.m_19879_(), me.getName());
                    escortTicks = 0;
                    standDown(600);
                }
            }
            case AGGRESSIVE -> {
                if (!talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.patrolterritorygoal.1"))) return;
                npc.setGrudgeTarget(intruder, 600);
                IWOMod.LOGGER.info("[Territory] {} ({}) attacked {} for trespassing",
                        npc.m_19879_(), me.getName(), intruder.m_19879_());
                standDown(600);
            }
        }
    }

    private void approach(double speed) {
        // If no path can be made, stop instead of leaving an old path running.
        if (!npc.m_21573_().m_5624_(intruder, speed)) npc.m_21573_().m_26573_();
    }

    /** Stand down from a trespasser we DIDN'T fight: don't pick them again as intruder for
     *  {@code grace} ticks. */
    private void standDown(int grace) {
        this.settled = this.intruder;
        this.settledTicks = grace;
        this.intruder = null;
        talk.reset();
        npc.m_21573_().m_26573_();
    }

    /** Say a warning at most once per cooldown window. */
    private void speakOnce(Component line) {
        // One cooldown covers every line this goal speaks, so any line blocks all others for
        // WARN_COOLDOWN ticks.
        if (warnTicks > 0) return;
        npc.speak(line);
        warnTicks = WARN_COOLDOWN;
    }

    /** Walk the intruder toward a point past our claim edge, re-pathed once a second. */
    private void shooOut(ServerLevel l, Faction me) {
        // shooTicks starts at 0, so the first call paths immediately, then once every 20 calls.
        if (--shooTicks > 0) return;
        shooTicks = 20;
        BlockPos home = me.claimCenter();
        if (home == null) return;
        // Push them along the centre-to-intruder bearing, out past the radius.
        double dx = intruder.m_20185_() - home.m_123341_();
        double dz = intruder.m_20189_() - home.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // An intruder standing on the centre has no bearing, so push them along +x instead.
        if (len < 0.1) { dx = 1; dz = 0; len = 1; }
        double r = me.getClaimRadius() + 8;
        // Example: centre (0,0), intruder at (3,4), radius 20 gives len 5 and r 28, so the target
        // is (round 16.8, round 22.4) = (17, 22).
        int x = home.m_123341_() + (int) Math.round(dx / len * r);
        int z = home.m_123343_() + (int) Math.round(dz / len * r);
        // This steers the intruder's own navigation, aiming one block above the solid ground found
        // at x, z.
        intruder.m_21573_().m_26519_(x + 0.5, BuilderHelpers.solidGroundY(l, x, z) + 1, z + 0.5, 1.0);
    }

    private boolean atWar(Faction me) {
        return !me.getRivals().isEmpty();
        // (Cheap proxy: any declared rival means an open conflict frame. The warning line flips.)
    }

    // ── walking the line ─────────────────────────────────────────────────────

    private void walkTheLine(ServerLevel l, Faction me) {
        BlockPos home = me.claimCenter();
        if (home == null) return;

        // Claim a new waypoint around the perimeter when there isn't one, or when we've reached it.
        if (waypoint == null || npc.m_20183_().m_123331_(waypoint) < WAYPOINT_REACHED * WAYPOINT_REACHED) {
            nextWaypoint(l, home, me.getClaimRadius());
            stuckTicks = 0;
        }
        // nextWaypoint always sets a waypoint. This only guards the path call below.
        if (waypoint == null) return;

        boolean done = npc.m_21573_().m_26571_();
        if (done) {
            // The pathfinder finished or gave up on the current target; head to the next one.
            if (!npc.m_21573_().m_26519_(waypoint.m_123341_() + 0.5, waypoint.m_123342_(), waypoint.m_123343_() + 0.5, 0.9)) {
                nextWaypoint(l, home, me.getClaimRadius());
            }
        }

        // Taking too long on one waypoint means we're likely boxed in, so take another.
        if (++stuckTicks > 200) {
            nextWaypoint(l, home, me.getClaimRadius());
        }

        // An occasional particle above the head while patrolling.
        if (npc.f_19797_ % 40 == 0) {
            l.m_8767_(ParticleTypes.f_123810_, npc.m_20185_(), npc.m_20186_() + 2.2, npc.m_20189_(),
                    1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /** Advance the next waypoint around the claim ring, staying inside the claim boundary. */
    private void nextWaypoint(ServerLevel l, BlockPos home, int radius) {
        // Step the angle so the whole perimeter gets walked over successive laps.
        double step = Math.max(0.25, 12.0 / Math.max(1, radius));   // bigger claim, smaller angular step
        // Example: radius 48 gives 12/48 = 0.25 radians per leg; radius 24 gives 0.5. The 0.25
        // floor limits how slowly a large claim's ring is walked, and radius 0 is treated as 1,
        // giving a step of 12.
        this.ringAngle += step;
        this.legs++;
        // Every third waypoint goes deeper (0.3 of the claim radius) to cover the interior;
        // the rest stay near the rim (0.85).
        double r = legs % 3 == 0 ? radius * 0.3 : radius * 0.85;
        // With radius 20, rim waypoints sit 17 blocks out and every third (legs 3, 6, 9…) sits 6
        // blocks out.
        int x = home.m_123341_() + (int) Math.round(Math.cos(ringAngle) * r);
        int z = home.m_123343_() + (int) Math.round(Math.sin(ringAngle) * r);
        // The waypoint stands one block above the solid ground at x, z.
        waypoint = new BlockPos(x, BuilderHelpers.solidGroundY(l, x, z) + 1, z);
        stuckTicks = 0;
    }
}

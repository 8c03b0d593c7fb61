package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.SettleScorer;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A mimic in a makeshift (DIRT-tier) home that rates its home poorly or can find no timber, or a mimic
 * that has failed to find a house site several times, walks a few legs out, sizing up the ground as it
 * goes. If somewhere markedly better turns up, it is marked as the mimic's pending home site; either way
 * the mimic then walks back home. SettleScorer does the estimating; this goal is just the walking.
 */
public class ScoutRelocateGoal extends Goal {
    private final PlayerMimic npc;

// --- tunables ---
    private static final int    LEG_DIST     = 18;     // how far out each "look around" leg walks
    private static final int    MAX_LEGS     = 4;      // legs scouted before settling on home/best
    private static final int    LEG_TIMEOUT  = 200;    // force a leg end after this many ticks
    private static final int NO_TIMBER_TRIES = 3;      // couldn't find wood this many times

    private static final int    TRIP_TIMEOUT = 1800;   // total trip length in ticks (~1.5 min)
    private static final double MAX_RADIUS   = 56;     // never scout further than this from home
    private static final int    GOOD_ENOUGH  = 24;     // stop scouting once a site scores this well
    private static final int    COOLDOWN     = 4800;   // base wait in ticks before the next scout
    private static final int    FRUITLESS_CAP = 24000; // max back-off: one in-game day
    private static final double ARRIVE_SQ    = 9;      // within 3 blocks counts as arrived
    private BlockPos home, bestSite, leg;
    private int bestScore, legsDone, legTimer, tripTimer;
    private boolean returning;
    private double heading;     // wander heading (rads), bent each leg so the ring isn't a straight line

    /** Ticks without getting closer to the current leg before the leg (and the trip) is dropped. */
    private static final int NO_GAIN = 300;
    /** The closest the mimic has got to the current leg — the yardstick for "real progress". */
    private int bestDist = Integer.MAX_VALUE;
    private int noGain = 0;

    private static final int    SCORE_EVERY  = 100;    // canUse calls between home-quality checks
    private int scoreCooldown = 0;
    private static final int HOMELESS_TRIES = 3;       // failed house-site searches before a houseless mimic scouts

    public ScoutRelocateGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Every path into a trip is gated by this time, which is set once after each trip ends and
        // once by the first-scout delay below.
        if (npc.m_9236_().m_46467_() < npc.getScoutNextAt()) return false;
        if (npc.isCaptive() || !npc.autonomyAllowed()) return false;
        if (npc.isAwayForTimber()) return false;                         // in the woods is no time to reconsider where we live
        // a mimic with no house that has failed to find a site HOMELESS_TRIES times goes looking elsewhere
        boolean unhoused = !npc.hasHouse() && npc.getNoSiteTries() >= HOMELESS_TRIES;
        if ((!npc.hasHouse() && !unhoused) || npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (npc.getPendingHomeSite() != null) return false;   // already committed to a find
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // only a makeshift (DIRT-tier) home is worth moving away from
        if (!unhoused && HouseTier.fromLevel(npc.getHouseTier()) != HouseTier.DIRT) return false;
        // A houseless mimic skips the first-scout delay, the daytime rule and the home rating.
        if (unhoused) return true;
        // the first scout is put off by a random delay
        if (npc.getScoutNextAt() == 0L) {
            // The delay is 1 to COOLDOWN ticks ahead. The +1 keeps the stored time above zero, so
            // this branch runs only once per mimic.
            npc.setScoutNextAt(npc.m_9236_().m_46467_() + 1 + npc.m_217043_().m_188503_(COOLDOWN));
            return false;
        }
        // no timber around here and no sandstone to stand in for it: look for a better place
        if (npc.getNoWoodTries() >= NO_TIMBER_TRIES
                && HouseTier.fromLevel(npc.getHouseTier()) == HouseTier.DIRT
                && !BuildMaterials.sandstoneForWood(npc)) {
            IWOMod.LOGGER.info("[Scout] {} can find no timber around {} — looking for a better place to live",
                    npc.getLogName(), npc.m_20183_().m_123344_());
            return true;
        }
        // otherwise only by day, and only when the current home rates poorly
        if (level.m_46468_() % 24000L >= 12541L) return false;
        // This counts calls, not ticks. The first check scores straight away, then the rating is
        // skipped for the next SCORE_EVERY calls.
        if (scoreCooldown > 0) { scoreCooldown--; return false; }
        scoreCooldown = SCORE_EVERY;
        if (SettleScorer.homeQuality(level, npc) >= 0) return false;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // A null leg is how the tick and its helpers end the trip. Setting a pending site also
        // ends it.
        return leg != null && tripTimer < TRIP_TIMEOUT
                && !npc.isCaptive() && npc.getPendingHomeSite() == null
                && HouseTier.fromLevel(npc.getHouseTier()) == HouseTier.DIRT;
    }

    @Override
    public void m_8056_() {
        // With no house, the spot the trip starts from stands in as home and is where the mimic
        // returns.
        home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        bestSite = home;
        // The best score starts at the current home's rating, so a leg only becomes bestSite by
        // beating it.
        bestScore = SettleScorer.homeQuality((ServerLevel) npc.m_9236_(), npc);
        legsDone = 0; tripTimer = 0; bestDist = Integer.MAX_VALUE; noGain = 0; returning = false;
        heading = npc.m_217043_().m_188500_() * Math.PI * 2;
        nextLeg();
        IWOMod.LOGGER.info("[PlayerMimic] {} sets off scouting for a better home site (from {}, score {})",
                npc.getLogName(), home, bestScore);
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || leg == null) return;
        tripTimer++;

        // progress check against the current leg, every tick, whether heading out or home
        int here = (int) Math.sqrt(npc.m_20183_().m_123331_(leg));
        if (here < bestDist - 1) { bestDist = here; noGain = 0; }
        else if (++noGain > NO_GAIN) {
            IWOMod.LOGGER.info("[Scout] {} has not got closer to {} in {}s ({} block(s) out) — dropping the leg",
                    npc.getLogName(), leg.m_123344_(), NO_GAIN / 20, here);
            leg = null;                       // drop to stop()
            return;
        }

        // walk the current leg (or the way home), re-pathing whenever the navigator is idle
        legTimer++;
        npc.m_21563_().m_24946_(leg.m_123341_() + 0.5, leg.m_123342_(), leg.m_123343_() + 0.5);
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(leg.m_123341_() + 0.5, leg.m_123342_(), leg.m_123343_() + 0.5, 1.0);
        }
        boolean arrived = npc.m_20183_().m_123331_(leg) <= ARRIVE_SQ;

        if (returning) {
            if (arrived || tripTimer >= TRIP_TIMEOUT) leg = null;   // back home (or out of time) → stop()
            return;
        }
        // A leg that times out is still scored, at wherever the mimic stands, not at the leg
        // target.
        if (arrived || legTimer >= LEG_TIMEOUT) {
            scoreHere(level);
            legsDone++;
            if (bestScore >= GOOD_ENOUGH || legsDone >= MAX_LEGS) startReturn();
            else nextLeg();
        }
    }

    @Override
    public void m_8041_() {
        // This runs on every ending, including a find, so the next scout is always rescheduled.
        npc.m_21573_().m_26573_();
        leg = null;
        npc.setScoutNextAt(npc.m_9236_().m_46467_() + nextWait());
    }

    /** Ticks to the next scout: COOLDOWN, doubled for each fruitless trip in a row, capped at FRUITLESS_CAP.
     *  The fruitless count resets whenever a better site is found. */
    private int nextWait() {
        // Fruitless 0→4800, 1→9600, 2→19200, 3 and up hit the 24000 cap. Clamping the shift at 4
        // keeps 4800<<4 = 76800 far from overflow.
        return Math.min(COOLDOWN << Math.min(npc.getScoutFruitless(), 4), FRUITLESS_CAP);
    }

    /** Size up the ground at the current leg; remember it if it's the best so far and unclaimed. */
    private void scoreHere(ServerLevel level) {
        // The score is taken at the surface column under the mimic.
        BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, npc.m_20183_());
        int score = SettleScorer.settleQuality(level, ground);
        // ground with someone else's build on it is not a candidate
        boolean occupied = BuilderHelpers.footprintHasForeignBuild(level, ground, 4);
        // An occupied spot is logged but never becomes bestSite. Ties keep the earlier site.
        if (!occupied && score > bestScore) { bestScore = score; bestSite = ground.m_7949_(); }
        IWOMod.LOGGER.info("[PlayerMimic] {} scouting leg {}/{} at {} score {}{} (best {} @ {})",
                npc.getLogName(), legsDone, MAX_LEGS, ground, score,
                occupied ? " OCCUPIED-skip" : "", bestScore, bestSite);
    }

    /** Pick the next leg: a wander-heading step out from the current position, bent a little each time so
     *  successive legs fan out into a ring instead of one straight line. */
    private void nextLeg() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { leg = null; return; }
        legTimer = 0; bestDist = Integer.MAX_VALUE; noGain = 0;
        // The bend is uniform in [-0.45, 0.45) rad, about ±26°.
        heading += (npc.m_217043_().m_188500_() - 0.5) * 0.9;
        BlockPos from = npc.m_20183_();
        int nx = from.m_123341_() + (int) Math.round(Math.cos(heading) * LEG_DIST);
        int nz = from.m_123343_() + (int) Math.round(Math.sin(heading) * LEG_DIST);
        // turn for home once we'd step past the range cap
        if (home.m_123331_(new BlockPos(nx, home.m_123342_(), nz)) > MAX_RADIUS * MAX_RADIUS) {
            // This points from the current position toward home. The leg is still LEG_DIST long,
            // so it may pass beyond home.
            heading = Math.atan2(home.m_123343_() - from.m_123343_(), home.m_123341_() - from.m_123341_());
            nx = from.m_123341_() + (int) Math.round(Math.cos(heading) * LEG_DIST);
            nz = from.m_123343_() + (int) Math.round(Math.sin(heading) * LEG_DIST);
        }
        // The Y here is only a placeholder and is replaced by the surface height below.
        BlockPos target = new BlockPos(nx, home.m_123342_(), nz);
        // a leg into unloaded chunks isn't worth pathfinding — cut the trip short and settle on what we have
        if (!BuilderHelpers.isLoadedColumn(level, target)) {
            // This can happen on the very first leg, turning the trip straight into the walk home.
            startReturn();
            return;
        }
        leg = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target);
    }

    /** Done looking. If a markedly better spot was found, mark it as the pending new home.
     *  Either way, walk back home. */
    private void startReturn() {
        // The find must beat home's rating, re-read now, by more than 20. A bestSite still equal
        // to home means no leg beat the starting score.
        if (bestSite != null && !bestSite.equals(home)
                && bestScore > SettleScorer.homeQuality((ServerLevel) npc.m_9236_(), npc) + 20) {
            npc.setScoutFruitless(0);   // a productive look resets the back-off
            npc.setPendingHomeSite(bestSite);
            IWOMod.LOGGER.info("[PlayerMimic] {} finished scouting — will move home to {} (score {}); heading back",
                    npc.getLogName(), bestSite, bestScore);
            if (npc.m_9236_() instanceof ServerLevel level)
                level.m_8767_(ParticleTypes.f_123748_,
                        npc.m_20185_(), npc.m_20188_() + 0.5, npc.m_20189_(), 5, 0.4, 0.4, 0.4, 0.0);
        } else {
            npc.setScoutFruitless(npc.getScoutFruitless() + 1);   // back off further after a fruitless trip
            IWOMod.LOGGER.info("[PlayerMimic] {} finished scouting — nowhere better than home; heading back (next look in ~{}s)",
                    npc.getLogName(), nextWait() / 20);
        }
        returning = true;
        legTimer = 0; bestDist = Integer.MAX_VALUE; noGain = 0;
        // On the way home only TRIP_TIMEOUT and arrival end the walk; LEG_TIMEOUT is not checked.
        leg = home;
    }
}

package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionIntel;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spy — a thief with nothing to guard. Walks to a faction's home, stands off at
 * the edge of town until it has the measure of them, walks back, and reports. If
 * the place is an enemy and badly held it also tries a chest, and leaves through
 * the door rather than the wall.
 */
public class SpyGoal extends Goal {

    private enum Step { TRAVEL, WATCH, ROB, LEAVING, HOME, DONE }

    /**
     * This is compared squared: towns beyond 256 blocks (65536 squared) are ignored.
     */
    private static final double REACH           = 256.0D;
    /**
     * Durations are in ticks at 20 per second. This one is 3 minutes after a finished trip.
     */
    private static final int COOLDOWN           = 20 * 180;
    private static final int RESUME_AFTER       = 20 * 2;
    private static final int LEG_LIMIT          = 20 * 180;
    private static final double IN_THEIR_TOWN   = 48.0D;
    private static final double AT_TOWN         = 2.5D;
    // Distance to hold when the approach is judged safe.
    private static final int WATCH_FROM_MIN     = 10;
    private static final int WATCH_FROM_MAX     = 20;
    // Distance to hold when the town is judged too dangerous to go near.
    private static final int SAFE_FROM_MIN      = 30;
    private static final int SAFE_FROM_MAX      = 45;
    /** How far short of the wall a spy holds, once it knows where the wall is. */
    private static final int WALL_MARGIN        = 6;
    /** Don't use a vantage point that needs more than this much climbing. */
    private static final int MAX_VANTAGE_RISE   = 4;
    /** How many points round the town it will stand and watch from. Not continuous
     *  circling — it is still, it looks, and every few seconds it moves and looks
     *  again, because a thief who never changes position is a thief someone spots. */
    private static final int POSTS               = 3;
    /** Take a careful look before the job — the report is only as good as the
     *  time spent looking. */
    private static final int WATCH_TICKS        = 20 * 18;
    /** Twice as long, if the town had to be sized up from out here — a spy on
     *  a hostile frontier sits out and counts before it ever sets foot. */
    private static final int CAUTIOUS_WATCH_MULT = 2;
    private static final int PATIENCE_AT_CHEST  = 20 * 20;
    private static final int LOOT_TIME          = 20 * 3;
    /**
     * This is the radius of the box searched for watchers at the chest.
     */
    private static final double UNSEEN          = 12.0D;
    private static final double AT_STORE        = 3.0D;
    private static final int RECHECK            = 60;
    private static final int GRIPE_EVERY        = 10;
    private static final int HEARTBEAT          = 20 * 2;

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private Step step = Step.DONE;
    private UUID targetId = null;
    private BlockPos townAt = null;
    private boolean enemy = false;
    private BlockPos vantage = null;
    /** The watching points that look clear in — more than one, so the spy can move
     *  rather than holding a single spot until it is noticed. */
    private final List<BlockPos> vantages = new ArrayList<>();
    private int postIdx = 0;
    private boolean movingOn = false;
    /** The ring walked to get from one vantage to the next, a sub-point per leg so
     *  it always follows the outside of the town instead of cutting through it. */
    private final List<BlockPos> arc = new ArrayList<>();
    private int arcIdx = 0;
    /** True when the town was judged too strong from out here — the spy will keep
     *  watching from further out, for longer, rather than ever walking in. */
    private boolean cautious = false;
    /** The ring, in blocks out from the town's centre, that the spy watches from. */
    private int watchFromMin = WATCH_FROM_MIN;
    private int watchFromMax = WATCH_FROM_MAX;
    private int watchFor = WATCH_TICKS;
    /** Inside this radius of the town it never goes, whatever it can see. */
    private int keepOut = 0;
    /** Whether it actually found a vantage to watch from, rather than falling back
     *  to a plain stand-off point. */
    private boolean coverFound = false;
    private BlockPos wayOut = null;

    private BlockPos loot = null;
    private BlockPos handIn = null;
    private FactionIntel.Report carried = null;
    private int legTicks = 0;
    private int watched = 0;
    private int lootTimer = 0;
    private int waited = 0;
    private int cooldown = 0;
    private int recheck = 0;
    private int stolen = 0;
    private int quietFor = 0;
    private int beat = 0;

    public SpyGoal(PlayerMimic npc) {
        this.npc = npc;
        // The goal holds movement and looking while it runs.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private void gripe(String why) {
        quietFor++;
        // Only the first refusal is logged, then every tenth after it: calls 1, 11, 21 and so on.
        // The count is shared by all reasons and is never reset.
        if (quietFor % GRIPE_EVERY != 1) return;
        IWOMod.LOGGER.info("[Spy] {} is not going out: {}", npc.getLogName(), why);
    }

    @Override
    public boolean m_8036_() {
        // The cooldown drops once per call, so its length is counted in calls to this check.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.getRole() != MimicRole.THIEF) return false;
        if (npc.traitNeverSteals()) return false;

        // Everything below runs once every 61 calls. The counter is set to 60, and each of the
        // next 60 calls only decrements it.
        if (recheck > 0) { recheck--; return false; }
        recheck = RECHECK;

        if (npc.isCaptive() || npc.isHired()) { gripe("it is not its own master"); return false; }
        if (npc.m_5803_() || npc.isRestingInBed()) { gripe("it is asleep"); return false; }
        if (npc.m_5448_() != null) { gripe("it has a fight on"); return false; }
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) { gripe("it is building"); return false; }
        if (npc.isRaidingNow() || npc.isOnExpedition()) { gripe("it is away with the army"); return false; }

        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Spies work the day.
        if (!WorkHours.isHourFor(npc, WorkHours.Duty.GATHER)) {
            gripe("it is not a working hour (spies keep daylight)");
            return false;
        }
        FactionManager mgr = FactionManager.get(level);

        Faction mine = mgr.getFactionOf(npc.m_20148_());
        if (mine == null) { gripe("it belongs to no town, so it has no orders"); return false; }
        if (!mine.hasHome()) { gripe("its own town has no home set"); return false; }

        // A trip pulled off after the report was filed picks up the walk home,
        // keeping the report and whatever it stole.
        if (targetId != null && carried != null) {
            goHome(level);
            if (step != Step.DONE) return true;
        }

        Faction mark = pickTarget(level, mgr, mine);
        if (mark == null) { gripe(whyNoTarget(level, mgr, mine)); return false; }

        targetId = mark.getId();
        long[] h = mark.getHome();
        // The home is stored as longs and cast to int on each axis.
        townAt = new BlockPos((int) h[0], (int) h[1], (int) h[2]);
        enemy = mine.isRival(mark.getId());

        // State is reset only here, when a new trip starts. townAt must be set before the sizing
        // below, because the keep-out radius and the watch ring are measured from it.
        step = Step.TRAVEL;
        legTicks = 0;
        watched = 0;
        stolen = 0;
        loot = null;
        vantage = null;
        vantages.clear();
        postIdx = 0;
        movingOn = false;
        arc.clear();
        arcIdx = 0;
        coverFound = false;
        carried = null;
        walk.reset();
        // Work out how strong it is and how close it may go — from out here, the
        // only place it is allowed to look first.
        sizeUpFromAfar(mgr, mine, mark);
        IWOMod.LOGGER.info("[Spy] {} is off to look at {} at {} — {}", npc.getLogName(),
                mark.getName(), townAt.m_123344_(),
                !enemy ? "not an enemy: watching only"
                : cautious ? "AN ENEMY, but far too well held to walk into — watching only"
                : "AN ENEMY, so it will rob them too");
        return true;
    }

    /**
     * A spy has to size the place up from out here. It judges the defence it can
     * already see (wall grade, towers) plus what it remembers (a past report's
     * fighters) against its own nerve, and from that fixes how close it will ever
     * go. Too strong, and it keeps its distance for the whole job — it will count,
     * but it will not walk in.
     */
    private void sizeUpFromAfar(FactionManager mgr, Faction mine, Faction mark) {
        // A wall that reports grade 0 still counts as grade 1, so any wall adds at least 2 to the
        // threat.
        int wallGrade = mark.hasWall() ? Math.max(1, mark.getWallGrade()) : 0;
        int towers = mark.getTowers().size();
        int seen = wallGrade * 2 + towers;
        FactionIntel.Report old = mgr.getIntel().get(mine.getId(), mark.getId());
        int remembered = old == null ? 0 : old.fighters();
        int threat = seen + remembered;
        int nerve = 3 + npc.getCourage();

        // How far out the wall actually reaches. Never hold any closer than it,
        // whatever the threat number says.
        keepOut = 0;
        if (mark.hasWall()) {
            int halfX = Math.max(Math.abs(mark.wallMaxX() - townAt.m_123341_()),
                    Math.abs(townAt.m_123341_() - mark.wallMinX()));
            int halfZ = Math.max(Math.abs(mark.wallMaxZ() - townAt.m_123343_()),
                    Math.abs(townAt.m_123343_() - mark.wallMinZ()));
            // The keep-out radius is the wall's largest reach from the home point, plus the
            // margin. Both sides are measured because the wall need not be centred on home.
            // Example: home x 100 and a wall from 90 to 130 give halfX = max(30, 10) = 30. With
            // halfZ 20, the radius is 30 + 6 = 36.
            keepOut = Math.max(halfX, halfZ) + WALL_MARGIN;
        }

        // Threat is wall grade doubled, plus towers, plus the fighters from the last report. Nerve
        // is 3 plus courage. Example: a grade 2 wall, 1 tower and 3 remembered fighters give 4 + 1
        // + 3 = 8, so a spy with courage 2 (nerve 5) turns cautious. A tie counts as approachable.
        cautious = threat > nerve;
        // A cautious spy stands well clear AND watches long enough that one lucky
        // sighting is never the whole report.
        watchFromMin = Math.max(cautious ? SAFE_FROM_MIN : WATCH_FROM_MIN, keepOut);
        // The minimum above never falls inside the wall's reach. The maximum keeps the ring at
        // least 15 blocks wide, the width of the safe band. Example: keepOut 36 on an approachable
        // town gives 36 to max(20, 51) = 51.
        watchFromMax = Math.max(cautious ? SAFE_FROM_MAX : WATCH_FROM_MAX,
                watchFromMin + (SAFE_FROM_MAX - SAFE_FROM_MIN));
        // The watch is 360 ticks (18 s), or 720 ticks (36 s) when cautious.
        watchFor = cautious ? WATCH_TICKS * CAUTIOUS_WATCH_MULT : WATCH_TICKS;
        IWOMod.LOGGER.info("[Spy] {} sizes {} up from the road — " +
                        "{}{} against nerve {} — {}, watching from {}–{} blocks out for {}s",
                npc.getLogName(), mark.getName(),
                wallGrade <= 0 ? "no wall" : "wall grade " + wallGrade,
                towers > 0 ? " and " + towers + " tower(s)" : "",
                nerve, cautious ? "TOO DANGEROUS TO GO INSIDE — it will keep its distance" : "approachable",
                watchFromMin, watchFromMax, watchFor / 20);
    }

    /** True if a spot is inside the radius the town's wall reaches. A spy never
     *  stands, waits or walks here. */
    private boolean insideTheirGround(BlockPos at) {
        // Distances are compared squared. With no wall the radius is 0, and nothing is ever
        // inside.
        return keepOut > 0 && townAt != null && at.m_123331_(townAt) < (double) keepOut * keepOut;
    }

    /** A point on the town's watch ring, on the bearing the spy is coming from. */
    private BlockPos standOffPoint(ServerLevel level) {
        // The bearing runs from the town towards the spy, so the stand-off lands on the near side.
        // Example: a ring minimum of 30 puts it 32 blocks out.
        double ang = Math.atan2(npc.m_20189_() - townAt.m_123343_(),
                npc.m_20185_() - townAt.m_123341_());
        int r = watchFromMin + 2;
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                townAt.m_7918_((int) (Math.cos(ang) * r), 0, (int) (Math.sin(ang) * r)));
    }

    /** Why {@link #m_8036_()} found no target, for the log. */
    private String whyNoTarget(ServerLevel level, FactionManager mgr, Faction mine) {
        // This applies the same filters as pickTarget in the same order, only to explain a
        // refusal.
        int others = 0, homeless = 0, tooFar = 0, known = 0;
        long now = level.m_46467_();
        for (Faction f : mgr.getAllFactions()) {
            if (f.getId().equals(mine.getId())) continue;
            others++;
            if (!f.hasHome()) { homeless++; continue; }
            long[] h = f.getHome();
            if (new BlockPos((int) h[0], (int) h[1], (int) h[2])
                    .m_123331_(npc.m_20183_()) > REACH * REACH) { tooFar++; continue; }
            if (!mgr.getIntel().isStale(mgr.getIntel().get(mine.getId(), f.getId()), now)) known++;
        }
        if (others == 0) return "there is no other faction in the world";
        if (homeless == others) return others + " other faction(s), none with a home to visit";
        // Distance is blamed only when every other faction is homeless, too far or freshly known,
        // and at least one is too far.
        if (tooFar > 0 && tooFar + homeless + known == others)
            return tooFar + " faction(s) further than " + (int) REACH + " blocks away";
        if (known > 0) return "it already knows all " + known + " of them, and the reports are fresh";
        return others + " other faction(s) and none of them picked — look at pickTarget";
    }

    /**
     * Who is worth the walk. Enemies before strangers, and a town with a fresh
     * report is not worth a second one. The last target is kept if it is still
     * in the pool.
     */
    private Faction pickTarget(ServerLevel level, FactionManager mgr, Faction mine) {
        long now = level.m_46467_();
        FactionIntel intel = mgr.getIntel();
        List<Faction> rivals = new ArrayList<>();
        List<Faction> others = new ArrayList<>();
        for (Faction f : mgr.getAllFactions()) {
            if (f.getId().equals(mine.getId()) || !f.hasHome()) continue;
            long[] h = f.getHome();
            BlockPos at = new BlockPos((int) h[0], (int) h[1], (int) h[2]);
            if (at.m_123331_(npc.m_20183_()) > REACH * REACH) continue;
            // Skip towns whose report is still fresh.
            if (!intel.isStale(intel.get(mine.getId(), f.getId()), now)) continue;
            (mine.isRival(f.getId()) ? rivals : others).add(f);
        }
        // Rivals shut strangers out entirely: if any rival qualifies, no stranger is picked.
        List<Faction> pool = !rivals.isEmpty() ? rivals : others;
        if (pool.isEmpty()) return null;
        // A target kept from an interrupted trip is resumed if it still qualifies. Otherwise the
        // pick is random from the pool.
        if (targetId != null) {
            for (Faction f : pool) if (f.getId().equals(targetId)) return f;
        }
        return pool.get(npc.m_217043_().m_188503_(pool.size()));
    }

    @Override
    public boolean m_8045_() {
        if (step == Step.DONE) return false;
        if (npc.isCaptive()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Rumbled: stop skulking and get out with what they have.
        if (npc.m_5448_() != null && step != Step.HOME) {
            // Any fight before the walk home ends the job, including during the watch and while
            // leaving.
            IWOMod.LOGGER.info("[Spy] {} has been rumbled — abandoning the job and running for home", npc.getLogName());
            // The fight is cleared so this does not fire again next tick. goHome may still end the
            // job at once if there is nowhere to hand in.
            npc.m_6710_(null);
            loot = null;
            goHome(level);
        }
        return true;
    }

    @Override
    public void m_8056_() {
        legTicks = 0;
    }

    @Override
    public void m_8041_() {
        // This is read before step is cleared below.
        boolean unfinished = step != Step.DONE;
        sneak(false);
        npc.m_21573_().m_26573_();
        // Clear the walk too, so it does not keep pulling the spy back to its
        // last destination once it is off duty.
        walk.reset();
        if (unfinished) {
            // Pulled off the job mid-errand, so come back to it after a short pause
            // and keep the same target rather than waiting out the full cooldown.
            IWOMod.LOGGER.info("[Spy] {} was pulled off the job mid-{} — it will pick it up again in a moment",
                    npc.getLogName(), step);
            // On an interruption there is a 40-tick pause, and the target is kept so pickTarget
            // can resume it.
            cooldown = RESUME_AFTER;
        } else {
            // A trip that gave up on a leg also ends as DONE, so it waits the full 3600 ticks (3
            // min) too.
            targetId = null;
            cooldown = COOLDOWN;
        }
        step = Step.DONE;
        loot = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        // Out of their sight. The whole trick is that they do not know we are here.
        unseen(true);
        // And crouched, while close to their town and not yet on the way out.
        boolean onTheirGround = townAt != null && npc.m_20183_().m_123331_(townAt) < IN_THEIR_TOWN * IN_THEIR_TOWN;
        // It crouches within 48 blocks of their home, but not on the way out or home.
        crouch(onTheirGround && step != Step.LEAVING && step != Step.HOME);
        heartbeat(level);
        switch (step) {
            case TRAVEL -> tickTravel(level);
            case WATCH -> tickWatch(level);
            case ROB -> tickRob(level);
            case LEAVING -> tickLeaving(level);
            case HOME -> tickHome(level);
            default -> { /* DONE */ }
        }
    }

    /**
     * A status line every couple of seconds, showing which phase the spy is in
     * and that it is still working.
     */
    private void heartbeat(ServerLevel level) {
        // This counts this goal's ticks, giving one line per 40 ticks. The counter carries over
        // between trips.
        if (++beat % HEARTBEAT != 0) return;
        String where = switch (step) {
            case TRAVEL -> (int) Math.sqrt(npc.m_20183_().m_123331_(townAt)) + " blocks to go"
                    + (vantage == null ? "" : coverFound ? ", making for cover" : ", making for the edge of their ground");
            case WATCH -> movingOn
                    ? "moving round to post " + (postIdx + 1) + " of " + vantages.size()
                    : "watching from post " + (postIdx + 1) + " of " + Math.max(1, vantages.size())
                        + " — " + ((watchFor - watched) / 20) + "s left";
            case ROB -> loot == null ? "no chest"
                    : (int) Math.sqrt(npc.m_20183_().m_123331_(loot)) + " blocks from the chest"
                        + (waited > 0 ? ", WAITING for a clear moment (" + (waited / 20) + "s)" : "");
            case LEAVING -> "getting out of the building" + (wayOut == null ? "" : " by the door at " + wayOut.m_123344_());
            case HOME -> handIn == null ? "no store to hand in at"
                    : (int) Math.sqrt(npc.m_20183_().m_123331_(handIn)) + " blocks from home, "
                        + stolen + " carried";
            default -> "";
        };
        IWOMod.LOGGER.info("[Spy] {} — {} — {}{}", npc.getLogName(), step, where,
                npc.m_6144_() ? " [crouched]" : "");
    }

    /** Dropping out of their sight. */
    private void unseen(boolean on) {
        npc.setSneakingAbout(on);
    }

    /** Crouch, and take the crouching pose. */
    private void crouch(boolean on) {
        npc.m_20260_(on);
        npc.m_20124_(on ? Pose.CROUCHING : Pose.STANDING);
    }

    private void sneak(boolean on) {
        unseen(on);
        crouch(on);
    }

    /** Walk towards the town; once near enough, pick a vantage point on the
     *  watch ring (or a plain stand-off point) and walk to that instead. */
    private void tickTravel(ServerLevel level) {
        if (townAt == null) { step = Step.DONE; return; }
        // Start looking for a vantage only once reasonably close; the range scales
        // with the watch ring so a spy told to stand far out chooses early enough.
        int chooseAt = Math.max(48, watchFromMax + 24);
        // Vantages are chosen once, when the spy first comes within max(48, watchFromMax + 24)
        // blocks. Example: a 36 to 51 ring chooses at 75 blocks.
        if (vantage == null && npc.m_20183_().m_123331_(townAt) < (double) chooseAt * chooseAt) {
            vantage = findVantage(level);
            coverFound = vantage != null;
            if (vantage != null) {
                IWOMod.LOGGER.info("[Spy] {} will watch from cover at {} ({} blocks out)",
                        npc.getLogName(), vantage.m_123344_(),
                        (int) Math.sqrt(vantage.m_123331_(townAt)));
            } else {
                vantage = standOffPoint(level);
                IWOMod.LOGGER.info("[Spy] {} found no cover round {} — holding off at {} ({} blocks out) rather than walking in",
                        npc.getLogName(), townAt.m_123344_(), vantage.m_123344_(),
                        (int) Math.sqrt(vantage.m_123331_(townAt)));
            }
        }
        BlockPos aim = vantage != null ? vantage : townAt;
        if (npc.m_20183_().m_123314_(aim, vantage != null ? AT_TOWN : 6.0)) {
            npc.m_21573_().m_26573_();
            watched = 0;
            step = Step.WATCH;
            IWOMod.LOGGER.info("[Spy] {} is in position and watching {}", npc.getLogName(), coverFound ? "from cover" : "from the open — no cover found");
            return;
        }
        // Re-path every second, or whenever the navigator has gone idle.
        if (legTicks % 20 == 0 || !npc.m_21573_().m_26572_())
            npc.m_21573_().m_26519_(aim.m_123341_() + 0.5D, aim.m_123342_(), aim.m_123343_() + 0.5D, 1.0D);
        // The limit is 3600 ticks (3 min) for the way out. Giving up sets DONE, which counts as a
        // finished trip.
        if (++legTicks > LEG_LIMIT) {
            IWOMod.LOGGER.info("[Spy] {} never got there — giving the trip up", npc.getLogName());
            step = Step.DONE;
        }
    }

    /**
     * The vantage the spy settles on first — the nearest clear one round the ring.
     * {@link #findVantages} works out the whole set to rotate through.
     */
    private BlockPos findVantage(ServerLevel level) {
        findVantages(level);
        return vantages.isEmpty() ? null : vantages.get(0);
    }

    /**
     * Find up to {@link #POSTS} safe, unwalled points round the town spread apart,
     * so the spy can watch the place from MORE THAN ONE side instead of one spot —
     * it looks, moves, and looks again, rather than standing still until it is
     * noticed. The first is the one nearest the spy; the rest are taken from across
     * the ring so successive posts come from different directions.
     */
    private void findVantages(ServerLevel level) {
        vantages.clear();
        postIdx = 0;
        // One safe point per bearing, then pick a spread through them.
        List<BlockPos> perBearing = new ArrayList<>();
        List<Double> bearings = new ArrayList<>();
        // There are eight bearings 45 degrees apart, and on each every second radius across the
        // ring is tried. Example: a 10 to 20 ring tests 10, 12, up to 20.
        for (int a = 0; a < 8; a++) {
            double ang = a * Math.PI / 4.0D;
            BlockPos best = null;
            boolean bestCovered = false;
            double bestDist = Double.MAX_VALUE;
            for (int r = watchFromMin; r <= watchFromMax; r += 2) {
                BlockPos at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        townAt.m_7918_((int) (Math.cos(ang) * r), 0, (int) (Math.sin(ang) * r)));
                if (!BuilderHelpers.canStandAt(level, at)) continue;
                if (!outsideAndOnTheGround(level, at)) continue;
                if (!canSeeTownFrom(level, at)) continue;
                boolean covered = hasCoverBeside(level, at);
                double d = at.m_123331_(npc.m_20183_());
                // A spot with cover beats any without it. Among equals, the one nearest the spy
                // wins.
                if ((covered && !bestCovered) || (covered == bestCovered && d < bestDist)) {
                    best = at; bestCovered = covered; bestDist = d;
                }
            }
            if (best != null) { perBearing.add(best); bearings.add(ang); }
        }
        if (perBearing.isEmpty()) return;
        // Start nearest the spy, then greedily add the bearing furthest from all
        // chosen so far, so posts spread round the ring rather than clustering.
        int firstIdx = 0; double near = Double.MAX_VALUE;
        for (int i = 0; i < perBearing.size(); i++) {
            double d = perBearing.get(i).m_123331_(npc.m_20183_());
            if (d < near) { near = d; firstIdx = i; }
        }
        // This is a greedy spread. Each new post is the bearing whose smallest angle to any chosen
        // post is largest, and ties go to the lower bearing. Example: first at 0 degrees, the next
        // is 180, then 90.
        List<Double> taken = new ArrayList<>();
        vantages.add(perBearing.get(firstIdx));
        taken.add(bearings.get(firstIdx));
        while (vantages.size() < POSTS && vantages.size() < perBearing.size()) {
            int bestI = -1; double bestGap = -1;
            for (int i = 0; i < perBearing.size(); i++) {
                if (vantages.contains(perBearing.get(i))) continue;
                double gap = Double.MAX_VALUE;
                for (double t : taken) gap = Math.min(gap, angleGap(bearings.get(i), t));
                if (gap > bestGap) { bestGap = gap; bestI = i; }
            }
            if (bestI < 0) break;
            vantages.add(perBearing.get(bestI));
            taken.add(bearings.get(bestI));
        }
    }

    /** A spot outside the town's reach, near the town's own height, and not inside
     *  any known building. */
    private boolean outsideAndOnTheGround(ServerLevel level, BlockPos at) {
        // Never inside the town's reach, even if the ground looks clear.
        if (insideTheirGround(at)) return false;
        // The spot must be within 4 blocks of the home point's height, up or down.
        if (Math.abs(at.m_123342_() - townAt.m_123342_()) > MAX_VANTAGE_RISE) return false;
        return BuildingAtlas.get(level).containing(level, at) == null;
    }

    private static double angleGap(double a, double b) {
        // This gives the smallest angle between two bearings, from 0 to pi. Example: 0 and 7pi/4
        // differ by 7pi/4, which is reported as pi/4.
        double d = Math.abs(a - b) % (Math.PI * 2);
        return d > Math.PI ? Math.PI * 2 - d : d;
    }

    private boolean canSeeTownFrom(ServerLevel level, BlockPos from) {
        Vec3 eye = Vec3.m_82512_(from.m_7494_());
        Vec3 at = Vec3.m_82512_(townAt.m_6630_(2));
        BlockHitResult hit = level.m_45547_(new ClipContext(
                eye, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        // The ray runs from one block above the standing spot to two above the home point. A clear
        // ray, or one stopped within 6 blocks (36 squared) of the target, counts as a view.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(at) < 36.0D;
    }

    private boolean hasCoverBeside(ServerLevel level, BlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Cover means a block with a collision shape beside the spot, one block up, on any of
            // the four sides.
            BlockPos side = at.m_7494_().m_121945_(d);
            if (!level.m_8055_(side).m_60812_(level, side).m_83281_()) return true;
        }
        return false;
    }

    /** Mostly still, glancing about — but every so often it moves to the next
     *  post round the town and looks again. A thief who never changes position is a
     *  thief someone spots. */
    private void tickWatch(ServerLevel level) {
        // Step on to the next point round the town, walking only along the ring.
        if (movingOn) {
            if (vantage == null || arc.isEmpty()) { movingOn = false; return; }
            // The index is clamped so a value past the end still aims at the final leg.
            BlockPos leg = arc.get(Math.min(arcIdx, arc.size() - 1));
            boolean last = arcIdx >= arc.size() - 1;
            // In-between legs count as reached within 3.5 blocks. The final post needs 2.5.
            if (npc.m_20183_().m_123314_(leg, last ? AT_TOWN : 3.5)) {
                if (!last) { arcIdx++; legTicks = 0; walk.reset(); return; }
                movingOn = false;
                legTicks = 0;
                npc.m_21573_().m_26573_();
                IWOMod.LOGGER.info("[Spy] {} has moved round to another side — post {} of {}",
                        npc.getLogName(), postIdx + 1, Math.max(1, vantages.size()));
                return;
            }
            // Each leg gets 200 ticks (10 s), or until the walker gives up.
            if (walk.gaveUp() || ++legTicks > 200) {
                // The leg failed: skip to the next one.
                if (!last) { arcIdx++; legTicks = 0; walk.reset(); return; }
                // The final leg failed: stop moving and watch from here.
                IWOMod.LOGGER.info("[Spy] {} could not work its way round to {} — watching from where it stands instead",
                        npc.getLogName(), vantage.m_123344_());
                // The current spot becomes the vantage, so the next post change plans its ring
                // walk from here.
                vantage = npc.m_20183_();
                movingOn = false;
                legTicks = 0;
                walk.reset();
                npc.m_21573_().m_26573_();
                return;
            }
            walk.to(level, npc, leg, 1.0D, 1.5D);
            return;
        }
        npc.m_21573_().m_26573_();
        // Every 40 ticks it glances at a random point up to 8 blocks either side of their home, at
        // its own eye height.
        if (watched % 40 == 0) {
            npc.m_21563_().m_24946_(townAt.m_123341_() + npc.m_217043_().m_188503_(17) - 8,
                    npc.m_20188_(),
                    townAt.m_123343_() + npc.m_217043_().m_188503_(17) - 8);
        }
        // Only watching ticks count. While moving between posts the method returns above, so
        // walking time does not shorten the watch.
        watched++;
        // Time to circle to the next point — the watch is split evenly between
        // the posts, and the walk there follows the ring.
        if (watched < watchFor && postIdx + 1 < vantages.size()
                && watched >= (watchFor / vantages.size()) * (postIdx + 1)) {
            // Posts change at equal shares of the watch: 360 ticks over 3 posts moves on at 120
            // and 240 watched ticks. The ring walk starts from the old vantage, or from where it
            // stands if there is none.
            BlockPos from = vantage != null ? vantage : npc.m_20183_();
            postIdx++;
            vantage = vantages.get(postIdx);
            movingOn = true;
            legTicks = 0;
            walk.reset();
            planArc(level, from, vantage);
            IWOMod.LOGGER.info("[Spy] {} is working its way round to {} for another angle — {} block(s) of the ring, keeping {} out",
                    npc.getLogName(), vantage.m_123344_(), arc.size(),
                    keepOut > 0 ? keepOut + " blocks" : "its distance");
            return;
        }
        if (watched < watchFor) return;

        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        Faction mark = mgr.getFaction(targetId);
        if (mine == null || mark == null) { step = Step.DONE; return; }

        // The report is filed before any robbery is tried, so it stands even if the spy is rumbled
        // or never gets home.
        carried = FactionIntel.take(level, mark);
        IWOMod.LOGGER.info("[Spy] {} has the measure of {} — {}", npc.getLogName(),
                mark.getName(), FactionIntel.describe(carried));
        mgr.getIntel().file(mine.getId(), mark.getId(), carried);
        mgr.markDirty();
        // Every enemy is weighed, cautious or not, and a failed weighing has already spoken the
        // too-strong line. So a cautious spy watching an enemy says that line exactly once; the
        // block below speaks it only when the weighing passed.
        boolean worth = enemy && worthTheRisk(mark.getName());
        // It sized the place up and judged it too strong to enter. Say so.
        if (enemy && cautious) {
            IWOMod.LOGGER.info("[Spy] {} is not setting foot inside {} — " +
                            "it has watched the whole thing from {} blocks out{} and that is as close as it goes",
                    npc.getLogName(), mark.getName(),
                    (int) Math.sqrt(npc.m_20183_().m_123331_(townAt)),
                    worth ? ", and it is not walking into a walled town on a hunch" : "");
            // The call is said in-world too, by the mimic that made it.
            if (worth) {
                npc.speak(Component.m_237110_("speech.insanitywithothers.spy.too_strong", mark.getName()));
            }
        }
        // The cautious spy has counted; it never walks into this town to rob it.
        if (worth && !cautious) {
            // A cautious spy never robs, even when the weighing said yes.
            loot = findLoot(level, mgr, mark);
            if (loot != null) {
                waited = 0;
                lootTimer = 0;
                legTicks = 0;
                walk.reset();
                step = Step.ROB;
                IWOMod.LOGGER.info("[Spy] {} is going for the chest at {}", npc.getLogName(), loot.m_123344_());
                return;
            }
            IWOMod.LOGGER.info("[Spy] {} found nothing worth taking in {}", npc.getLogName(), mark.getName());
        }
        goHome(level);
    }

    /** Plan the path round the town between two posts, along the ring, so the
     *  spy walks the outside and never turns up inside their ground. */
    private void planArc(ServerLevel level, BlockPos from, BlockPos to) {
        arc.clear();
        arcIdx = 0;
        double a0 = Math.atan2(from.m_123343_() - townAt.m_123343_(), from.m_123341_() - townAt.m_123341_());
        double a1 = Math.atan2(to.m_123343_() - townAt.m_123343_(), to.m_123341_() - townAt.m_123341_());
        // The sweep is brought into minus pi to pi so the walk goes the short way round. One step
        // is taken per 30 degrees: a 135-degree sweep needs ceil(4.5) = 5 steps, giving 4
        // in-between points 27 degrees apart.
        double sweep = a1 - a0;
        while (sweep > Math.PI) sweep -= Math.PI * 2;
        while (sweep < -Math.PI) sweep += Math.PI * 2;
        int steps = Math.max(1, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 6.0D)));
        // In-between points use the larger of the two radii, so the walk does not drift inward
        // between posts.
        double r = Math.max(Math.sqrt(from.m_123331_(townAt)), Math.sqrt(to.m_123331_(townAt)));
        for (int i = 1; i < steps; i++) {
            // Intermediate points at the larger of the two radii, every 30 degrees;
            // the final point is the new vantage itself.
            double ang = a0 + sweep * (double) i / steps;
            BlockPos at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    townAt.m_7918_((int) (Math.cos(ang) * r), 0, (int) (Math.sin(ang) * r)));
            // Points that cannot be stood on, or that fall inside the wall's reach, are dropped.
            // The next leg then spans the gap.
            if (BuilderHelpers.canStandAt(level, at) && !insideTheirGround(at)) arc.add(at);
        }
        // The target post is always the last leg, even when every point before it was dropped.
        arc.add(to);
    }

    /**
     * Walk in or just report? Only worth it when the measured defence looks weak,
     * was caught out, or is no harder than the spy's nerve.
     */
    private boolean worthTheRisk(String them) {
        // With no report there is nothing to weigh, so it goes.
        if (carried == null) return true;
        int hard = carried.howHard();
        int nerve = 3 + npc.getCourage();
        // Any one of these is enough: looking weak, being caught out, or difficulty at most nerve.
        // Example: difficulty 6 against nerve 5 fails unless one of the flags is set.
        boolean go = carried.looksWeak() || carried.caughtOut() || hard <= nerve;
        IWOMod.LOGGER.info("[Spy] {} weighs up robbing {} — difficulty {} against nerve {} — {}",
                npc.getLogName(), them, hard, nerve, go ? "worth a try" : "TOO WELL HELD, it will just report");
        // It judged the place too much for it alone — say it in-world.
        if (!go) npc.speak(Component.m_237110_("speech.insanitywithothers.spy.too_strong", them));
        return go;
    }

    private BlockPos findLoot(ServerLevel level, FactionManager mgr, Faction mark) {
        VillagePlan plan = mgr.getVillagePlan(mark.getId());
        if (plan == null) return null;
        BlockPos best = null;
        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (!plot.built()) continue;
            BlockPos chest = FactionStores.chestIn(level, plot.origin(), plot.type());
            if (chest == null) continue;
            if (!(level.m_7702_(chest) instanceof Container box)) continue;
            if (box.m_7983_()) continue;
            // A non-empty warehouse chest wins at once. Otherwise the first non-empty chest in
            // plot order is used.
            if (plot.type() == BuildingType.STORAGE_WAREHOUSE) return chest;
            if (best == null) best = chest;
        }
        return best;
    }

    private void tickRob(ServerLevel level) {
        if (loot == null) { goHome(level); return; }
        if (!(level.m_7702_(loot) instanceof Container)) {
            goHome(level);
            return;
        }
        // The spy works from within 2 blocks. The walk shares the 3600-tick leg limit, which was
        // reset when ROB began.
        if (!npc.m_20183_().m_123314_(loot, 2.0)) {
            walk.to(level, npc, loot, 0.9D, 1.6D);
            if (walk.gaveUp() || ++legTicks > LEG_LIMIT) {
                IWOMod.LOGGER.info("[Spy] {} could not get at the chest — leaving", npc.getLogName());
                goHome(level);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(loot.m_123341_() + 0.5D, loot.m_123342_() + 0.5D, loot.m_123343_() + 0.5D);

        // Never empty a chest under a guard's nose. Being seen resets the timer;
        // if no clear moment comes within PATIENCE_AT_CHEST, the spy walks away
        // empty-handed.
        if (watchedBy(level) != null) {
            // Any sighting restarts the 60-tick lift from zero, and the open sound plays again
            // when it restarts. The waited count is only cleared when ROB begins. So the 400-tick
            // (20 s) patience is the total time spent watched at this chest, not one unbroken
            // stretch.
            lootTimer = 0;
            if (++waited > PATIENCE_AT_CHEST) {
                IWOMod.LOGGER.info("[Spy] {} never got a clear moment at the chest — leaving", npc.getLogName());
                goHome(level);
            }
            return;
        }

        if (lootTimer == 0)
            level.m_5594_(null, loot, SoundEvents.f_11749_,
                    SoundSource.BLOCKS, 0.4f, 0.8f);
        if (++lootTimer < LOOT_TIME) return;

        // Lift up to 16 from the first non-empty slot.
        ItemStack got = ItemStack.f_41583_;
        if (level.m_7702_(loot) instanceof Container box) {
            for (int i = 0; i < box.m_6643_(); i++) {
                ItemStack slot = box.m_8020_(i);
                if (slot.m_41619_()) continue;
                // At most 16 are taken, and only from the first non-empty slot. Example: a slot of
                // 40 gives 16, a slot of 5 gives all 5.
                got = slot.m_41620_(Math.min(16, slot.m_41613_()));
                box.m_6596_();
                npc.getInventory().m_19173_(got);
                break;
            }
        }
        level.m_5594_(null, loot, SoundEvents.f_11747_,
                SoundSource.BLOCKS, 0.4f, 0.8f);
        // If nothing was lifted because the chest is empty by now, no theft is recorded or
        // reported, but the spy still leaves.
        if (!got.m_41619_()) {
            npc.onTheft(got);
            stolen += got.m_41613_();
            // Report the theft at the chest it came from.
            StoreWatch.report(
                    level, loot, npc, got);
            IWOMod.LOGGER.info("[Spy] {} lifted {} x{} from the chest at {}", npc.getLogName(),
                    BuiltInRegistries.f_257033_
                            .m_7981_(got.m_41720_()).m_135815_().replace('_', ' '),
                    got.m_41613_(), loot.m_123344_());
        }
        goHome(level);
    }

    /** An awake mimic of the victim faction, close by, that can see the spy. */
    private PlayerMimic watchedBy(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(UNSEEN),
                o -> o != npc && o.m_6084_() && !o.isCaptive() && !o.m_5803_())) {
            Faction theirs = mgr.getFactionOf(m.m_20148_());
            // Only members of the target faction count; any other mimic may watch freely.
            if (theirs == null || !theirs.getId().equals(targetId)) continue;
            // Being near is not enough: the mimic must also pass its own sight check on the spy.
            if (m.m_21574_().m_148306_(npc)) return m;
        }
        return null;
    }

    private void goHome(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        // The spy hands in at its own warehouse chest, else at its home point. With neither, the
        // job simply ends.
        handIn = mine == null ? null : FactionStores.buildingChest(level, mine, BuildingType.STORAGE_WAREHOUSE);
        if (handIn == null && mine != null && mine.hasHome()) {
            long[] h = mine.getHome();
            handIn = new BlockPos((int) h[0], (int) h[1], (int) h[2]);
        }
        legTicks = 0;
        walk.reset();
        if (handIn == null) { step = Step.DONE; return; }
        // Leave through the door, if there is one to leave by.
        wayOut = doorOut(level);
        // A door is only sought when the spy stands inside a known building; otherwise it goes
        // straight home.
        step = wayOut != null ? Step.LEAVING : Step.HOME;
    }

    /**
     * Walk to the nearest door out of the building the spy is in, then head home.
     */
    private void tickLeaving(ServerLevel level) {
        if (wayOut == null) { step = Step.HOME; legTicks = 0; return; }
        // The spy is out once it is near the door or no longer inside any known building,
        // whichever comes first.
        if (npc.m_20183_().m_123314_(wayOut, 2.0)
                || BuildingAtlas.get(level).containing(level, npc.m_20183_()) == null) {
            IWOMod.LOGGER.info("[Spy] {} is out of the building and running for home", npc.getLogName());
            walk.reset();
            legTicks = 0;
            step = Step.HOME;
            return;
        }
        walk.to(level, npc, wayOut, 1.2D, 1.5D);
        // It gets 600 ticks (30 s) to reach the door.
        if (walk.gaveUp() || ++legTicks > 600) {
            // Not there — head home anyway rather than stand inside.
            IWOMod.LOGGER.info("[Spy] {} could not find the door out — heading home anyway", npc.getLogName());
            walk.reset();
            legTicks = 0;
            step = Step.HOME;
        }
    }

    private BlockPos doorOut(ServerLevel level) {
        KnownBuilding here =
                BuildingAtlas.get(level).containing(level, npc.m_20183_());
        if (here == null) return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (KnownBuilding.Doorway d : here.doors()) {
            double dist = d.outside().m_123331_(npc.m_20183_());
            if (dist < bestD) { bestD = dist; best = d.outside(); }
        }
        return best;
    }

    private void tickHome(ServerLevel level) {
        if (handIn == null) { step = Step.DONE; return; }
        if (!npc.m_20183_().m_123314_(handIn, AT_STORE)) {
            if (legTicks % 20 == 0 || !npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(handIn.m_123341_() + 0.5D, handIn.m_123342_(),
                        handIn.m_123343_() + 0.5D, stolen > 0 ? 1.3D : 1.0D);
            if (++legTicks > LEG_LIMIT) {
                IWOMod.LOGGER.info("[Spy] {} could not get home with its report", npc.getLogName());
                step = Step.DONE;
            }
            return;
        }
        npc.m_21573_().m_26573_();
        sneak(false);

        // The report is the other half of it. The loot pays; the intel protects.
        FactionManager mgr = FactionManager.get(level);
        Faction mark = mgr.getFaction(targetId);
        String them = mark == null ? "them" : mark.getName();
        // Say the report aloud, in the spy's own words.
        if (carried != null) {
            npc.speak(Component.m_237110_(carried.looksWeak()
                            ? "speech.insanitywithothers.spy.report_weak"
                            : "speech.insanitywithothers.spy.report_strong",
                    them, carried.fighters()));
        }
        int handed = 0;
        // Stolen goods are only handed in when the hand-in point holds a container. If it fell
        // back to a home point that is not one, the spy keeps them.
        if (stolen > 0 && level.m_7702_(handIn) instanceof Container) {
            handed = handOver(level);
        }
        IWOMod.LOGGER.info("[Spy] {} is home — reported on {} and handed in {} stolen item(s)",
                npc.getLogName(), them, handed);
        step = Step.DONE;
    }

    private int handOver(ServerLevel level) {
        int handed = 0;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        // This hands over up to the stolen count, taken from any slot in order, and not
        // necessarily the stacks that were stolen. Food stays with the spy, as do stacks caught by
        // the second test.
        for (int i = 0; i < inv.m_6643_() && handed < stolen; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            if (s.m_41720_().getFoodProperties(s, null) != null) continue;
            if (s.m_41763_()) continue;
            int want = Math.min(s.m_41613_(), stolen - handed);
            // insert returns what did not fit, and only the part that went in leaves the
            // inventory. Example: want 16 with 4 left over means 12 are consumed and counted.
            int left = FactionStores.insert(level, handIn, s.m_41720_(), want);
            int put = want - left;
            if (put > 0) {
                inv.consume(s.m_41720_(), put);
                handed += put;
            }
        }
        return handed;
    }
}

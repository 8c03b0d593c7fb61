package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class GarrisonGoal extends Goal {

	private final PlayerMimic npc;

	private static final int POSTS = 8; // four towers, four wall stretches
	private static final int CASTLE = 8; // the king's guard post; also caps the quota
	private static final int STEP = 6; // how far a pacer walks per leg
	private static final int SCAN_INTERVAL = 20;
	private static final double TOWER_WATCH = 48.0;
	private static final double WALL_WATCH = 28.0;
	private static final int ALARM_COOLDOWN = 200;
	// Re-issue the path this often while no progress is being made.
	private static final int REPATH = 60;
	// Ticks without closing on the current aim before giving up on it.
	private static final int LOST = 400;

	private int post = -1; // 0-3 towers, 4-7 wall stretches, 8 the king's guard, -1 none
	private BlockPos tower = null; // the tower assigned (towers only)
	private int[] beat = null; // [start,end] of the assigned wall stretch by offset
	private int beatEnd = 0; // the end of beat the pacer is walking toward
	private BlockPos waypoint = null;
	private double lastDistSq = Double.MAX_VALUE;
	private int checkTicks = 0;
	private int scanTicks = 0;
	private int stuckTicks = 0;
	private int alarmTicks = 0;
	private int sweepTicks = 0;
	private int gateTicks = 0;
	private boolean announced = false;

	public GarrisonGoal(PlayerMimic npc) {
		this.npc = npc;
		this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/** The faction whose wall this goal assigns on: one with a complete ring and towers, or any monarchy (for the
	 *  king's guard); null otherwise. */
	private Faction myWalledFaction(ServerLevel level) {
		Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
		if (f == null)
			return null;
		if (FactionWalls.complete(f) && !f.getTowers().isEmpty())
			return f;
		// A monarchy passes here even without walls. assignedPost then gives everyone but the
		// king's guard -1.
		return f.isMonarchy() ? f : null; // the king can still have a guard where he sits
	}

	private boolean couldStandAPost() {
		if (npc.isCaptive() || npc.isRestingInBed())
			return false;
		if (npc.isRaidingNow())
			return false; // raiders fight away from home
		return npc.isMilitary() || npc.getRole().isLawEnforcer();
	}

	@Override
	public boolean m_8036_() {
		if (!couldStandAPost())
			return false;
		if (--gateTicks > 0)
			return false; // assignment is cheap but not free; check at most every 2s
		gateTicks = 40;
		if (npc.m_9236_() instanceof ServerLevel level) {
			Faction f = myWalledFaction(level);
			if (f == null)
				return false;
			post = assignedPost(level, f, npc);
			return post >= 0;
		}
		return false;
	}

	@Override
	public boolean m_8045_() {
		if (!couldStandAPost())
			return false;
		// post is only refreshed by the tick's check every 100 ticks, so a reassignment can lag by
		// up to that long.
		return npc.m_9236_() instanceof ServerLevel level
				&& myWalledFaction(level) != null && post >= 0;
	}

	@Override
	public void m_8056_() {
		waypoint = null;
		beat = null; // re-derived on start
		tower = null;
		announced = false;
		stuckTicks = 0;
		// The tick's check fires on the first tick, because the counter drops to zero or below.
		checkTicks = 0; // re-derive assignment promptly when (re)starting
		lastDistSq = Double.MAX_VALUE;
	}

	@Override
	public void m_8041_() {
		npc.m_21573_().m_26573_();
		waypoint = null;
	}

	/**
	 * Guards a faction wants posted at once: one plus one per eight members, capped at eight, and never more than two
	 * thirds of those eligible (at least one).
	 */
	public static int wanted(int members, int eligible) {
		int quota = Math.max(1, Math.min(CASTLE, 1 + members / CASTLE));
		// Two thirds of the eligible, rounded down but at least one. Example: 20 members and 6
		// eligible give a quota of 1 + 20/8 = 3 and a spare of 4, so 3 are posted. With 1 eligible
		// the spare is 1, not 0.
		int spare = Math.max(1, eligible * 2 / 3);
		return Math.min(quota, spare);
	}

	/**
	 * Which post this man stands, or -1. The archers stand the towers nearest the gate first; the rest, and any
	 * archers left over, pace the stretches between them. On a monarchy one guard is taken first for the king.
	 */
	public static int assignedPost(ServerLevel level, Faction f, PlayerMimic who) {
		List<PlayerMimic> eligible = new ArrayList<>();
		for (PlayerMimic m : FactionRoster.members(level, f)) {
			if (!m.m_6084_() || m.isCaptive())
				continue;
			if (m.isRaidingNow())
				continue;
			if (f.isLeader(m.m_20148_()))
				continue; // the king has no seat on the ring
			if (m.isMilitary() || m.getRole().isLawEnforcer())
				eligible.add(m);
		}
		// Ranking by UUID makes every guard's separate call produce the same order, so no two men
		// claim one post.
		eligible.sort(Comparator.comparing(Entity::m_20148_));
		if (eligible.isEmpty())
			return -1;
		List<PlayerMimic> archers = new ArrayList<>();
		List<PlayerMimic> rest = new ArrayList<>();
		for (PlayerMimic m : eligible) {
			if (m.getMilitaryClass() == MilitaryClass.ARCHER)
				archers.add(m);
			else
				rest.add(m);
		}
		int posts = wanted(f.size(), eligible.size());
		// On a monarchy the first non-archer (or the first archer, if there are none) guards the king.
		if (f.isMonarchy()) {
			List<PlayerMimic> pick = !rest.isEmpty() ? rest : archers;
			if (!pick.isEmpty()) {
				// Matched by reference: who counts only if the roster yields this same object.
				if (pick.get(0) == who)
					return CASTLE;
				// pick is the rest or archers list itself, so this takes the king's guard out of
				// the ranking used for towers and stretches below.
				pick.remove(0);
				posts = Math.max(0, posts - 1); // the king's guard counts against the quota
			}
		}
		// Checked after the king's guard so a monarchy without a finished ring still gets one.
		if (!FactionWalls.complete(f))
			return -1; // no built ring, no wall post
		// The towers taken are limited by archers, towers and the remaining quota. A quota of 0
		// after the king's guard leaves every tower empty.
		int onTower = Math.min(Math.min(archers.size(), f.getTowers().size()), posts);
		for (int i = 0; i < onTower; i++)
			if (archers.get(i) == who)
				return i;
		List<PlayerMimic> pacers = new ArrayList<>(rest);
		for (int i = onTower; i < archers.size(); i++)
			pacers.add(archers.get(i));
		// Four sides, so at most four pacers.
		int beats = Math.max(0, Math.min(4, posts - onTower));
		for (int i = 0; i < beats && i < pacers.size(); i++)
			if (pacers.get(i) == who)
				return 4 + i;
		return -1;
	}

	/** Towers nearest the gate first: that is where an assault breaks in. */
	public static List<BlockPos> towersByThreat(Faction f) {
		List<BlockPos> towers = new ArrayList<>(f.getTowers());
		BlockPos gate = f.getGate();
		if (gate != null)
			towers.sort(Comparator.comparingDouble(t -> t.m_123331_(gate)));
		return towers;
	}

	/**
	 * Which stretch to walk: the four sides ordered by how near their middle lies to the gate, nearest first.
	 */
	private static int sideByThreat(ServerLevel level, Faction f, int nth) {
		List<Integer> sides = new ArrayList<>(List.of(0, 1, 2, 3));
		BlockPos gate = f.getGate();
		if (gate != null) {
			sides.sort(Comparator.comparingDouble(s -> {
				int[] b = FactionWalls.beat(f, s);
				return FactionWalls.walkPoint(level, f, (b[0] + b[1]) / 2).m_123331_(gate);
			}));
		}
		// floorMod keeps the index in 0-3 for any nth.
		return sides.get(Math.floorMod(nth, 4));
	}

	@Override
	public void m_8037_() {
		if (!(npc.m_9236_() instanceof ServerLevel level))
			return;
		Faction f = myWalledFaction(level);
		if (f == null)
			return;
		if (--checkTicks <= 0) {
			checkTicks = 100;
			int now = assignedPost(level, f, npc);
			if (now != post) {
				post = now;
				announced = false;
				waypoint = null;
				beat = null;
				tower = null;
				if (post >= 0) {
					IWOMod.LOGGER.info("[Garrison] {} ({}) is posted to {} {} of {}'s wall",
							npc.m_19879_(), npc.getBaseName(), post < 4 ? "tower" : "wall stretch",
							post < 4 ? post : post - 4, f.getName());
				}
			}
		}
		if (post < 0)
			return; // not on the ring
		if (post == CASTLE) {
			guardTheKing(level, f);
			return;
		}
		if (post < 4) {
			List<BlockPos> towers = towersByThreat(f);
			// Tower order is recomputed every tick. The post falls idle if fewer towers exist than
			// its index.
			tower = post < towers.size() ? towers.get(post) : null;
			if (tower == null)
				return;
		} else if (beat == null) {
			beat = FactionWalls.beat(f, sideByThreat(level, f, post - 4));
			beatEnd = 0;
		}

		FactionWalls.Post where = FactionWalls.postAt(f, npc.m_20183_());
		// A guard already in the shaft at or above the tower base is not sent back to the stair,
		// even when postAt reports no post there.
		boolean climbing = tower != null && inTower() && npc.m_20186_() >= tower.m_123342_();
		if (where == FactionWalls.Post.NONE && !climbing) {
			climb(level, f);
			return;
		}
		if (tower != null)
			holdTower(level, f);
		else
			paceWall(level, f);
		// A guard still climbing does not keep watch.
		if (where != FactionWalls.Post.NONE)
			watch(level, f, where);
	}

	/**
	 * Post 8: the king's guard. Stay within three blocks of the king, or of his seat when he is not about, facing him
	 * and keeping watch.
	 */
	private void guardTheKing(ServerLevel level, Faction f) {
		// If the king isn't found among the loaded members, guard his seat instead.
		PlayerMimic king = null;
		for (PlayerMimic m : FactionRoster.members(level, f)) {
			if (m.m_20148_().equals(f.getLeader())) {
				king = m;
				break;
			}
		}
		BlockPos aim = king != null ? king.m_20183_() : seatOf(level, f);
		if (aim == null)
			return;
		double d = npc.m_20183_().m_123331_(aim);
		// Squared distance: more than three blocks away.
		if (d > 9.0) {
			moveWithProgress(aim, 1.05);
			return;
		}
		npc.m_21573_().m_26573_();
		if (king != null)
			npc.m_21563_().m_24946_(king.m_20185_(), king.m_20188_(), king.m_20189_());
		if (!announced) {
			announced = true;
			npc.speak(Component.m_237115_("speech.insanitywithothers.garrisongoal.0"));
			IWOMod.LOGGER.info("[Garrison] {} ({}) stands guard on {}'s king",
					npc.m_19879_(), npc.getBaseName(), f.getName());
		}
		watch(level, f, FactionWalls.Post.NONE);
	}

	/** Where the king's guard stands: the seat building's plot, if one is charted; else the claim centre. */
	private BlockPos seatOf(ServerLevel level, Faction f) {
		VillagePlan plan = FactionManager.get(level).getVillagePlan(f.getId());
		if (plan != null) {
			// The first plot of the seat building's type wins.
			for (VillagePlan.Plot p : plan.getPlots())
				if (p.type() == f.seatBuilding())
					return p.origin();
		}
		return f.claimCenter();
	}

	private boolean inTower() {
		BlockPos centre = FactionWalls.towerCentre(tower);
		return Math.abs(npc.m_146903_() - centre.m_123341_()) <= 2
				&& Math.abs(npc.m_146907_() - centre.m_123343_()) <= 2;
	}

	/** Route up the wall stair: to its foot first, then to its top once within six blocks of the foot. */
	private void climb(ServerLevel level, Faction f) {
		BlockPos foot = FactionWalls.stairFoot(level, f);
		BlockPos top = FactionWalls.stairTop(level, f);
		if (foot == null || top == null)
			return;
		// Squared distance: within six blocks of the foot, aim for the top.
		BlockPos aim = npc.m_20183_().m_123331_(foot) < 36.0 ? top : foot;
		// A path is only reissued when navigation has finished or the aim changes. After a failed
		// path to the stair, the gate path runs until it finishes.
		if (npc.m_21573_().m_26571_() || !aim.equals(waypoint)) {
			waypoint = aim;
			if (!npc.m_21573_().m_26519_(aim.m_123341_() + 0.5, aim.m_123342_(), aim.m_123343_() + 0.5, 1.0)) {
				BlockPos gate = f.getGate();
				if (gate != null) // can't path there: head for the gate instead
					npc.m_21573_().m_26519_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5, 1.0);
			}
		}
	}

	private void holdTower(ServerLevel level, Faction f) {
		BlockPos postPos = FactionWalls.towerPost(level, f, tower);
		boolean inShaft = inTower();
		// A squared distance of 2.0 means within about 1.4 blocks, and no more than one block
		// below the post.
		boolean atPost = inShaft && npc.m_20183_().m_123342_() >= postPos.m_123342_() - 1
				&& npc.m_20183_().m_123331_(postPos) <= 2.0;
		if (atPost) {
			npc.m_21573_().m_26573_();
			if (!announced) {
				announced = true;
				npc.speak(Component.m_237115_("speech.insanitywithothers.garrisongoal.1"));
				IWOMod.LOGGER.info("[Garrison] {} ({}) took the tower at {},{} for {}",
						npc.m_19879_(), npc.getBaseName(), tower.m_123341_(), tower.m_123343_(), f.getName());
			}
			sweep(level, f);
			return;
		}
		// Inside the shaft head for the post, otherwise for the tower's entry.
		BlockPos aim = inShaft ? postPos : FactionWalls.towerEntry(level, f, tower);
		if (aim == null)
			aim = postPos;
		// Far off: follow the ring in walkable legs rather than pathing straight there.
		if (!inShaft && npc.m_20183_().m_123331_(aim) > 100.0) {
			walkAlong(level, f, FactionWalls.walkOffset(f, aim));
			return;
		}
		moveWithProgress(aim, 1.0);
	}

	/** Walk back and forth between the two ends of the assigned stretch. */
	private void paceWall(ServerLevel level, Faction f) {
		if (beat == null)
			return;
		int here = FactionWalls.walkOffset(f, npc.m_20183_());
		// Within three offsets of the current end, turn toward the other end.
		if (Math.abs(FactionWalls.walkDelta(f, here, beat[beatEnd])) <= 3) {
			beatEnd = 1 - beatEnd;
			if (!announced) {
				announced = true;
				IWOMod.LOGGER.info("[Garrison] {} ({}) paces {}'s wall between the towers",
						npc.m_19879_(), npc.getBaseName(), f.getName());
			}
		}
		walkAlong(level, f, beat[beatEnd]);
	}

	/** Move to a walkable point at most STEP blocks along the ring toward {@code target}. */
	private void walkAlong(ServerLevel level, Faction f, int target) {
		int here = FactionWalls.walkOffset(f, npc.m_20183_());
		int delta = FactionWalls.walkDelta(f, here, target);
		// Legs are clamped to ±6. For example, a delta of 15 gives 6, and a delta of -2 gives -2.
		int leg = Math.max(-STEP, Math.min(STEP, delta));
		if (leg == 0)
			leg = delta >= 0 ? 1 : -1; // already there: still take a step
		moveWithProgress(FactionWalls.walkPoint(level, f, here + leg), 0.9);
	}

	/** Path to {@code aim}, but abandon it if no real progress is being made and stand down rather than grind. */
	private void moveWithProgress(BlockPos aim, double speed) {
		double d = npc.m_20183_().m_123331_(aim);
		// Progress means the squared distance fell by more than 0.5. After 400 ticks without it,
		// navigation stops and the state resets, so the next call starts afresh.
		if (d < lastDistSq - 0.5) {
			lastDistSq = d;
			stuckTicks = 0;
		} else if (++stuckTicks > LOST) {
			stuckTicks = 0;
			lastDistSq = Double.MAX_VALUE;
			waypoint = null;
			npc.m_21573_().m_26573_();
			return;
		}
		boolean sameAim = aim.equals(waypoint);
		// While stuck, the path is reissued every 60 ticks.
		if (!sameAim || npc.m_21573_().m_26571_() || (stuckTicks > 0 && stuckTicks % REPATH == 0)) {
			waypoint = aim;
			// A new aim is measured from the current distance, not the old aim's best.
			if (!sameAim)
				lastDistSq = d;
			if (!npc.m_21573_().m_26519_(aim.m_123341_() + 0.5, aim.m_123342_(), aim.m_123343_() + 0.5, speed))
				npc.m_21566_().m_6849_(aim.m_123341_() + 0.5, aim.m_123342_(), aim.m_123343_() + 0.5, speed);
		}
	}

	/** Seen by the vanilla check, from the wall, or standing close up under it. */
	private boolean sees(ServerLevel level, Faction f, LivingEntity what) {
		if (npc.m_21574_().m_148306_(what))
			return true;
		if (FactionWalls.seesFromWall(level, f, npc, what))
			return true;
		// Also anything right against the outside of the wall, within reach.
		return underTheWall(f, what);
	}

	/** Within eight blocks outside the ring, below the wall top, and within 24 blocks of this guard. */
	private boolean underTheWall(Faction f, LivingEntity what) {
		BlockPos at = what.m_20183_();
		return FactionWalls.blocksOutside(f, at) <= 8
				&& at.m_123342_() < f.wallTopY()
				&& npc.m_20280_(what) <= 24.0 * 24.0;
	}

	/** Look outward from the claim centre and down, swinging slowly from side to side. */
	private void sweep(ServerLevel level, Faction f) {
		// Turns the head only every tenth call.
		if (++sweepTicks % 10 != 0)
			return;
		BlockPos home = f.claimCenter();
		if (home == null)
			return;
		double outX = npc.m_20185_() - home.m_123341_();
		double outZ = npc.m_20189_() - home.m_123343_();
		// The 0.1 floor avoids a division by zero when standing on the claim centre.
		double len = Math.max(0.1, Math.sqrt(outX * outX + outZ * outZ));
		// The swing is ±8 blocks on both axes, added to a point 12 blocks outward and 2 below the
		// eyes.
		double swing = Math.sin(npc.f_19797_ / 40.0) * 8.0;
		npc.m_21563_().m_24946_(npc.m_20185_() + (outX / len) * 12.0 + swing,
				npc.m_20188_() - 2.0, npc.m_20189_() + (outZ / len) * 12.0 + swing);
	}

	/** Scan for hostile mobs and enemy mimics in sight, take the nearest as a grudge target and raise the alarm. */
	private void watch(ServerLevel level, Faction f, FactionWalls.Post where) {
		// The cooldown counts calls to watch, not scans.
		if (alarmTicks > 0)
			alarmTicks--;
		if (--scanTicks > 0)
			return;
		scanTicks = SCAN_INTERVAL;
		// A guard with a target or grudge already does not pick a new one.
		if (npc.m_5448_() != null || npc.getGrudgeTarget() != null)
			return;
		double range = where == FactionWalls.Post.TOWER ? TOWER_WATCH : WALL_WATCH;
		AABB box = npc.m_20191_().m_82400_(range);
		FactionManager mgr = FactionManager.get(level);
		LivingEntity best = null;
		double bestDist = Double.MAX_VALUE;
		for (Mob mo : Hostiles.in(level, box)) {
			if (!sees(level, f, mo))
				continue;
			double d = npc.m_20280_(mo);
			if (d < bestDist) {
				bestDist = d;
				best = mo;
			}
		}
		for (PlayerMimic other : level.m_6443_(PlayerMimic.class, box,
				m -> m != npc && m.m_6084_() && !m.isCaptive())) {
			if (!mgr.areEnemies(npc.m_20148_(), other.m_20148_()))
				continue;
			if (!sees(level, f, other))
				continue;
			double d = npc.m_20280_(other);
			if (d < bestDist) {
				bestDist = d;
				best = other;
			}
		}
		if (best == null)
			return;
		// The grudge is set on every sighting. Only the spoken alarm is held back by the cooldown.
		npc.setGrudgeTarget(best, 600);
		if (alarmTicks <= 0) {
			alarmTicks = ALARM_COOLDOWN;
			npc.speak(Component.m_237115_(where == FactionWalls.Post.TOWER
					? "speech.insanitywithothers.garrisongoal.alarm_tower"
					: "speech.insanitywithothers.garrisongoal.alarm_wall"));
			IWOMod.LOGGER.info("[Garrison] {} ({}) spotted {} at {} blocks from the {}",
					npc.m_19879_(), npc.getBaseName(), best.m_6095_().m_20675_(),
					(int) Math.sqrt(bestDist), where == FactionWalls.Post.TOWER ? "tower" : "wall");
		}
	}
}

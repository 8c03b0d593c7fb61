package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Which work spot a worker has claimed when there are several.
 *
 * <p>One worker per spot; when every spot is taken, a worker joins the
 * shortest queue. A claim lapses once it has not been renewed for
 * {@link #LEASE} ticks. Kept in memory per level, never saved.
 */
public final class Workplaces {

	private Workplaces() {}

	/** Ticks a claim lasts without being renewed. */
	private static final long LEASE = 20L * 60;

	private record Held(UUID who, long at) {}

	/** per level -> the spot and who holds it since when. */
	private static final Map<ResourceLocation, Map<BlockPos, Held>> BY_LEVEL = new HashMap<>();

	private static Map<BlockPos, Held> of(ServerLevel level) {
		Map<BlockPos, Held> m = BY_LEVEL.computeIfAbsent(level.m_46472_().m_135782_(), k -> new HashMap<>());
		long now = level.m_46467_();
		// Claims stamped later than the current game time are left from another world.
		m.values().removeIf(h -> h.at() > now);
		return m;
	}

	/** per level, per contested spot — who is waiting there, and since when. */
	private static final Map<ResourceLocation, Map<BlockPos, Map<UUID, Long>>> QUEUES = new HashMap<>();

	private static Map<BlockPos, Map<UUID, Long>> queues(ServerLevel level) {
		return QUEUES.computeIfAbsent(level.m_46472_().m_135782_(), k -> new HashMap<>());
	}

	/**
	 * Others ahead of {@code who} for this spot: the current holder, plus
	 * recent queue entries other than the holder's and his own.
	 */
	private static int depth(ServerLevel level, BlockPos spot, PlayerMimic who) {
		long now = level.m_46467_();
		int n = 0;
		Held h = of(level).get(spot.m_7949_());
		// A holder whose lease lapsed is not counted, and the holder's queue entry is skipped
		// below so it is not counted twice.
		if (h != null && !h.who().equals(who.m_20148_()) && now - h.at() <= LEASE) n++;

		Map<UUID, Long> q = queues(level).get(spot.m_7949_());
		if (q != null) {
			for (var e : q.entrySet()) {
				if (e.getKey().equals(who.m_20148_())) continue;
				if (h != null && e.getKey().equals(h.who())) continue;
				// Old entries are ignored here but not removed; only release clears them.
				if (now - e.getValue() > LEASE) continue;
				n++;
			}
		}
		return n;
	}

	/** Take your place in a line. */
	private static void queueAt(ServerLevel level, BlockPos spot, PlayerMimic who) {
		queues(level).computeIfAbsent(spot.m_7949_(), k -> new HashMap<>())
				.put(who.m_20148_(), level.m_46467_());
	}

	/** Is this spot unheld, held by {@code who}, or held past its lease? */
	public static boolean free(ServerLevel level, BlockPos spot, PlayerMimic who) {
		if (spot == null || who == null) return true;
		Held h = of(level).get(spot.m_7949_());
		if (h == null) return true;
		if (h.who().equals(who.m_20148_())) return true;
		// A claim exactly LEASE ticks old still holds; at 1201 ticks the spot is free.
		return level.m_46467_() - h.at() > LEASE;
	}

	/** Record {@code who} as holding this spot. False if someone else holds it. */
	public static boolean take(ServerLevel level, BlockPos spot, PlayerMimic who) {
		if (spot == null || who == null) return false;
		// Renews who's own claim with a fresh time, and overwrites another's lapsed claim.
		if (!free(level, spot, who)) return false;
		// Taking the spot does not remove who from that spot's queue.
		of(level).put(spot.m_7949_(), new Held(who.m_20148_(), level.m_46467_()));
		return true;
	}

	/** Let this spot go and leave its queue. */
	public static void releaseAt(ServerLevel level, BlockPos spot, PlayerMimic who) {
		if (spot == null || who == null) return;
		Held h = of(level).get(spot.m_7949_());
		// Someone else's claim is left alone, but who still leaves the queue below.
		if (h != null && h.who().equals(who.m_20148_())) of(level).remove(spot.m_7949_());
		Map<UUID, Long> q = queues(level).get(spot.m_7949_());
		if (q != null) {
			q.remove(who.m_20148_());
			if (q.isEmpty()) queues(level).remove(spot.m_7949_());
		}
	}

	/** Drops all of {@code who}'s claims and queue places, and any lapsed ones. */
	public static void release(ServerLevel level, PlayerMimic who) {
		if (who == null) return;
		long now = level.m_46467_();
		of(level).entrySet().removeIf(e -> e.getValue().who().equals(who.m_20148_())
				|| now - e.getValue().at() > LEASE);
		for (Map<UUID, Long> q : queues(level).values()) {
			q.entrySet().removeIf(e -> e.getKey().equals(who.m_20148_()) || now - e.getValue() > LEASE);
		}
		// Drop emptied queues so lapsed spots do not linger in the map.
		queues(level).values().removeIf(Map::isEmpty);
	}

	/** True if {@code spots} is non-empty and none of them is free for {@code who}. */
	public static boolean allTaken(ServerLevel level, PlayerMimic who, List<BlockPos> spots) {
		// A null or empty list counts as not all taken.
		if (spots == null || spots.isEmpty()) return false;
		for (BlockPos p : spots) if (free(level, p, who)) return false;
		return true;
	}

	/** Ticks until time of day 1000 of the next day. */
	public static int untilTomorrow(ServerLevel level) {
		long t = WorkHours.timeOfDay(level);
		// At 18000 this gives 24000 - 18000 + 1000 = 7000. At 500 it gives 24500, tomorrow's 1000
		// rather than today's.
		return (int) (24000L - t + 1000L);
	}

	/** How many spots in this level are currently held within their lease. */
	public static int held(ServerLevel level) {
		long now = level.m_46467_();
		int n = 0;
		for (Held h : of(level).values()) if (now - h.at() <= LEASE) n++;
		return n;
	}

	/**
	 * The nearest spot that is free — or, if every spot is taken, the one with
	 * the shortest queue (nearest on a tie), joining that queue; or {@code null}
	 * if {@code spots} is empty.
	 */
	public static BlockPos nearestFree(ServerLevel level, PlayerMimic who, List<BlockPos> spots) {
		BlockPos bestFree = null, bestAny = null;
		double dFree = Double.MAX_VALUE, dAny = Double.MAX_VALUE;
		int bestDepth = Integer.MAX_VALUE;
		// spots and who must be non-null; only an empty list yields null.
		for (BlockPos p : spots) {
			// Squared distance to the block's centre, used only for comparison.
			double d = who.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
			if (free(level, p, who)) {
				if (d < dFree) { dFree = d; bestFree = p; }
				continue;
			}
			// Taken: prefer the shortest queue, then the nearest.
			int q = depth(level, p, who);
			if (q < bestDepth || (q == bestDepth && d < dAny)) {
				bestDepth = q; dAny = d; bestAny = p;
			}
		}
		if (bestFree != null) return bestFree;
		// Everything is taken: join the shortest queue.
		if (bestAny != null) {
			// Rejoining refreshes who's time, so calling this each tick keeps the place from
			// lapsing.
			queueAt(level, bestAny, who);
			// Logged only when there was more than one spot to choose from.
			if (spots.size() > 1) {
				IWOMod.LOGGER.info(
						"[Workplaces] {} found all {} spot(s) taken — joining the shortest queue ({} ahead) at {}",
						who.getBaseName(), spots.size(), bestDepth, bestAny.m_123344_());
			}
		}
		return bestAny;
	}
}

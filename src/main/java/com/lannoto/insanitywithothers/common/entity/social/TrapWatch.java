package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Remembers who placed a trap near a living mimic, so the player can be named
 * if the trap is later found gone.
 */
public final class TrapWatch {

	private TrapWatch() {}

	/** How close a living mimic must be for a placement to be recorded. */
	public static final double NEAR = 10.0;

	/** How long, in ticks, a placement is remembered. */
	public static final int MEMORY = 6000;

	private record Placed(UUID by, long at) {}

	/**
	 * One static map for every level, keyed by position only. Stale entries go only when a new
	 * placement is recorded or when culprit finds them expired.
	 */
	private static final Map<BlockPos, Placed> RECENT = new HashMap<>();

	/**
	 * A trap went down at {@code where}. Records {@code who} if any living mimic
	 * is within {@link #NEAR}. Returns whether one was.
	 */
	public static boolean placed(ServerLevel level, BlockPos where, Player who) {
		if (level == null || where == null || who == null || who.m_5833_()) return false;
		// The search box is a cube grown 10 blocks on every side, so its corners reach further
		// than 10 blocks in a straight line.
		boolean anyoneNear = !level.m_6443_(PlayerMimic.class, new AABB(where).m_82400_(NEAR),
				LivingEntity::m_6084_).isEmpty();
		if (!anyoneNear) return false;
		prune(level);
		RECENT.put(where.m_7949_(), new Placed(who.m_20148_(), level.m_46467_()));
		return true;
	}

	/**
	 * The player who placed the trap at {@code where}, if still remembered and
	 * online; otherwise {@code null}.
	 */
	public static Player culprit(ServerLevel level, BlockPos where) {
		Placed p = RECENT.get(where);
		if (p == null) return null;
		// An entry exactly 6000 ticks old is still answered; at 6001 it is dropped. The lookup
		// uses where as given, not the m_7949_ form used as the key in placed.
		if (level.m_46467_() - p.at() > MEMORY) { RECENT.remove(where); return null; }
		return level.m_46003_(p.by());
	}

	/** Forget this spot. */
	public static void gone(BlockPos where) {
		if (where != null) RECENT.remove(where);
	}

	private static void prune(ServerLevel level) {
		long now = level.m_46467_();
		RECENT.entrySet().removeIf(e -> now - e.getValue().at() > MEMORY);
	}
}

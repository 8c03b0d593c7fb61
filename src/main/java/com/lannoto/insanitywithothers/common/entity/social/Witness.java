package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Decides whether a mimic noticed what a player did: awake, in range (shorter
 * when the player sneaks), facing them, and with a clear line of sight.
 */
public final class Witness {

	private Witness() {}

	/** Default distance within which a mimic can notice a player. */
	public static final double RANGE = 16.0;

	/** Fraction of the range that still applies when the player sneaks. */
	public static final double SNEAK_FRACTION = 0.5;

	public static final double SNEAK_SIGHT = 20.0;

	/** Minimum horizontal cosine between the look direction and the direction to the player. */
	public static final double FOV_DOT = 0.34;

	/** Why a mimic saw nothing to act on. */
	public enum Refusal {
		ASLEEP("it is asleep, captive or dead"),
		TOO_FAR("out of range"),
		SNEAKED("you were crouching and too far off to be noticed"),
		BEHIND("it is not facing you"),
		BLOCKED("something is in the way");

		public final String why;

		Refusal(String why) { this.why = why; }
	}

	/** Did this mimic see {@code culprit} at the default range? */
	public static boolean saw(PlayerMimic m, Player culprit) {
		return refuse(m, culprit, RANGE) == null;
	}

	/** {@link #saw(PlayerMimic, Player)} at a given range. */
	public static boolean saw(PlayerMimic m, Player culprit, double range) {
		return refuse(m, culprit, range) == null;
	}

	/** {@link #saw(PlayerMimic, Player)}, explaining the refusal. Null means seen. */
	public static Refusal refuse(PlayerMimic m, Player culprit) {
		return refuse(m, culprit, RANGE);
	}

	/** As {@link #refuse(PlayerMimic, Player)}, but at a given range. */
	public static Refusal refuse(PlayerMimic m, Player culprit, double range) {
		if (m == null || culprit == null || !m.m_6084_() || m.isCaptive() || m.isRestingInBed()) {
			return Refusal.ASLEEP;
		}
		// A culprit for whom m_5833_ is true also yields ASLEEP, so the two cases share one
		// refusal.
		if (culprit.m_5833_()) return Refusal.ASLEEP;
		boolean sneaking = culprit.m_6047_() && !m.traitIgnoresSneak();
		// With the default range, 16 becomes 8 for a sneaking player, unless the mimic's trait
		// ignores sneaking.
		double limit = sneaking ? range * SNEAK_FRACTION : range;
		// Squared distances are compared: 8 blocks is a limit of 64.
		if (m.m_20280_(culprit) > limit * limit) {
			// SNEAKED is reported whenever the player sneaks and is past the halved limit, even if
			// they would be out of range anyway.
			return sneaking ? Refusal.SNEAKED : Refusal.TOO_FAR;
		}
		// Range is checked before facing and line of sight, and the first failing check is the one
		// reported.
		if (!facing(m, culprit)) return Refusal.BEHIND;
		// A trait that sees through walls skips only this test. Range and facing still apply.
		if (!m.m_142582_(culprit) && !m.traitSeesThroughWalls()) return Refusal.BLOCKED;
		return null;
	}

	/** Is the mimic looking towards the culprit, on the horizontal plane? */
	private static boolean facing(PlayerMimic m, Player culprit) {
		Vec3 look = m.m_20252_(1.0F);
		Vec3 to = culprit.m_20182_().m_82546_(m.m_20182_());
		double lookLen = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
		double toLen = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
		if (lookLen < 1.0E-4) return true; // looking straight up or down counts as facing
		// A culprit straight above, below or on the same spot counts as faced.
		if (toLen < 1.0E-4) return true;
		double dot = (look.f_82479_ * to.f_82479_ + look.f_82481_ * to.f_82481_) / (lookLen * toLen);
		// 0.34 is a cosine of about 70 degrees, so the cone spans roughly 140 degrees on the
		// horizontal plane.
		return dot >= FOV_DOT;
	}
}

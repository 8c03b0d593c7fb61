package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.FloristGoal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Work and sleep schedules by time of day: which duty a role is on in each
 * shift, and when it goes to bed.
 */
public final class WorkHours {

	private WorkHours() {}

	private static final double NIGHT_DANGER = 24.0;

	/** Time of day from which sleeping hours begin. */
	public static final long BEDTIME_STARTS = 12541L;

	/** The four quarters of the day. */
	public enum Shift { MORNING, AFTERNOON, EVENING, DEEP_NIGHT }

	/** The kinds of work a role can be on the clock for. */
	public enum Duty { GATHER, SELL, PERFORM }

	/** Current time of day, 0-23999. */
	public static long timeOfDay(Level level) {
		// Day time keeps counting across days, so the remainder gives the place in today: 30500
		// becomes 6500, the afternoon.
		return level.m_46468_() % 24000L;
	}

	/** Which shift of the day it is now. */
	public static Shift now(Level level) {
		long t = timeOfDay(level);
		if (t < 6000L) return Shift.MORNING;
		if (t < 12000L) return Shift.AFTERNOON;
		if (t < 18000L) return Shift.EVENING;
		return Shift.DEEP_NIGHT;
	}

	/** Hired, or working for a faction. */
	public static boolean keepsTradeHours(PlayerMimic npc) {
		if (npc == null) return false;
		if (npc.isHired()) return true;
		return npc.m_9236_() instanceof ServerLevel sl
				&& npc.workFaction(sl) != null;
	}

	/** Morning or afternoon. */
	public static boolean isDaylight(Level level) {
		Shift s = now(level);
		return s == Shift.MORNING || s == Shift.AFTERNOON;
	}

	/** From {@link #BEDTIME_STARTS} until the day ends. */
	public static boolean isSleepingHours(Level level) {
		// 12541 falls inside EVENING (12000-17999), so sleeping hours cover late evening and all
		// of DEEP_NIGHT.
		return timeOfDay(level) >= BEDTIME_STARTS;
	}

	/**
	 * Should this mimic be in bed now? Never while on a night shift; otherwise
	 * during sleeping hours, or by day if it works at night.
	 */
	public static boolean isBedtimeFor(PlayerMimic npc) {
		if (npc == null || npc.m_9236_() == null) return false;
		// Checked first, so a mimic on duty at night is never sent to bed even within sleeping
		// hours.
		if (onNightShift(npc)) return false;
		return isSleepingHours(npc.m_9236_()) || sleepsByDay(npc);
	}

	/** Is the current shift the hour for this duty of this mimic's role? */
	public static boolean isHourFor(PlayerMimic npc, Duty duty) {
		if (npc == null || npc.m_9236_() == null) return false;
		return isHourFor(npc, duty, now(npc.m_9236_()));
	}

	private static boolean isHourFor(PlayerMimic npc, Duty duty, Shift shift) {
		if (npc == null || npc.m_9236_() == null) return false;
		boolean day = shift == Shift.MORNING || shift == Shift.AFTERNOON;

		// A mimic neither hired nor working for a faction keeps plain daylight hours for every
		// duty, PERFORM included.
		if (!keepsTradeHours(npc)) return day;

		// A hired bard performs at the hours set for them.
		if (duty == Duty.PERFORM && npc.getRole() == MimicRole.BARD && npc.isHired()) {
			return switch (npc.getBardWhen()) {
				case DAY -> day;
				case NIGHT -> !day;
				case ALWAYS -> true;
			};
		}

		return switch (npc.getRole()) {
			// Gathers in the morning, sells in the afternoon.
			case LUMBERJACK -> switch (duty) {
				case GATHER -> shift == Shift.MORNING;
				case SELL -> shift == Shift.AFTERNOON;
				case PERFORM -> false;
			};
			case FISHER -> switch (duty) {
				// Evening gathering depends on nightIsSafe, an entity scan, so the answer can
				// change from tick to tick.
				case GATHER -> shift == Shift.MORNING || (shift == Shift.EVENING && nightIsSafe(npc));
				case SELL -> shift == Shift.AFTERNOON;
				case PERFORM -> false;
			};
			// Evening and night only.
			case BARD -> switch (duty) {
				case GATHER -> false;
				case SELL, PERFORM -> shift == Shift.EVENING || shift == Shift.DEEP_NIGHT;
			};
			case SCHOLAR -> switch (duty) {
				case GATHER, SELL -> day;
				case PERFORM -> shift == Shift.EVENING;
			};
			// Daytime only: gathers until ready to sell, then sells.
			case FLORIST -> day
					&& switch (duty) {
						case GATHER -> !FloristGoal.readyToSell(npc);
						case SELL -> FloristGoal.readyToSell(npc);
						case PERFORM -> false;
					};
			// Every other role works by day, whatever the duty.
			default -> day;
		};
	}

	/** Does this post still need a body after the sun goes down? */
	public static boolean onNightShift(PlayerMimic npc) {
		if (npc == null || npc.m_9236_() == null) return false;
		// Covers EVENING and DEEP_NIGHT, including the evening before BEDTIME_STARTS.
		if (isDaylight(npc.m_9236_())) return false;
		for (Duty d : Duty.values()) {
			if (isHourFor(npc, d)) return true;
		}
		return false;
	}

	/**
	 * In daylight, with no duty now but one in the evening or at night?
	 */
	public static boolean sleepsByDay(PlayerMimic npc) {
		if (npc == null || npc.m_9236_() == null) return false;
		if (!isDaylight(npc.m_9236_())) return false;
		for (Duty d : Duty.values()) {
			// Any duty in the current shift keeps the mimic awake. A scholar gathers by day, so it
			// never sleeps by day although it performs in the evening.
			if (isHourFor(npc, d)) return false;
		}
		for (Duty d : Duty.values()) {
			// Only mimics that keep trade hours can pass here. For the others every duty follows
			// daylight, so no evening or night duty exists.
			if (isHourFor(npc, d, Shift.EVENING) || isHourFor(npc, d, Shift.DEEP_NIGHT)) return true;
		}
		return false;
	}

	/** Whether the role follows a shift schedule. */
	public static boolean hasAShift(PlayerMimic npc) {
		return npc != null && switch (npc.getRole()) {
			case LUMBERJACK, FISHER, BARD, SCHOLAR, FLORIST -> true;
			default -> false;
		};
	}

	/** Military, or a guard, mercenary or hunter. */
	public static boolean defendsItself(PlayerMimic npc) {
		if (npc == null) return false;
		return npc.isMilitary() || switch (npc.getRole()) {
			case GUARD, MERCENARY, HUNTER -> true;
			default -> false;
		};
	}

	/**
	 * No current target and no living hostile within {@link #NIGHT_DANGER} blocks.
	 */
	public static boolean nightIsSafe(PlayerMimic npc) {
		// Expects a non-null npc; unlike the other methods here, there is no null guard.
		if (npc.m_5448_() != null) return false;
		// The box is the mimic's bounds grown 24 blocks each way, a cube rather than a radius.
		AABB box = npc.m_20191_().m_82400_(NIGHT_DANGER);
		return npc.m_9236_().m_6443_(LivingEntity.class, box,
				e -> Hostiles.is(e) && e.m_6084_()).isEmpty();
	}
}

package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.PlayerReactionGoal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

/**
 * Guard and escort orders a hired mimic keeps in its persistent data:
 * which kinds of targets it goes for, its leave-alone list and player hit
 * list, whether it only answers for its zone, when it engages, and where
 * it holds.
 */
public final class GuardOrders {

	private GuardOrders() {
	}

	// ---- storage ------------------------------------------------------

	private static final String TARGETS_KEY = "IWOGuardTargets";
	private static final String PATROL_KEY = "IWOGuardPatrol"; // PUT ON PATROL toggle
	private static final String ZONE_ONLY_KEY = "IWOGuardZoneOnly";
	private static final String SPARES_KEY = "IWOGuardSpares";
	private static final String ONLY_KEY = "IWOGuardOnlyListed";
	private static final String HITLIST_KEY = "IWOGuardPlayerHitList";
	private static final String DEFEND_KEY = "IWOFollowDefend"; // legacy setting, read-only
	private static final String ENGAGE_KEY = "IWOEngage";
	private static final String HOLD_KEY = "IWOFollowHold"; // hold toggle
	private static final String HOLD_AT_KEY = "IWOFollowHoldAt"; // where the hold was set

	// ---- the sheet fields -----------------------------------------------

	public static enum Target {
		/**
		 * Each Target is one bit of the stored mask, so changing a value changes what saved masks
		 * mean. The title key is built from the constant name, so renaming one changes its key.
		 */
		MONSTERS(1), ENEMY_MIMICS(2), HOSTILE_MIMICS(4), STRANGE_MIMICS(8), ANIMALS(16), PLAYERS(32);

		public final int bit;

		private Target(int bit) {
			this.bit = bit;
		}

		public String title() {
			return "guard.insanitywithothers.target." + name().toLowerCase();
		}
	}

	/** Default sheet: threats yes, livestock and people no. */
	public static final int DEFAULT_TARGETS = Target.MONSTERS.bit | Target.ENEMY_MIMICS.bit
			| Target.HOSTILE_MIMICS.bit;

	public static int targets(PlayerMimic npc) {
		CompoundTag t = npc.getPersistentData();
		// Only a missing key falls back to the default (1|2|4 = 7). A stored 0 stays 0, so nothing
		// is targeted.
		return t.m_128441_(TARGETS_KEY) ? t.m_128451_(TARGETS_KEY) : DEFAULT_TARGETS;
	}

	public static void setTargets(PlayerMimic npc, int mask) {
		npc.getPersistentData().m_128405_(TARGETS_KEY, mask);
	}

	public static boolean has(PlayerMimic npc, Target t) {
		return (targets(npc) & t.bit) != 0;
	}

	public static void toggle(PlayerMimic npc, Target t) {
		// XOR flips only this bit. On a mimic with no stored mask it writes the default with the
		// bit flipped, e.g. 7 ^ 16 = 23.
		setTargets(npc, targets(npc) ^ t.bit);
	}

	/**
	 * The sheet's PUT ON PATROL toggle. Default ON; OFF keeps it on the spot.
	 */
	public static boolean patrols(PlayerMimic npc) {
		CompoundTag t = npc.getPersistentData();
		// A missing key reads as on. Once written, the stored value wins.
		return !t.m_128441_(PATROL_KEY) || t.m_128471_(PATROL_KEY);
	}

	public static void setPatrols(PlayerMimic npc, boolean patrol) {
		npc.getPersistentData().m_128379_(PATROL_KEY, patrol);
	}

	public static boolean zoneOnly(PlayerMimic npc) {
		CompoundTag t = npc.getPersistentData();
		// Like patrols, the zone limit is on until something writes false.
		return !t.m_128441_(ZONE_ONLY_KEY) || t.m_128471_(ZONE_ONLY_KEY);
	}

	public static void setZoneOnly(PlayerMimic npc, boolean only) {
		npc.getPersistentData().m_128379_(ZONE_ONLY_KEY, only);
	}

	/**
	 * does this guard answer for that ground — with a patrol route it is
	 * the route corridor; otherwise the box between its build marker and
	 * area corner (with height slack), or a radius around the marker when
	 * there is no second corner
	 */
	public static boolean inZone(PlayerMimic guard, Entity entity) {
		// A patrol route replaces the marker box entirely, even when a marker is set.
		if (PatrolRoute.has(guard)) {
			return PatrolRoute.nearRoute(guard, entity);
		}
		BlockPos p = guard.getHireBuildMarker();
		if (p == null) {
			return true; // no route, no zone — nothing limits it
		}
		BlockPos c = guard.getHireAreaMax();
		// With no second corner, or one equal to the marker, this is a radius check. The entity's
		// own Y is used, so only horizontal distance counts: 12 blocks, compared squared as 144.
		if (c == null || c.equals(p)) {
			return entity.m_20275_(p.m_123341_() + 0.5, entity.m_20186_(), p.m_123343_() + 0.5) <= POST_RADIUS * POST_RADIUS;
		}
		// +1 on the max side takes in the whole far block, e.g. corners at x=3 and x=5 give
		// 3.0..6.0.
		double minX = Math.min(p.m_123341_(), c.m_123341_()), maxX = Math.max(p.m_123341_(), c.m_123341_()) + 1;
		double minZ = Math.min(p.m_123343_(), c.m_123343_()), maxZ = Math.max(p.m_123343_(), c.m_123343_()) + 1;
		// Height gets 8 blocks of slack above and below the two corners.
		double minY = Math.min(p.m_123342_(), c.m_123342_()) - ZONE_HEIGHT_SLACK;
		double maxY = Math.max(p.m_123342_(), c.m_123342_()) + ZONE_HEIGHT_SLACK;
		return entity.m_20185_() >= minX && entity.m_20185_() <= maxX && entity.m_20189_() >= minZ
				&& entity.m_20189_() <= maxZ && entity.m_20186_() >= minY && entity.m_20186_() <= maxY;
	}

	/** Post radius, escort watch radius and zone height slack (blocks) */
	private static final double POST_RADIUS = 12.0;
	private static final double ESCORT_WATCH = 16.0;
	private static final double ZONE_HEIGHT_SLACK = 8.0;

	/**
	 * When it picks a fight:
	 *
	 * <ul>
	 * <li><b>ON SIGHT</b> — starts fights of its own.</li>
	 * <li><b>IF YOU ARE HIT</b></li>
	 * <li><b>IF YOU HIT</b></li>
	 * </ul>
	 */
	public static enum Engage {
		ON_SIGHT(1), IF_YOU_ARE_HIT(2), IF_YOU_HIT(4);

		public final int bit;

		private Engage(int bit) {
			this.bit = bit;
		}

		public String title() {
			return "gui.insanitywithothers.follow_orders.engage." + name().toLowerCase();
		}
	}

	/** Default: on sight and when you are hit. */
	public static final int DEFAULT_ENGAGE = Engage.ON_SIGHT.bit | Engage.IF_YOU_ARE_HIT.bit;

	/**
	 * The engagement mask; a mimic without one falls back to its legacy
	 * defend setting, then to the default.
	 */
	public static int engage(PlayerMimic npc) {
		CompoundTag d = npc.getPersistentData();
		if (d.m_128441_(ENGAGE_KEY)) {
			return d.m_128451_(ENGAGE_KEY);
		}
		if (d.m_128441_(DEFEND_KEY)) {
			int mask;
			// Read only while no engagement mask is stored. Legacy 0 gives ON SIGHT (1), 2 gives
			// all three (7), and any other value gives the default (3).
			switch (d.m_128451_(DEFEND_KEY)) {
				case 0 -> mask = Engage.ON_SIGHT.bit;
				case 2 -> mask = Engage.ON_SIGHT.bit | Engage.IF_YOU_ARE_HIT.bit | Engage.IF_YOU_HIT.bit;
				default -> mask = DEFAULT_ENGAGE;
			}
			return mask;
		}
		return DEFAULT_ENGAGE;
	}

	public static void setEngage(PlayerMimic npc, int mask) {
		npc.getPersistentData().m_128405_(ENGAGE_KEY, mask);
	}

	public static boolean engages(PlayerMimic npc, Engage option) {
		return (engage(npc) & option.bit) != 0;
	}

	public static void toggleEngage(PlayerMimic npc, Engage option) {
		// Toggling writes the resolved mask, so a legacy setting is converted here and never read
		// again.
		setEngage(npc, engage(npc) ^ option.bit);
	}

	/** clears every engagement condition */
	public static void standDown(PlayerMimic npc) {
		// Writes 0 rather than removing the key, so the default does not come back.
		setEngage(npc, 0);
	}

	/**
	 * the hold toggle; turning it on records where the mimic stands
	 */
	public static boolean holding(PlayerMimic npc) {
		// There is no presence check as in patrols, so a mimic never set to hold reads as not
		// holding.
		return npc.getPersistentData().m_128471_(HOLD_KEY);
	}

	public static void setHold(PlayerMimic npc, boolean hold) {
		CompoundTag d = npc.getPersistentData();
		d.m_128379_(HOLD_KEY, hold);
		// Turning hold off keeps the old position. The next hold overwrites it with the current
		// block.
		if (hold) {
			d.m_128356_(HOLD_AT_KEY, npc.m_20183_().m_121878_());
		}
	}

	/** the recorded hold position; own spot if none was recorded */
	public static BlockPos holdPos(PlayerMimic npc) {
		CompoundTag d = npc.getPersistentData();
		// With nothing recorded the position follows the mimic as it moves.
		return d.m_128441_(HOLD_AT_KEY) ? BlockPos.m_122022_(d.m_128454_(HOLD_AT_KEY))
				: npc.m_20183_();
	}

	public static List<String> spares(PlayerMimic npc) {
		List<String> out = new ArrayList<>();
		// 8 is the string tag type. Stored entries of any other type read as an empty list.
		ListTag list = npc.getPersistentData().m_128437_(SPARES_KEY, 8);
		for (int i = 0; i < list.size(); i++) {
			out.add(list.m_128778_(i));
		}
		return out;
	}

	public static boolean listed(PlayerMimic npc, EntityType<?> type) {
		// Matched by the full registry id string, exactly as stored by toggleSpare.
		String id = BuiltInRegistries.f_256780_.m_7981_(type).toString();
		return spares(npc).contains(id);
	}

	public static boolean onlyListed(PlayerMimic npc) {
		return npc.getPersistentData().m_128471_(ONLY_KEY);
	}

	public static void setOnlyListed(PlayerMimic npc, boolean only) {
		npc.getPersistentData().m_128379_(ONLY_KEY, only);
	}

	/** toggle one creature (by entity-type id) on the list */
	public static void toggleSpare(PlayerMimic npc, String entityTypeId) {
		List<String> cur = spares(npc);
		// Exact, case-sensitive match; an id not found is appended.
		if (!cur.remove(entityTypeId)) {
			cur.add(entityTypeId);
		}
		ListTag list = new ListTag();
		for (String s : cur) {
			list.add(StringTag.m_129297_(s));
		}
		npc.getPersistentData().m_128365_(SPARES_KEY, list);
	}

	/** the PLAYER LIST — names of the players it will go for */
	public static List<String> hitList(PlayerMimic npc) {
		List<String> out = new ArrayList<>();
		ListTag list = npc.getPersistentData().m_128437_(HITLIST_KEY, 8);
		for (int i = 0; i < list.size(); i++) {
			out.add(list.m_128778_(i));
		}
		return out;
	}

	public static void toggleHit(PlayerMimic npc, String playerName) {
		List<String> cur = hitList(npc);
		// Case-insensitive: every spelling of the name is removed at once. A new name is stored as
		// the caller typed it.
		boolean was = cur.removeIf(n -> n.equalsIgnoreCase(playerName));
		if (!was) {
			cur.add(playerName);
		}
		ListTag list = new ListTag();
		for (String s : cur) {
			list.add(StringTag.m_129297_(s));
		}
		npc.getPersistentData().m_128365_(HITLIST_KEY, list);
	}

	public static void clearHitList(PlayerMimic npc) {
		// An empty list puts playerRefusal back to "every player except the employer".
		npc.getPersistentData().m_128365_(HITLIST_KEY, new ListTag());
	}

	public static boolean onHitList(PlayerMimic npc, String playerName) {
		for (String n : hitList(npc)) {
			if (n.equalsIgnoreCase(playerName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Why won't it go for this player? Null means it will.
	 */
	public static Refusal playerRefusal(PlayerMimic npc, Player player) {
		// The PLAYERS switch is checked first, so a named player is still refused while it is off.
		if ((targets(npc) & Target.PLAYERS.bit) == 0) {
			return Refusal.CATEGORY_OFF; // its sheet says no players
		}
		List<String> named = hitList(npc);
		// Players on the list are matched by profile name, while the employer is matched by UUID.
		String who = player.m_36316_().getName();
		// A non-empty list fights only the named players, and that includes the employer if named.
		if (!named.isEmpty()) {
			return onHitList(npc, who) ? null : Refusal.NOT_NAMED; // a named list fights only those
		}
		boolean employer = npc.getEmployerId() != null
				&& npc.getEmployerId().equals(player.m_20148_());
		return employer ? Refusal.YOUR_OWN_MIMIC : null; // no list → the employer is spared
	}

	/**
	 * Why a guard does not go for a specific target, each with a plain
	 * sentence that can be shown to the player.
	 */
	public enum Refusal {
		NOT_ON_SIGHT("it starts no fights of its own — the ON SIGHT switch is off"),
		ONLY_LISTED("its list is set to ATTACK ONLY THESE and this is not on it"),
		SPARED("this creature is on its leave-alone list"),
		CATEGORY_OFF("the switch for that kind of thing is off"),
		NOT_NAMED("it has a list of players to attack and this one is not on it"),
		YOUR_OWN_MIMIC("you are paying it — name yourself on its player list if you want a fight"),
		OUT_OF_REACH("it is outside the ground this mimic answers for (reach is limited)");

		public final String why;

		Refusal(String why) {
			this.why = why;
		}
	}

	/**
	 * Why does the guard refuse this creature, if it does? Null means it
	 * may attack. Checks run: ON SIGHT, the creature list, players or
	 * target categories, then the zone.
	 */
	public static Refusal refuse(PlayerMimic npc, LivingEntity candidate) {
		// Checked first, so NOT_ON_SIGHT is returned ahead of every other reason.
		if (!engages(npc, Engage.ON_SIGHT)) {
			return Refusal.NOT_ON_SIGHT;
		}
		boolean named = listed(npc, candidate.m_6095_());
		boolean listSaysYes = false;
		// Under ATTACK ONLY THESE, a listed type skips the player and category checks. Unlisted
		// mimics and players fall through; anything else is refused. Without that setting, a
		// listed type is spared.
		if (onlyListed(npc)) {
			if (named) {
				listSaysYes = true;
			} else if (!(candidate instanceof PlayerMimic) && !(candidate instanceof Player)) {
				return Refusal.ONLY_LISTED; // mimics and players still go through their own switches below
			}
		} else if (named) {
			return Refusal.SPARED;
		}
		// Players go through playerRefusal instead of categoryAllows. A listed type skips both.
		if (!listSaysYes && candidate instanceof Player player) {
			Refusal byPlayers = playerRefusal(npc, player);
			if (byPlayers != null) {
				return byPlayers;
			}
		} else if (!listSaysYes && !categoryAllows(npc, candidate)) {
			return Refusal.CATEGORY_OFF;
		}
		// The area check runs last and applies even to listed types. An escort uses its own radius
		// here, not the zone.
		if (zoneOnly(npc) && !inWatchedArea(npc, candidate)) {
			return Refusal.OUT_OF_REACH;
		}
		return null;
	}

	/**
	 * Has this mimic turned on us: raiding with the employer's raid party,
	 * hostile to the employer, or aiming at this guard, its employer or a
	 * mimic working for the same employer.
	 */
	private static boolean turnedOnUs(PlayerMimic npc, PlayerMimic other) {
		// The raid check needs an employer, since the raid is looked up by the employer's id.
		if (npc.getEmployerId() != null && other.isRaidingNow()) {
			RaidSession.Raid raid = RaidSession.of(npc.getEmployerId());
			if (raid != null && raid.party.contains(other.m_20148_())) {
				return true;
			}
		}
		// Only runs server-side and only while the employer is online. An offline employer skips
		// this test.
		if (npc.getEmployerId() != null && npc.m_9236_() instanceof ServerLevel sl) {
			ServerPlayer boss =
					sl.m_7654_().m_6846_().m_11259_(npc.getEmployerId());
			if (boss != null && PlayerReactionGoal.isHostileTo(other, boss)) {
				return true;
			}
		}
		// The current target is preferred; the grudge target is used only when there is none.
		LivingEntity aim = other.m_5448_() != null ? other.m_5448_() : other.getGrudgeTarget();
		if (aim == null) {
			return false;
		}
		if (aim == npc) {
			return true;
		}
		// Without an employer, only aiming at this guard counts.
		if (npc.getEmployerId() == null) {
			return false;
		}
		if (aim instanceof Player p && npc.getEmployerId().equals(p.m_20148_())) {
			return true;
		}
		return aim instanceof PlayerMimic m && npc.getEmployerId().equals(m.getEmployerId());
	}

	private static boolean categoryAllows(PlayerMimic npc, LivingEntity candidate) {
		int t = targets(npc);
		// Monster kinds are judged first, so one that is also a mimic or an animal follows the
		// MONSTERS bit.
		if (Hostiles.isMonsterKind(candidate)) {
			return (t & Target.MONSTERS.bit) != 0;
		}
		if (candidate instanceof Player) {
			return (t & Target.PLAYERS.bit) != 0;
		}
		if (candidate instanceof PlayerMimic other) {
			// STRANGE_MIMICS covers every mimic. The hostile and faction checks only matter while
			// it is off.
			if ((t & Target.STRANGE_MIMICS.bit) != 0) {
				return true; // any mimic at all
			}
			if ((t & Target.HOSTILE_MIMICS.bit) != 0 && turnedOnUs(npc, other)) {
				return true; // the ones that came for you
			}
			if ((t & Target.ENEMY_MIMICS.bit) != 0 && npc.m_9236_() instanceof ServerLevel sl) {
				PlayerMimic me = npc;
				if (FactionManager.get(sl).areEnemies(me.m_20148_(), other.m_20148_())) {
					return true; // faction enemies
				}
			}
			return false;
		}
		if (candidate instanceof Animal) {
			return (t & Target.ANIMALS.bit) != 0;
		}
		// Anything that is not a monster, player, mimic or animal is allowed whatever the sheet
		// says.
		return true; // other hostiles
	}

	public static boolean underOrders(PlayerMimic npc) {
		return npc.isHired();
	}

	/** copies the targeting sheet, engagement and both lists to another mimic */
	public static void copyOrdersTo(PlayerMimic from, PlayerMimic to) {
		// Copying a mimic onto itself would only rewrite the same values.
		if (from == to) {
			return;
		}
		// Patrol, hold and hold position are not copied. The engagement copied is the resolved
		// mask, so a legacy defend value arrives converted.
		setTargets(to, targets(from));
		setZoneOnly(to, zoneOnly(from));
		setOnlyListed(to, onlyListed(from));
		setEngage(to, engage(from));
		ListTag list = new ListTag();
		for (String s : spares(from)) {
			list.add(StringTag.m_129297_(s));
		}
		to.getPersistentData().m_128365_(SPARES_KEY, list);
		ListTag hits = new ListTag();
		for (String s : hitList(from)) {
			hits.add(StringTag.m_129297_(s));
		}
		to.getPersistentData().m_128365_(HITLIST_KEY, hits);
	}

	public static boolean onDuty(PlayerMimic npc) {
		return npc.isHired() && npc.getHireOrder() == HireOrder.GUARD;
	}

	public static boolean escorting(PlayerMimic npc) {
		return npc.isHired() && npc.getHireOrder() == HireOrder.FOLLOW;
	}

	public static boolean allowsHere(PlayerMimic npc, LivingEntity candidate) {
		return refuse(npc, candidate) == null;
	}

	/** an escort watches a radius around itself; otherwise its zone */
	public static boolean inWatchedArea(PlayerMimic npc, Entity e) {
		if (escorting(npc)) {
			// Measured from the escort itself: 16 blocks, compared squared as 256.
			return npc.m_20280_(e) <= ESCORT_WATCH * ESCORT_WATCH;
		}
		return inZone(npc, e);
	}

}

package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * All a faction's villages and strongholds.
 *
 * <p>A {@link Town} pairs a {@link Faction.Holding} (where: position, name,
 * claim) with its {@link VillagePlan} (what is built there), whether or not it
 * is the capital.
 */
public final class Towns {

	private Towns() {}

	/**
	 * One place, resolved: the holding record, the faction's plan for it, and
	 * whether it is the capital.
	 */
	public record Town(Faction faction, Faction.Holding where, VillagePlan plan, boolean capital) {

		public UUID id() { return where.id(); }

		public String name() { return where.name(); }

		public BlockPos centre() { return where.centre(); }

		public int claimRadius() { return where.claimRadius(); }
	}

	/**
	 * The faction's places. A holding with no plan is skipped; if no holding has
	 * one, the capital's plan alone is used.
	 */
	public static List<Town> of(ServerLevel level, Faction f) {
		List<Town> out = new ArrayList<>();
		if (f == null) return out;
		FactionManager mgr = FactionManager.get(level);
		for (Faction.Holding h : f.allHoldings()) {
			VillagePlan plan = mgr.getVillagePlan(h.id());
			if (plan == null) continue;
			// A holding is the capital exactly when its id equals the faction's own id.
			out.add(new Town(f, h, plan, h.id().equals(f.getId())));
		}
		// Fallback when no holding has a plan: build a holding at the centre of the plan stored
		// under the faction id, with the faction's city name and claim radius, always marked
		// capital. If that plan is missing or has no centre, the list stays empty.
		if (out.isEmpty()) {
			VillagePlan plan = mgr.getVillagePlan(f.getId());
			if (plan != null && plan.getCenter() != null) {
				BlockPos c = plan.getCenter();
				out.add(new Town(f, new Faction.Holding(f.getId(), f.getCityName(),
						c.m_123341_(), c.m_123342_(), c.m_123343_(), f.getClaimRadius()),
						plan, true));
			}
		}
		return out;
	}

	/**
	 * The {@link BuildingType} of the plot rooted at {@code origin}, across every
	 * holding — or {@code null} when no plot there is recorded.
	 */
	public static BuildingType plotTypeAt(ServerLevel level, Faction f, BlockPos origin) {
		if (f == null || origin == null) return null;
		// The town list is rebuilt on every call. The first plot whose origin matches wins, so an
		// origin recorded in two holdings reports the earlier holding's type.
		for (Town t : of(level, f)) {
			for (VillagePlan.Plot p : t.plan().getPlots()) {
				if (p.origin().equals(origin)) return p.type();
			}
		}
		return null;
	}

	/**
	 * Is a point inside a built large animal pen of any town, of any faction?
	 * The pen's span is recomputed from {@code BuildingGenerator.worldSpanFor}.
	 */
	public static boolean inTownPen(ServerLevel level, Vec3 at) {
		if (at == null) return false;
		FactionManager mgr = FactionManager.get(level);
		for (Faction f : mgr.getAllFactions()) {
			for (Town t : of(level, f)) {
				// Skip towns whose centre is more than 256 blocks away.
				if (t.centre().m_203193_(at) > 256 * 256) continue;
				for (VillagePlan.Plot p : t.plan().getPlots()) {
					if (!p.built() || p.type() != BuildingType.ANIMAL_PEN_LARGE) continue;
					int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
					// Both bounds are inclusive and height is not checked: with span[0] = 10, x
					// from origin to origin + 10 counts. span[0] is the x extent and span[1] the z
					// extent.
					if (at.f_82479_ >= p.origin().m_123341_() && at.f_82479_ <= p.origin().m_123341_() + span[0]
							&& at.f_82481_ >= p.origin().m_123343_() && at.f_82481_ <= p.origin().m_123343_() + span[1]) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static int count(ServerLevel level, Faction f) {
		return of(level, f).size();
	}

	/** The place at {@code pos}, or {@code null} if it is in the wilds. */
	public static Town at(ServerLevel level, Faction f, BlockPos pos) {
		if (f == null || pos == null) return null;
		// Only x and z locate the holding. Unlike of(), there is no fallback to the faction-id
		// plan, so a holding without its own plan gives null.
		Faction.Holding h = f.holdingAt(pos.m_123341_(), pos.m_123343_());
		if (h == null) return null;
		VillagePlan plan = FactionManager.get(level).getVillagePlan(h.id());
		return plan == null ? null : new Town(f, h, plan, h.id().equals(f.getId()));
	}

	/**
	 * The place a resident calls home: the holding containing their house, then
	 * the one they stand in, then the faction's own id.
	 */
	public static UUID homeTownOf(ServerLevel level, Faction f, PlayerMimic m) {
		if (f == null || m == null) return null;
		BlockPos house = m.getHousePos();
		Faction.Holding h = house != null ? f.holdingAt(house.m_123341_(), house.m_123343_()) : null;
		if (h == null) h = f.holdingAt(m.m_20183_().m_123341_(), m.m_20183_().m_123343_());
		// With f and m given, this falls back to the faction id rather than returning null.
		return h == null ? f.getId() : h.id();
	}
}

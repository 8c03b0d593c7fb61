package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The village watching its own stores.
 *
 * <p>When something takes from a chest inside a faction's planned plot, the taking is remembered
 * per plot and per culprit for a short while, unless the taker is a mimic of that faction or an
 * ally of its leader. A player seen doing it by faction members nearby gets a theft grievance
 * filed by each of them.
 */
public final class StoreWatch {
    private StoreWatch() {}

    /** How long a sighting stays remembered, in ticks: thirty seconds. */
    public static final int MEMORY = 600;

    /**
     * @param took a copy of what they took, or null if unknown or empty.
     */
    public record Report(UUID culprit, boolean player, String culpritName, BlockPos where,
                         long at, @Nullable ItemStack took) {}

    /**
     * Keyed by plot origin, then by the culprit's UUID. That gives one report per culprit per
     * plot, and a later take replaces the earlier report and restarts its clock.
     */
    private static final Map<BlockPos, Map<UUID, Report>> SEEN = new HashMap<>();

    /** Something has taken from a chest at {@code where}. */
    public static void report(ServerLevel level, BlockPos where, Entity taker) {
        report(level, where, taker, null);
    }

    /**
     * Something has taken from a chest at {@code where}. Ignored outside any faction's plots and
     * for the owning faction's members and its leader's allies; otherwise remembered, logged and,
     * for a player, told to the faction members who saw it.
     */
    public static void report(ServerLevel level, BlockPos where, Entity taker,
                              @Nullable ItemStack took) {
        if (level == null || where == null || taker == null) return;
        Owned owned = owning(level, where);
        if (owned == null) return;   // not in any faction's plot
        VillagePlan.Plot plot = owned.plot();
        Faction owner = owned.owner();
        // Members of the owning faction, and allies of its leader, may take freely.
        if (taker instanceof PlayerMimic m) {
            if (owner.isMember(m.m_20148_())) return;
            // A faction with no leader exempts only its members.
            if (owner.getLeader() != null
                    && FactionManager.get(level).areAllies(m.m_20148_(), owner.getLeader())) return;
        }
        // Runs before the put and sweeps expired reports from every plot, not just this one.
        prune(level);
        SEEN.computeIfAbsent(plot.origin().m_7949_(), k -> new HashMap<>())
                .put(taker.m_20148_(),
                        new Report(taker.m_20148_(), taker instanceof Player, taker.m_7755_().getString(),
                                where.m_7949_(), level.m_46467_(),
                                (took == null || took.m_41619_()) ? null : took.m_41777_()));
        IWOMod.LOGGER.info("[Store] {} took from {}'s {} at {}", taker.m_7755_().getString(),
                owner.getName(), plot.type().name().toLowerCase().replace('_', ' '), where.m_123344_());
        if (taker instanceof Player p) tellTheNeighbours(level, owner, plot, p);
    }

    private static void tellTheNeighbours(ServerLevel level, Faction owner, VillagePlan.Plot plot,
                                          Player thief) {
        // Searches a box grown 12 blocks around the thief. Each qualifying member files his own
        // grievance, so one theft can file several.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                thief.m_20191_().m_82400_(12.0), other -> other.m_6084_() && !other.isCaptive())) {
            if (!owner.isMember(m.m_20148_())) continue;
            // Guards never file a grievance from here.
            if (m.getRole() == MimicRole.GUARD) continue;
            if (!m.m_142582_(thief)) continue;
            // A sneaking thief is only noticed within four blocks.
            if (thief.m_6047_() && m.m_20280_(thief) > 16.0) continue;
            Grievance.file(level, m, thief, Grievance.Kind.THEFT, plot.origin());
        }
    }

    /** Every sighting at a plot still fresh enough to answer for; expired ones are dropped and logged. */
    public static List<Report> at(ServerLevel level, BlockPos plotOrigin) {
        if (plotOrigin == null) return List.of();
        // Callers must pass the coordinates the report was filed under, the plot's origin.
        Map<UUID, Report> byCulprit = SEEN.get(plotOrigin);
        if (byCulprit == null || byCulprit.isEmpty()) return List.of();
        List<Report> live = new ArrayList<>();
        // Unlike prune, this sweep logs each escape and only touches this one plot.
        byCulprit.values().removeIf(r -> {
            // Uses the same boundary as prune. A report filed at tick 1000 is still live at 1600
            // and dropped at 1601.
            if (level.m_46467_() - r.at() <= MEMORY) { live.add(r); return false; }
            IWOMod.LOGGER.info("[Store] {} got clean away with it — nobody caught them at {}",
                    r.culpritName(), r.where().m_123344_());
            return true;
        });
        return live;
    }

    /** The sighting of a particular culprit at a plot, or null if there is none. */
    public static Report at(ServerLevel level, BlockPos plotOrigin, UUID culprit) {
        // Goes through at(), so an expired sighting is dropped here as well.
        for (Report r : at(level, plotOrigin))
            if (r.culprit().equals(culprit)) return r;
        return null;
    }

    /** Forget a culprit's sighting at a plot. */
    public static void clear(BlockPos plotOrigin, UUID culprit) {
        Map<UUID, Report> byCulprit = plotOrigin == null ? null : SEEN.get(plotOrigin);
        // An emptied inner map stays until the next prune removes it.
        if (byCulprit != null) byCulprit.remove(culprit);
    }

    /** The plot a position lies in, and the faction that planned it. */
    public record Owned(VillagePlan.Plot plot, Faction owner) {}

    /**
     * The plot whose footprint (plus one block below and above) contains this position, scanned
     * across every faction's plan. Null if no plot contains it.
     */
    public static Owned owning(ServerLevel level, BlockPos p) {
        FactionManager mgr = FactionManager.get(level);
        // When footprints overlap, the first plot found wins.
        for (Faction f : mgr.getAllFactions()) {
            VillagePlan plan = mgr.getVillagePlan(f.getId());
            if (plan == null) continue;
            for (VillagePlan.Plot plot : plan.getPlots()) {
                if (plot.type() == null || plot.origin() == null) continue;
                int[] span = BuildingGenerator.worldSpanFor(plot.origin(), plot.type());
                BlockPos o = plot.origin();
                // x and z are half-open over the span. y allows one block below the origin and one
                // above the span, so an origin at y 64 with span[2] 6 accepts y 63 to 71.
                if (p.m_123341_() < o.m_123341_() || p.m_123341_() >= o.m_123341_() + span[0]) continue;
                if (p.m_123343_() < o.m_123343_() || p.m_123343_() >= o.m_123343_() + span[1]) continue;
                if (p.m_123342_() < o.m_123342_() - 1 || p.m_123342_() > o.m_123342_() + span[2] + 1) continue;
                return new Owned(plot, f);
            }
        }
        return null;
    }

    private static void prune(ServerLevel level) {
        long now = level.m_46467_();
        SEEN.values().forEach(byCulprit -> byCulprit.values().removeIf(r -> now - r.at() > MEMORY));
        SEEN.entrySet().removeIf(e -> e.getValue().isEmpty());
    }
}

package com.lannoto.insanitywithothers.common.entity.village;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.RandomSource;

/**
 * The plan of a faction's village.
 *
 * Not a schematic browser — an algorithmic planner. It decides WHAT belongs where
 * from faction size, requests, food and timber pressure, and hands a concrete plot
 * to the {@link BuildingGenerator}.
 */
public class VillagePlan {

    /** A planned or built structure. {@code tier} freezes its size: -1 = no fixed
     *  tier; 0+ = permanently that tier. */
    public record Plot(BuildingType type, BlockPos origin, boolean built, int tier) {
        public Plot(BuildingType type, BlockPos origin, boolean built) {
            // Three-argument plots carry no fixed tier.
            this(type, origin, built, -1);
        }

        public Plot markBuilt() {
            return new Plot(type, origin, true, tier);
        }

        public Plot withTier(int t) {
            return new Plot(type, origin, built, t);
        }
    }

    private BlockPos center;   // anchor of the village
    private int radius = 32;   // grows as the village grows

    private final List<Plot> plots = new ArrayList<>();
    private BlockPos gatePos;  // south entrance — the wall ring leaves a gap here
    private boolean wallsPlanned = false;
    /** Food anxiety: bumped when the faction runs short of food, decayed when it
     *  doesn't. While positive, planning adds extra farms/pens beyond normal pacing. */
    private int foodPressure = 0;

    private static final int MAX_FOOD_PRESSURE = 6;

    /** Housing anxiety: bumped when housing is full, decayed when it isn't. Raises
     *  the cap on common houses. */
    private int housePressure = 0;
    private static final int MAX_HOUSE_PRESSURE = 6;
    /** Pressure added each time housing is reported full. */
    private static final int HOUSING_HEADROOM = 3;

    /** Feed the housing state; returns true if the pressure changed. */
    public boolean noteHousing(boolean full) {
        int was = housePressure;
        // One full report adds 3, so two in a row reach the cap of 6. Each report that is not full
        // removes only 1, so going from 6 back to 0 takes six of them.
        housePressure = full ? Math.min(MAX_HOUSE_PRESSURE, housePressure + HOUSING_HEADROOM)
                : Math.max(0, housePressure - 1);
        return housePressure != was;
    }

    public int getHousePressure() {
        return housePressure;
    }

    /** Feed food tension: {@code shortBy} units short out of {@code wanted}. Short
     *  bumps pressure proportionally; a well-fed tick decays it. Returns true if
     *  the pressure changed. */
    public boolean noteFood(int shortBy, int wanted) {
        int was = foodPressure;
        if (shortBy > 0 && wanted > 0) {
            // The bump scales with the share missing: 5 short of 10 gives 20 / 10 = 2; 1 short of
            // 100 gives 0, raised to the minimum of 1. A shortfall with wanted ≤ 0 leaves the
            // pressure untouched.
            int need = Math.max(1, (shortBy * 4) / Math.max(1, wanted));
            foodPressure = Math.min(MAX_FOOD_PRESSURE, foodPressure + need);
        } else if (shortBy <= 0) {
            foodPressure = Math.max(0, foodPressure - 1);
        }
        return foodPressure != was;
    }

    public int getFoodPressure() {
        return foodPressure;
    }

    /** Timber anxiety: bumped when the faction runs short of wood, decayed when it
     *  doesn't. While positive, planning adds tree farms. */
    private int timberPressure = 0;
    private static final int MAX_TIMBER_PRESSURE = 4;

    public boolean noteTimber(int shortBy, int wanted) {
        int was = timberPressure;
        if (shortBy > 0 && wanted > 0) {
            // Same scaling with a factor of 3 and a cap of 4: 4 short of 6 gives 12 / 6 = 2.
            int need = Math.max(1, (shortBy * 3) / Math.max(1, wanted));
            timberPressure = Math.min(MAX_TIMBER_PRESSURE, timberPressure + need);
        } else if (shortBy <= 0) {
            timberPressure = Math.max(0, timberPressure - 1);
        }
        return timberPressure != was;
    }

    public int getTimberPressure() {
        return timberPressure;
    }

    public VillagePlan(BlockPos center) {
        this.center = center;
    }

    /** What kind of building the seat is — Town Hall by default, or Castle. Only
     *  the seat kind of the two is ever planned. */
    private BuildingType seat = BuildingType.TOWN_HALL;

    /** Building types wanted by the faction ({@code request}). The planner draws
     *  plans for these ahead of its default priority ladder. */
    private final java.util.EnumSet<BuildingType> requested = java.util.EnumSet.noneOf(BuildingType.class);
    /** The subset of {@link #requested} that stops work — these get planned before
     *  ordinary wants. */
    private final java.util.EnumSet<BuildingType> blocking = java.util.EnumSet.noneOf(BuildingType.class);

    /** File a want for a building type; true when newly filed. Rejected while a
     *  unique kind already has a plot, or any plot of the kind is still unbuilt. */
    public boolean request(BuildingType type) {
        return request(type, false);
    }

    /** {@code stopsWork} marks a want that work is waiting on; such a want
     *  outranks ordinary wants. */
    public boolean request(BuildingType type, boolean stopsWork) {
        for (Plot p : plots) {
            if (p.type() != type) {
                continue;
            }
            if (type.oneOnly()) {
                return false;   // unique kind already planned or raised
            }
            if (!p.built()) {
                return false;   // a plan's already waiting to be built
            }
        }
        // The return value only reflects the plain want. Re-filing an existing want with stopsWork
        // still marks it blocking but returns false.
        boolean isNew = requested.add(type);
        if (stopsWork) {
            blocking.add(type);
        }
        return isNew;
    }

    /** The unbuilt, non-wall plot with the lowest priority value. */
    public Plot nextUnbuilt() {
        Plot best = null;
        for (Plot p : plots) {
            if (p.built() || p.type() == BuildingType.WALL_SEGMENT) {
                continue;
            }
            // Strict less-than keeps the earliest plot in list order when priorities tie.
            if (best == null || p.type().priority < best.type().priority) {
                best = p;
            }
        }
        return best;
    }

    public java.util.Set<BuildingType> requests() {
        // This is a read-only view; later wants filed or dropped show up in it.
        return java.util.Collections.unmodifiableSet(requested);
    }

    /** What kind of building the seat is — Castle or Town Hall. */
    public BuildingType getSeat() {
        return seat;
    }

    public void setSeat(BuildingType s) {
        // Any other type is ignored and leaves the seat as it was.
        if (s == BuildingType.CASTLE || s == BuildingType.TOWN_HALL) {
            this.seat = s;
        }
    }

    public BlockPos getCenter() {
        return center;
    }

    public void setCenter(BlockPos c) {
        this.center = c;
    }

    public int getRadius() {
        return radius;
    }

    /** Expand the working radius (e.g. when the planner runs out of free ground).
     *  Clamps to the absolute cap. */
    public void growRadius(int by) {
        // Growth never passes MAX_RADIUS; the cap is reached exactly rather than overshot.
        this.radius = Math.min(MAX_RADIUS, this.radius + by);
    }

    /** Largest working radius that still fits inside the wall span, leaving the
     *  wall margin on both sides and room for a 22-block building at the edge. */
    private static final int MAX_RADIUS = (FactionWalls.maxSpan() - 2 * FactionWalls.margin() - 22) / 2;

    public BlockPos getGatePos() {
        return gatePos;
    }

    /**
     * This is the plan's own list, so changes made through it change the plan.
     */
    public List<Plot> getPlots() {
        return plots;
    }

    /** Plan placement only — no ground probe. */
    @Deprecated
    public Plot planNextBuilding(int factionSize, net.minecraft.util.RandomSource rng) {
        return planNextBuilding(factionSize, rng, null);
    }

    /** Decide the most important missing building (or none) and return its plot.
     *  Uniqueness, caps and priority order make this the plan.
     *
     *  @param groundSampler (wx,wz)->world-Y for a floor aligned with the ground;
     *         null = anchor Y. */
    public Plot planNextBuilding(int factionSize, net.minecraft.util.RandomSource rng,
                                 java.util.function.ToIntBiFunction<Integer, Integer> groundSampler) {
        return planNextBuilding(factionSize, rng, groundSampler, null);
    }

    /** As above, plus a foreign-ground test that rejects candidate plots (see
     *  {@link #findFreePlot}). */
    public Plot planNextBuilding(int factionSize, net.minecraft.util.RandomSource rng,
                                 java.util.function.ToIntBiFunction<Integer, Integer> groundSampler,
                                 java.util.function.BiPredicate<BlockPos, BuildingType> foreignGround) {
        // Both tests live only for this call: the finally block clears the foreign test and also
        // the water test set by setWetGround, so a water test fed before one call never carries
        // into the next, even if planning throws.
        this.foreignGround = foreignGround;
        try {
            return planNextBuildingInner(factionSize, rng, groundSampler);
        } finally {
            this.foreignGround = null;
            this.wetGround = null;
        }
    }

    /** Foreign-footprint test for the current planNextBuilding call (null
     *  outside one) — the plot search consults it. */
    private transient java.util.function.BiPredicate<BlockPos, BuildingType> foreignGround = null;

    /** Per-planNextBuilding water test ((wx,wz) -> in water): a site with more
     *  than two wet samples counts as too rough to build on. */
    private transient java.util.function.BiPredicate<Integer, Integer> wetGround = null;

    /** Feed the water test for the next planNextBuilding call. */
    public void setWetGround(java.util.function.BiPredicate<Integer, Integer> wet) {
        this.wetGround = wet;
    }

    /** Ground spread tolerated across a plot footprint. */
    public static final int MAX_SITE_RELIEF = 6;

    private Plot planNextBuildingInner(int factionSize, net.minecraft.util.RandomSource rng,
                                       java.util.function.ToIntBiFunction<Integer, Integer> groundSampler) {
        // Despite its name, this set holds every unique kind that has any plot, built or not, so
        // an unbuilt plan already blocks a second one. The counts likewise include unbuilt plots.
        EnumSet<BuildingType> built = EnumSet.noneOf(BuildingType.class);
        Map<BuildingType, Integer> counts = new EnumMap<>(BuildingType.class);
        for (Plot p : plots) {
            counts.merge(p.type(), 1, Integer::sum);
            if (p.type().oneOnly()) {
                built.add(p.type());
            }
        }
        BuildingType chosen = null;

        // Filed wants outrank the default priority ladder: first a blocking one,
        // then any, priority as the tie-break. Wants a plot already answers (any
        // plot of a unique kind, or an unbuilt plot of any kind) are dropped.
        if (!requested.isEmpty()) {
            // A want stays filed while no plot answers it; a chosen want is dropped once its plot
            // is sited below. If no free ground is found, the want survives and is tried again.
            for (Plot p : plots) {
                if (p.type().oneOnly() || !p.built()) {
                    requested.remove(p.type());
                    blocking.remove(p.type());
                }
            }
            // Pass 0 takes only blocking wants and pass 1 only ordinary ones, each in priority
            // order. A filed type that fails the gate is skipped but stays filed.
            for (int pass = 0; pass < 2 && chosen == null; pass++) {
                for (BuildingType type : sortedByPriority()) {
                    if (requested.contains(type)
                            && (pass == 0) == blocking.contains(type)
                            && qualifies(type, factionSize, built, counts)) {
                        chosen = type;
                        break;
                    }
                }
            }
        }

        // Food and timber shortages outrank the default ladder.
        if (chosen == null && foodPressure > 0 && qualifies(BuildingType.FARM_PLOT, factionSize, built, counts)) {
            chosen = BuildingType.FARM_PLOT;
        }
        if (chosen == null && timberPressure > 0 && qualifies(BuildingType.TREE_FARM, factionSize, built, counts)) {
            chosen = BuildingType.TREE_FARM;
        }
        if (chosen == null) {
            for (BuildingType type : sortedByPriority()) {
                if (!qualifies(type, factionSize, built, counts)) {
                    continue;
                }
                chosen = type;
                break;
            }
        }
        if (chosen == null) {
            return null;    // everything affordable is built; wait for growth
        }
        BlockPos origin = findFreePlot(chosen, rng, groundSampler);
        if (origin == null) {
            // Open ground ran out — let the village spread.
            growRadius(16);
            return null;
        }
        Plot plot = new Plot(chosen, origin, false);
        plots.add(plot);
        // Builders raise a planned plot without planning again, so the want goes now, not on a
        // later call that may come only after the plot is built (and would plan a second one).
        requested.remove(chosen);
        blocking.remove(chosen);
        return plot;
    }

    /** Whether another building would currently be planned, answered without
     *  mutating the plan. */
    public boolean wantsAnother(int factionSize) {
        // This builds the same tallies as planning but ignores filed wants, pressure priority and
        // free ground. It still honours pressure-raised caps, so true does not guarantee that
        // planning will place a plot.
        EnumSet<BuildingType> built = EnumSet.noneOf(BuildingType.class);
        Map<BuildingType, Integer> counts = new EnumMap<>(BuildingType.class);
        for (Plot p : plots) {
            counts.merge(p.type(), 1, Integer::sum);
            if (p.type().oneOnly()) {
                built.add(p.type());
            }
        }
        for (BuildingType type : sortedByPriority()) {
            if (qualifies(type, factionSize, built, counts)) {
                return true;
            }
        }
        return false;
    }

    /** Size + uniqueness + pacing gate for one type. */
    private boolean qualifies(BuildingType type, int factionSize, EnumSet<BuildingType> built,
                              Map<BuildingType, Integer> counts) {
        // The member minimum is checked first, so a faction below it is refused even for a seat
        // kind.
        if (factionSize < type.minMembers) {
            return false;   // too small for this
        }
        if (type == BuildingType.WALL_SEGMENT || type == BuildingType.GATE_HOUSE) {
            return false;   // walls and gate are not planned here
        }
        if ((type == BuildingType.CASTLE || type == BuildingType.TOWN_HALL) && type != seat) {
            return false;   // only the current seat kind is planned
        }
        if (type.oneOnly() && built.contains(type)) {
            return false;   // a faction has exactly one — period
        }
        if (!type.oneOnly() && counts.getOrDefault(type, 0) >= nonUniqueCap(type, factionSize)) {
            return false;   // at the cap for this kind
        }
        return true;
    }

    public Plot addPlot(BuildingType type, BlockPos origin, boolean built) {
        Plot plot = new Plot(type, origin, built);
        plots.add(plot);
        return plot;
    }

    public List<Plot> removePlots(BuildingType type) {
        List<Plot> gone = new ArrayList<>();
        // Iterating a copy lets matching plots be removed from the live list without upsetting the
        // loop.
        for (Plot p : new ArrayList<>(plots)) {
            if (p.type() == type) {
                gone.add(p);
                plots.remove(p);
            }
        }
        return gone;
    }

    public boolean dropPlot(BlockPos origin) {
        // Origins serve as plot keys here and in the methods below; only the first plot at an
        // origin is touched.
        for (int i = 0; i < plots.size(); i++) {
            if (plots.get(i).origin().equals(origin)) {
                plots.remove(i);
                return true;
            }
        }
        return false;
    }

    public Plot movePlot(BlockPos from, BlockPos to) {
        for (int i = 0; i < plots.size(); i++) {
            Plot p = plots.get(i);
            if (p.origin().equals(from)) {
                Plot moved = new Plot(p.type(), to, p.built(), p.tier());
                plots.set(i, moved);
                return moved;
            }
        }
        return null;
    }

    public void markBuilt(BlockPos planOrigin, BlockPos actualOrigin) {
        markBuilt(planOrigin, actualOrigin, -1);
    }

    /** Mark the plot planned at {@code planOrigin} built, moving it to where it
     *  actually stands; a negative tier keeps the plot's own. */
    public void markBuilt(BlockPos planOrigin, BlockPos actualOrigin, int tier) {
        for (int i = 0; i < plots.size(); i++) {
            if (plots.get(i).origin().equals(planOrigin)) {
                // The plot takes the actual origin, so later lookups must use that position rather
                // than the planned one.
                plots.set(i, new Plot(plots.get(i).type(), actualOrigin, true, tier >= 0 ? tier : plots.get(i).tier()));
                return;
            }
        }
    }

    public void markBuilt(BlockPos origin) {
        markBuilt(origin, -1);
    }

    public void markBuilt(BlockPos origin, int tier) {
        for (int i = 0; i < plots.size(); i++) {
            if (plots.get(i).origin().equals(origin)) {
                Plot p = plots.get(i).markBuilt();
                plots.set(i, tier >= 0 ? p.withTier(tier) : p);
                return;
            }
        }
    }

    /** Flip a built plot back to unbuilt; true if one was flipped. */
    public boolean markRuined(BlockPos origin) {
        int i = 0;
        while (i < plots.size()) {
            if (!plots.get(i).origin().equals(origin)) {
                i++;
                continue;
            }
            Plot old = plots.get(i);
            // If the first plot at the origin is unbuilt, no later plot at the same origin is
            // looked at. The tier survives the ruin.
            if (!old.built()) {
                return false;
            }
            plots.set(i, new Plot(old.type(), old.origin(), false, old.tier()));
            return true;
        }
        return false;
    }

    public boolean setPlotTier(BlockPos origin, int tier) {
        for (int i = 0; i < plots.size(); i++) {
            if (plots.get(i).origin().equals(origin)) {
                plots.set(i, plots.get(i).withTier(tier));
                return true;
            }
        }
        return false;
    }

    /** Square wall ring at the current radius with a three-block gap for the
     *  south gate; records the gate position and marks walls planned. */
    public List<BlockPos> getWallRing() {
        List<BlockPos> ring = new ArrayList<>();
        // The ring is taken at the radius current at this call; later growth moves neither these
        // positions nor the recorded gate.
        int r = radius;
        for (int x = -r; x <= r; x++) {
            ring.add(center.m_7918_(x, 0, -r));
            ring.add(center.m_7918_(x, 0, r));
        }
        for (int z = -r; z <= r; z++) {
            ring.add(center.m_7918_(-r, 0, z));
            ring.add(center.m_7918_(r, 0, z));
        }
        gatePos = center.m_7918_(0, 0, r);
        // The gap spans offsets -1, 0 and 1 from the centre on the gate side, which makes it 3
        // wide.
        ring.removeIf(p -> Math.abs(p.m_123341_() - center.m_123341_()) <= 1 && p.m_123343_() == center.m_123343_() + r);
        // Building the ring also sets the gate and this flag, so the call is not read-only.
        wallsPlanned = true;
        return ring;
    }

    public List<BlockPos> getTowerCorners() {
        int r = radius;
        return List.of(center.m_7918_(-r, 0, -r), center.m_7918_(r, 0, -r), center.m_7918_(-r, 0, r),
                center.m_7918_(r, 0, r));
    }

    /** Moat ring two blocks outside the wall and one block down, left open in
     *  front of the gate. */
    public List<BlockPos> getMoatRing() {
        List<BlockPos> ring = new ArrayList<>();
        // This ring sits 2 beyond the wall radius: a radius of 32 gives a moat at 34.
        int r = radius + 2;
        for (int x = -r; x <= r; x++) {
            ring.add(center.m_7918_(x, -1, -r));
            ring.add(center.m_7918_(x, -1, r));
        }
        for (int z = -r; z <= r; z++) {
            ring.add(center.m_7918_(-r, -1, z));
            ring.add(center.m_7918_(r, -1, z));
        }
        ring.removeIf(p -> Math.abs(p.m_123341_() - center.m_123341_()) <= 1
                && p.m_123343_() >= center.m_123343_() + r - 1);
        return ring;
    }

    /** Largest ground deviation from the floor level over a plot footprint and a
     *  three-block skirt; more than two wet samples count as relief 7 at least.
     *  Samples of {@code Integer.MIN_VALUE} (no ground) are ignored. */
    public static int siteRelief(BlockPos origin, BuildingType type, ToIntBiFunction<Integer, Integer> ground,
                                 BiPredicate<Integer, Integer> wet) {
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        // Kinds without a floor of their own stand one block above the ground they rest on,
        // matching the wy + 1 placement in findFreePlot, so floor level here is origin Y minus
        // one.
        int floor = BuildingGenerator.hasFloor(type) ? origin.m_123342_() : origin.m_123342_() - 1;
        int relief = 0;
        int wetCount = 0;
        // Samples run every 3 blocks from 3 before the span to just short of 3 past it: a span of
        // 9 gives offsets -3, 0, 3, 6, 9, so 5 × 5 = 25 samples.
        for (int x = -3; x < span[0] + 3; x += 3) {
            for (int z = -3; z < span[1] + 3; z += 3) {
                int wx = origin.m_123341_() + x;
                int wz = origin.m_123343_() + z;
                if (wet != null && wet.test(wx, wz)) {
                    wetCount++;
                }
                int gy = ground.applyAsInt(wx, wz);
                if (gy != Integer.MIN_VALUE) {
                    relief = Math.max(relief, Math.abs(gy - floor));
                }
            }
        }
        // 7 is one more than MAX_SITE_RELIEF, so a wet site always fails a relief ≤ 6 test.
        return wetCount > 2 ? Math.max(relief, 7) : relief;
    }

    private BlockPos findFreePlot(BuildingType type, RandomSource rng, ToIntBiFunction<Integer, Integer> groundSampler) {
        if (groundSampler != null) {
            // Sample random sites on a 3-block grid; the floor sits at the median
            // height inside the footprint and the cost is the total deviation from it.
            BlockPos best = null;
            BlockPos rough = null;
            long bestCost = Long.MAX_VALUE;
            long roughCost = Long.MAX_VALUE;
            for (int i = 0; i < 40; i++) {
                // Defensive kinds may sit closer to the edge. At radius 32 the half-width is 28
                // for defensive kinds and 24 otherwise; it never drops below 4.
                int range = type.isDefensive() ? radius - 4 : radius - 8;
                if (range < 4) {
                    range = 4;
                }
                int wx = center.m_123341_() + rng.m_188503_(range * 2 + 1) - range;
                int wz = center.m_123343_() + rng.m_188503_(range * 2 + 1) - range;
                BlockPos probe = new BlockPos(wx, center.m_123342_(), wz);
                int[] span = BuildingGenerator.worldSpanFor(probe, type);
                List<Integer> inside = new ArrayList<>();
                List<Integer> all = new ArrayList<>();
                List<Integer> ring = new ArrayList<>();
                int wet = 0;
                for (int x = -3; x < span[0] + 3; x += 3) {
                    for (int z = -3; z < span[1] + 3; z += 3) {
                        if (wetGround != null && wetGround.test(wx + x, wz + z)) {
                            wet++;
                        }
                        int h = groundSampler.applyAsInt(wx + x, wz + z);
                        all.add(Integer.valueOf(h));
                        if (x >= 0 && z >= 0 && x < span[0] && z < span[1]) {
                            inside.add(Integer.valueOf(h));
                        } else {
                            ring.add(Integer.valueOf(h));
                        }
                    }
                }
                if (!inside.isEmpty()) {
                    Collections.sort(inside);
                    // Upper median: for four sorted samples 60, 62, 63, 64 the floor is 63.
                    int wy = inside.get(inside.size() / 2).intValue();
                    int relief = 0;
                    long cost = 0L;
                    for (Integer sample : all) {
                        int h = sample;
                        relief = Math.max(relief, Math.abs(h - wy));
                        cost += (long) Math.abs(h - wy);
                    }
                    // With more than two wet samples the site skips the branch below entirely and
                    // is never a candidate.
                    if (wet > 2) {
                        relief = 7;
                    }
                    if (wet <= 2) {
                        if (!ring.isEmpty()) {
                            Collections.sort(ring);
                            // skip sites sunk well below the surrounding ground
                            if (ring.get(ring.size() / 2).intValue() - wy > 6) {
                                continue;
                            }
                        }
                        // Each wet sample, at most two here, adds 8 to the cost, so a dry site of
                        // equal spread wins.
                        cost += wet * 8L;
                        BlockPos candidate = new BlockPos(wx, BuildingGenerator.hasFloor(type) ? wy : wy + 1, wz);
                        if ((foreignGround == null || !foreignGround.test(candidate, type))
                                && isPlotFree(candidate, type)) {
                            // The rough pick ignores relief and keeps the cheapest free site of
                            // any spread; it is used only as the fallback below.
                            if (cost < roughCost) {
                                roughCost = cost;
                                rough = candidate;
                            }
                            if (relief <= 6) {
                                if (cost < bestCost) {
                                    bestCost = cost;
                                    best = candidate;
                                }
                                // A cost of 0 means every sample equals the floor, so no later try
                                // can beat it.
                                if (cost == 0L) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
            // Only at the radius cap does a rough site beat planning nothing.
            return radius >= MAX_RADIUS ? rough : null;
        }
        // Without a ground sampler the first free candidate wins, at the anchor Y, or one higher
        // for kinds with no floor of their own.
        int tries = 40;
        for (int i = 0; i < tries; i++) {
            int range = type.isDefensive() ? radius - 4 : radius - 8;
            if (range < 4) {
                range = 4;
            }
            int dx = rng.m_188503_(range * 2 + 1) - range;
            int dz = rng.m_188503_(range * 2 + 1) - range;
            int wx = center.m_123341_() + dx;
            int wz = center.m_123343_() + dz;
            int wy = groundSampler != null ? groundSampler.applyAsInt(Integer.valueOf(wx), Integer.valueOf(wz))
                    : center.m_123342_();
            if (!BuildingGenerator.hasFloor(type)) {
                wy++;
            }
            BlockPos candidate = new BlockPos(wx, wy, wz);
            if ((foreignGround == null || !foreignGround.test(candidate, type)) && isPlotFree(candidate, type)) {
                return candidate;
            }
        }
        return null;
    }

    private static int plotExtent(BlockPos origin, BuildingType type) {
        int[] sz = BuildingGenerator.sizeFor(origin, type);
        return Math.max(sz[0], sz[1]);
    }

    /** A plot is free when it keeps a six-block gap to every other plot and stays
     *  out of the five-block circle around the centre. */
    private boolean isPlotFree(BlockPos origin, BuildingType type) {
        int[] mySpan = BuildingGenerator.worldSpanFor(origin, type);
        int myExt = plotExtent(origin, type);
        for (Plot p : plots) {
            int[] pSpan = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            int gap = 6;
            // First test: the two world spans, each widened by 6 blocks, must not overlap on both
            // axes.
            boolean hitX = origin.m_123341_() < p.origin().m_123341_() + pSpan[0] + gap
                    && p.origin().m_123341_() < origin.m_123341_() + mySpan[0] + gap;
            boolean hitZ = origin.m_123343_() < p.origin().m_123343_() + pSpan[1] + gap
                    && p.origin().m_123343_() < origin.m_123343_() + mySpan[1] + gap;
            if (hitX && hitZ) {
                return false;
            }
        }
        for (Plot p : plots) {
            int margin = 6;
            int pExt = plotExtent(p.origin(), p.type());
            int dx = Math.abs(p.origin().m_123341_() - origin.m_123341_());
            int dz = Math.abs(p.origin().m_123343_() - origin.m_123343_());
            // Second test on origin distance alone: extents of 10 and 14 give (10 + 14) / 2 + 6 =
            // 18, and both axis distances must reach 18.
            int minSep = (pExt + myExt) / 2 + margin;
            if (dx < minSep && dz < minSep) {
                return false;
            }
        }
        int cdx = origin.m_123341_() - center.m_123341_();
        int cdz = origin.m_123343_() - center.m_123343_();
        // A squared distance under 25 means the origin lies less than 5 blocks from the centre.
        if (cdx * cdx + cdz * cdz < 25) {
            return false;
        }
        return true;
    }

    private List<BuildingType> sortedByPriority() {
        // List.sort is stable, so kinds of equal priority keep their enum declaration order.
        List<BuildingType> types = new ArrayList<>(Arrays.asList(BuildingType.values()));
        types.sort(Comparator.comparingInt(t -> t.priority));
        return types;
    }

    /** How many plots of a non-unique kind the faction may have. */
    private int nonUniqueCap(BuildingType type, int factionSize) {
        int max;
        switch (type) {
            case WATCHTOWER:
                // Between 1 and 4 watchtowers: size 3 allows 1 and size 20 allows 4.
                max = Math.max(1, Math.min(4, factionSize / 4));
                break;
            case WALL_SEGMENT:
                max = 9999;
                break;
            case BARRACKS:
                max = 1 + factionSize / 5;
                break;
            case STORAGE_WAREHOUSE:
                max = 1 + factionSize / 4;
                break;
            case COMMON_HOUSE:
                // Housing pressure raises the cap: size 6 with pressure 3 gives 1 + 12 / 3 = 5
                // houses.
                max = 1 + (factionSize + 3 + housePressure) / 3;
                break;
            case GATE_HOUSE:
                max = 1;
                break;
            case FARM_PLOT:
                // Every point of food pressure is one extra farm: size 8 with pressure 2 gives 2 +
                // 2 + 2 = 6.
                max = 2 + factionSize / 4 + foodPressure;
                break;
            case ANIMAL_PEN_LARGE:
                // Pens rise by one for every two points of food pressure.
                max = 1 + factionSize / 6 + foodPressure / 2;
                break;
            case TREE_FARM:
                max = 1 + factionSize / 6 + timberPressure;
                break;
            case LIBRARY:
            case TAVERN:
            case BAKERY:
            case RESTAURANT:
            case SMITHY:
            case ALCHEMIST:
            case SAWMILL:
            case HUNTERS_LODGE:
            case FISHING_PORT:
            case FLORIST:
            case STABLES:
            case MARKET:
            case INN:
                // The first extra service building of each of these kinds comes at 8 members.
                max = 1 + factionSize / 8;
                break;
            case JAIL:
            case PORTAL_HALL:
            case MINE:
                max = 1;
                break;
            default:
                max = 1;
                break;
        }
        return max;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128405_("Radius", radius);
        tag.m_128405_("FoodPressure", foodPressure);
        tag.m_128405_("TimberPressure", timberPressure);
        tag.m_128405_("HousePressure", housePressure);
        tag.m_128359_("Seat", seat.name());
        tag.m_128379_("WallsPlanned", wallsPlanned);
        if (gatePos != null) {
            tag.m_128356_("Gate", gatePos.m_121878_());
        }
        ListTag plotList = new ListTag();
        for (Plot p : plots) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Type", p.type().name());
            e.m_128356_("Origin", p.origin().m_121878_());
            e.m_128379_("Built", p.built());
            // A negative tier is left out and load reads its absence back as -1, so "no fixed
            // tier" survives a save.
            if (p.tier() >= 0) {
                e.m_128405_("Tier", p.tier());
            }
            plotList.add(e);
        }
        tag.m_128365_("Plots", plotList);
        ListTag wanted = new ListTag();
        for (BuildingType t : requested) {
            wanted.add(StringTag.m_129297_(t.name()));
        }
        tag.m_128365_("Requested", wanted);
        ListTag stuck = new ListTag();
        for (BuildingType t : blocking) {
            stuck.add(StringTag.m_129297_(t.name()));
        }
        tag.m_128365_("RequestedBlocking", stuck);
        return tag;
    }

    public static VillagePlan load(CompoundTag tag) {
        VillagePlan plan = new VillagePlan(BlockPos.m_122022_(tag.m_128454_("Center")));
        plan.radius = tag.m_128451_("Radius");
        plan.foodPressure = tag.m_128451_("FoodPressure");
        plan.timberPressure = tag.m_128451_("TimberPressure");
        plan.housePressure = tag.m_128451_("HousePressure");
        // An unreadable seat name is ignored and leaves the Town Hall default.
        if (tag.m_128441_("Seat")) {
            try {
                plan.seat = BuildingType.valueOf(tag.m_128461_("Seat"));
            } catch (IllegalArgumentException e) {}
        }
        plan.wallsPlanned = tag.m_128471_("WallsPlanned");
        if (tag.m_128441_("Gate")) {
            plan.gatePos = BlockPos.m_122022_(tag.m_128454_("Gate"));
        }
        ListTag plotList = tag.m_128437_("Plots", 10);
        for (int i = 0; i < plotList.size(); i++) {
            CompoundTag e = plotList.m_128728_(i);
            plan.plots.add(new Plot(BuildingType.valueOf(e.m_128461_("Type")),
                    BlockPos.m_122022_(e.m_128454_("Origin")), e.m_128471_("Built"),
                    e.m_128441_("Tier") ? e.m_128451_("Tier") : -1));
        }
        ListTag wanted = tag.m_128437_("Requested", 8);
        for (int i = 0; i < wanted.size(); i++) {
            try {
                // Unknown request names are skipped one by one; the rest still load.
                plan.requested.add(BuildingType.valueOf(wanted.m_128778_(i)));
            } catch (IllegalArgumentException e) {}
        }
        ListTag stuck = tag.m_128437_("RequestedBlocking", 8);
        for (int i = 0; i < stuck.size(); i++) {
            try {
                plan.blocking.add(BuildingType.valueOf(stuck.m_128778_(i)));
            } catch (IllegalArgumentException e) {}
        }
        return plan;
    }
}

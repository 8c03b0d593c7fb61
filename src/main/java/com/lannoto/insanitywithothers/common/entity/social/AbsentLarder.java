package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.goals.BuildAnimalPenGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FarmCropsGoal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Lets an un-followed resident work its own croft (field, pen) and eke a lean living off wild food. */
public final class AbsentLarder {

    /** Meals eaten per day of absence. */
    private static final int MEALS_PER_DAY = 2;
    /** Blocks left between the house and its field. */
    private static final int CROFT_GAP = 3;

    private AbsentLarder() {
    }

    /** Provisions an absent resident over the given number of days. Returns the change in its
     *  food count. */
    public static int catchUp(ServerLevel level, PlayerMimic npc, int days) {
        if (days <= 0 || npc == null || !npc.m_6084_() || npc.isCaptive() || npc.isHired()
                || npc.m_20159_()) {
            return 0;
        }
        // Faction members are left out of this.
        if (FactionManager.get(level).getFactionOf(npc.m_20148_()) != null) return 0;
        // With no house, wild food is sought around where it stands.
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        int before = npc.getFoodCount();
        // Its croft first, then the wild food around home.
        Croft croft = workCroft(level, npc, days);

        int reaped = harvestCrops(level, npc, home);
        int picked = pickBerries(level, npc, home);
        int wanted = AbsentLarder.mealsFor(days);
        // Hunt only for what the meals and the reserve still lack.
        int need = Math.max(0, wanted + AbsentLarder.reserveFor() - npc.getFoodCount());
        int hunted = AbsentLarder.hunt(level, npc, home, days, need);
        // What it eats is capped by the food on hand after hunting. The shortfall is reported as
        // hungry meals.
        int ate = Math.min(wanted, npc.getFoodCount());
        if (ate > 0) {
            npc.consumeFood(ate);
        }
        int unfed = wanted - ate;
        // The line is logged only when something was done or eaten; a bare note is never logged.
        if (croft.any() || reaped + picked + hunted > 0 || ate > 0) {
            IWOMod.LOGGER.info("[Absence] {} worked its own croft — tilled {}, sowed {} and reaped {} crop(s), penned {} and bred {} head, butchered {} of them for {} ration(s){} — and lived off {} wild crop(s), {} berr(ies) and {} hunted kill(s) over {} day(s), eating {} meal(s){}",
                    npc.getBaseName(), croft.tilled, croft.sown, croft.cropped, croft.penned,
                    croft.born, croft.kills, croft.culled,
                    croft.note.isEmpty() ? "" : " — " + croft.note, reaped, picked, hunted, days,
                    ate, unfed > 0 ? ", and went hungry for " + unfed + " of them" : "");
        }
        // Minerals are stored only once food passes CARRY_FOOD, which is 8.
        if (npc.getFoodCount() > CARRY_FOOD) {
            npc.storeAllMineralsInChest();
        }
        // This can be negative when it ate more than it gathered.
        return npc.getFoodCount() - before;
    }

    /** What the croft work amounted to for one keeper — for the log line. */
    private record Croft(int tilled, int sown, int cropped, int penned, int born, int culled,
                         int kills, String note) {
        static Croft nothing(String why) {
            return new Croft(0, 0, 0, 0, 0, 0, 0, why);
        }

        boolean any() {
            // Kills and the note are left out. A croft that only carries a note counts as idle and
            // does not trigger the log line.
            return tilled + sown + cropped + penned + born + culled > 0;
        }
    }

    /** Breaks ground, sows, reaps, fences the field, and sets up and works a paddock over the
     *  given days. Steps that cannot be done are noted instead. */
    private static Croft workCroft(ServerLevel level, PlayerMimic npc, int days) {
        if (npc.getHousePos() == null) {
            return Croft.nothing("it has nowhere of its own to break ground yet");
        }
        int tilled = 0;
        int sown = 0;
        int cropped = 0;
        int penned = 0;
        int born = 0;
        int culled = 0;
        // Held in an array so cull can write the kill count back.
        int[] kills = {0};
        StringBuilder note = new StringBuilder();

        // Its field — kept if it is beside the house, sited afresh otherwise.
        BlockPos field = npc.getCroftPos();
        // A field is kept only while it lies within reach of the house. Otherwise the stored
        // position is cleared before siting a new one.
        if (field != null && !beside(npc, field)) {
            // A plot no longer beside the house is given up for one at the door.
            IWOMod.LOGGER.info("[Absence] {} had a field at {}, which is not beside its house at {} — that plot was sited by the old rule and it is being given up for one at the door",
                    npc.getBaseName(), field.m_123344_(), npc.getHousePos().m_123344_());
            npc.setCroftPos(null);
            field = null;
        }
        if (field == null) {
            field = siteCroft(level, npc);
            if (field != null) {
                npc.setCroftPos(field);
            }
        }
        if (field == null) {
            note.append("no ground flat enough for a field beside the house");
        } else {
            // The worked area is the field's interior, from corner + 1 to span - 2, so the
            // perimeter ring stays free for the fence. For example, a 9 x 7 span works x 1..7 and
            // z 1..5.
            int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
            BlockPos min = field.m_7918_(1, -1, 1);
            BlockPos max = field.m_7918_(span[0] - 2, 2, span[1] - 2);
            AbsentFields.Sink pack = (item, count) -> npc.getInventory().add(item, count);

            if (!hasHoe(npc) && !makeHoe(level, npc)) {
                note.append("it had no hoe and not the timber to make one, so the field went unbroken");
            } else {
                tilled = AbsentFields.till(level, min, max, days * 16);
                irrigate(level, npc, field, span);
                AbsentFields.thaw(level, min, max);
                sown = AbsentFields.sow(level, min, max, days * 3);
                // Ripen and reap in waves, sharing the labour left over the remaining waves.
                int cycles = Math.max(1, days / 4);
                int labour = days * 16;
                // Stops early once the labour is used up.
                for (int c = 0; c < cycles && labour > 0; c++) {
                    AbsentFields.ripen(level, min, max, 4);
                    int cut = AbsentFields.reap(level, min, max, Math.max(1, labour / (cycles - c)),
                            s -> true, pack);
                    labour -= cut;
                    cropped += cut;
                    // Sow again after the first reaping so the field stays planted.
                    if (c == 0) {
                        sown += AbsentFields.sow(level, min, max, days * 3);
                    }
                }
                // A fence round the field, paid for post by post.
                raiseFence(level, npc, fieldRing(field, span));
            }
        }

        // Its paddock.
        BlockPos pen = npc.getPenPos();
        boolean fresh = false;
        if (pen == null) {
            // It fences one now beside its house, clear of its other works.
            BlockPos site = sitePen(level, npc);
            // An empty ring makes raiseFence return false, but a null site is handled first
            // anyway.
            List<BlockPos> ring = site == null ? List.of() : BuildAnimalPenGoal.fenceRing(site);
            if (site == null) {
                if (note.length() > 0) note.append("; ");
                note.append("there is nowhere level enough beside its house, its field and its own mine shaft to fence a paddock");
            } else if (raiseFence(level, npc, ring)) {
                // The pen is stored as the ground block under the site, not the site itself.
                pen = groundAt(level, site);
                npc.setPenPos(pen);
                // Marks the paddock as new so it is not culled in the same catch-up.
                fresh = true;
            } else {
                if (note.length() > 0) note.append("; ");
                note.append("it could not afford the fence for a paddock at " + site.m_123344_());
            }
        }
        if (pen != null) {
            AABB box = new AABB(pen).m_82400_(4.0);
            int[] walked = {0};
            penned = AbsentFields.stock(level, box, pen, 6,
                    Math.min(96.0, 24.0 + days * 2.0), walked);
            // There is no breeding under 5 days of absence.
            born = AbsentFields.breed(level, box, 6, days / 5);
            // No butchering on the day the paddock is first fenced.
            if (!fresh) {
                culled = AbsentFields.cull(level, box, 3, npc, kills,
                        (item, count) -> npc.getInventory().add(item, count));
            }
        }
        return new Croft(tilled, sown, cropped, penned, born, culled, kills[0], note.toString());
    }

    /** Sites a field beside the house: scores the candidate plots on each side and corner and
     *  takes the best one that scores well enough, or null. */
    private static BlockPos siteCroft(ServerLevel level, PlayerMimic npc) {
        BlockPos home = npc.getHousePos();
        int ext = AbsentHousing.houseExtent(npc);
        int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
        int w = span[0];
        int d = span[1];
        int y = home.m_123342_();
        // The west and north plots end CROFT_GAP blocks before the house, and the east and south
        // ones start CROFT_GAP past its extent. For example, house x 100, extent 9 and width 9
        // give west 88..96 and east 112.
        int west = home.m_123341_() - CROFT_GAP - w;
        int east = home.m_123341_() + ext + CROFT_GAP;
        int north = home.m_123343_() - CROFT_GAP - d;
        int south = home.m_123343_() + ext + CROFT_GAP;
        int midX = home.m_123341_() + ext / 2 - w / 2;
        int midZ = home.m_123343_() + ext / 2 - d / 2;
        // The sides first, then the corners.
        List<BlockPos> tries = List.of(
                new BlockPos(west, y, midZ), new BlockPos(midX, y, south), new BlockPos(midX, y, north),
                new BlockPos(east, y, midZ), new BlockPos(west, y, south), new BlockPos(west, y, north),
                new BlockPos(east, y, south), new BlockPos(east, y, north));
        BlockPos best = null;
        // Starting at 0 means rejected plots are never chosen. On a tie the earlier entry wins, so
        // sides beat corners.
        int bestScore = 0;
        for (BlockPos corner : tries) {
            // Score them all and take the best, not the first passable one.
            int score = scoreGround(level, npc, corner, w, d);
            if (score > bestScore) {
                bestScore = score;
                best = corner;
            }
        }
        // At least two thirds of the plot's cells, bonuses included, must be earned. For example,
        // 9 x 7 needs 42.
        if (best == null || bestScore < (w * d * 2) / 3) return null;
        // The field sits at the median ground level of its plot.
        return new BlockPos(best.m_123341_(), medianGround(level, best, w, d), best.m_123343_());
    }

    /** The median ground level over a plot's loaded columns. */
    private static int medianGround(ServerLevel level, BlockPos corner, int w, int d) {
        int[] ys = new int[w * d];
        int n = 0;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                BlockPos col = corner.m_7918_(x, 0, z);
                if (level.m_46749_(col)) ys[n++] = groundAt(level, col).m_123342_();
            }
        }
        // With no loaded column it falls back to the corner's own level.
        if (n == 0) return corner.m_123342_();
        Arrays.sort(ys, 0, n);
        // With an even count this takes the upper of the two middle values.
        return ys[n / 2];
    }

    /** The worth of a plot for a field, 0 for a reject. Counts workable soil within a block of
     *  the plot's median level, with bonuses for water nearby and for sitting level with the
     *  house. Rejects plots that touch its own works, unloaded columns or known buildings. */
    private static int scoreGround(ServerLevel level, PlayerMimic npc, BlockPos corner, int w, int d) {
        BuildingAtlas atlas = BuildingAtlas.get(level);
        if (!clearOfOwnWorks(npc, corner, w, d, true)) return 0;
        int baseY = medianGround(level, corner, w, d);
        int good = 0;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                BlockPos col = corner.m_7918_(x, 0, z);
                // Any unloaded column rejects the plot, so its median covers every column.
                if (!level.m_46749_(col)) return 0;
                BlockPos ground = groundAt(level, col);
                // Cells more than a step off the median level do not count.
                if (Math.abs(ground.m_123342_() - baseY) > 1) continue;
                // Ground inside a known building rules the plot out.
                if (atlas.containing(level, ground) != null) return 0;
                BlockState st = level.m_8055_(ground);
                if (st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_)
                        || st.m_60713_(Blocks.f_50546_) || st.m_60713_(Blocks.f_50599_)
                        || st.m_60713_(Blocks.f_50093_)) {
                    good++;
                }
            }
        }
        if (good == 0) return 0;
        BlockPos mid = corner.m_7918_(w / 2, 0, d / 2);
        // Checks a 9 x 5 x 9 box round the plot's centre. One hit adds 4 once.
        for (BlockPos p : BlockPos.m_121940_(mid.m_7918_(-4, -2, -4), mid.m_7918_(4, 2, 4))) {
            if (level.m_8055_(p).m_60713_(Blocks.f_49990_)) {
                good += 4;
                break;
            }
        }
        if (npc.getHousePos() != null && Math.abs(baseY - npc.getHousePos().m_123342_()) <= 1) {
            good += 6; // the plot is level with the house
        }
        return good;
    }

    /** Is this footprint (with a one-block margin) clear of its mine, its house and, when
     *  {@code avoidPen} is set, its pen? */
    private static boolean clearOfOwnWorks(PlayerMimic npc, BlockPos corner, int w, int d,
            boolean avoidPen) {
        // Columns run from corner to corner + w - 1, so the box reaches one block past the plot on
        // every side. The ±32 height makes vertical distance almost irrelevant.
        AABB rect = new AABB(corner.m_123341_() - 1, corner.m_123342_() - 32,
                corner.m_123343_() - 1, corner.m_123341_() + w, corner.m_123342_() + 32,
                corner.m_123343_() + d);
        if (npc.getMinePos() != null
                && rect.m_82381_(new AABB(npc.getMinePos()).m_82400_(6.0))) {
            return false;
        }
        // With no pen yet, the site a pen would take is kept clear as well. Pen siting itself
        // passes avoidPen false.
        BlockPos pen = npc.getPenPos() != null ? npc.getPenPos() : BuildAnimalPenGoal.penSiteFor(npc);
        if (avoidPen && pen != null
                && rect.m_82381_(new AABB(pen).m_82400_(5.0))) {
            return false;
        }
        if (npc.getHousePos() != null) {
            int ext = AbsentHousing.houseExtent(npc);
            BlockPos h = npc.getHousePos();
            if (rect.m_82381_(new AABB(h.m_123341_() - 1, h.m_123342_() - 32, h.m_123343_() - 1,
                    h.m_123341_() + ext + 1, h.m_123342_() + 32, h.m_123343_() + ext + 1))) {
                return false;
            }
        }
        return true;
    }

    /** The topmost motion-blocking block of a column, ignoring leaves. */
    private static BlockPos groundAt(ServerLevel level, BlockPos col) {
        // The heightmap gives the free cell above the column, so this steps down one block to the
        // ground.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                col).m_7495_();
    }

    /** How far from the house the fallback pen sites are tried. */
    private static final int PEN_SITE_SPREAD = 11;

    /** Sites a paddock: the usual pen site first, then spots around the house, taking the first
     *  one clear of its own works and field whose fence ring is level enough; null if none. */
    private static BlockPos sitePen(ServerLevel level, PlayerMimic npc) {
        BlockPos first = BuildAnimalPenGoal.penSiteFor(npc);
        // Without a usual site, no fallback spot is tried either.
        if (first == null) return null;
        // workCroft returns before here when there is no house, so home is set.
        BlockPos home = npc.getHousePos();
        int out = PEN_SITE_SPREAD;
        for (BlockPos site : List.of(first,
                home.m_7918_(0, 0, out), home.m_7918_(0, 0, -out),
                home.m_7918_(-out, 0, 0), home.m_7918_(out, 0, out), home.m_7918_(-out, 0, -out))) {
            int half = 3;
            // With half 3 the footprint is 8 x 8, from site - 3 to site + 4.
            if (!clearOfOwnWorks(npc, site.m_7918_(-half, 0, -half), half * 2 + 2, half * 2 + 2,
                    false)) continue;
            // Keep the pen clear of its own field.
            if (npc.getCroftPos() != null) {
                int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
                AABB croft = new AABB(npc.getCroftPos().m_123341_() - 1, site.m_123342_() - 32,
                        npc.getCroftPos().m_123343_() - 1,
                        npc.getCroftPos().m_123341_() + span[0], site.m_123342_() + 32,
                        npc.getCroftPos().m_123343_() + span[1]);
                // The pen, grown by half + 1, must not meet the field plus a one-block margin.
                if (croft.m_82381_(new AABB(site).m_82400_(half + 1))) continue;
            }
            // The ground under the ring may vary by at most 3 blocks.
            if (spread(level, BuildAnimalPenGoal.fenceRing(site)) <= 3) return site;
        }
        return null;
    }

    /** Close enough to the house to count as its field. */
    private static boolean beside(PlayerMimic npc, BlockPos plot) {
        BlockPos home = npc.getHousePos();
        // With no house, any plot counts as beside it.
        if (home == null) return true;
        int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
        // This is a square reach on x and z only. For example, extent 9 and span 9 give 9 + 3 + 9
        // + 4 = 25.
        int reach = AbsentHousing.houseExtent(npc) + CROFT_GAP + Math.max(span[0], span[1]) + 4;
        return Math.abs(plot.m_123341_() - home.m_123341_()) <= reach
                && Math.abs(plot.m_123343_() - home.m_123343_()) <= reach;
    }

    /** The difference between the highest and lowest ground under the loaded cells; 0 if none
     *  are loaded. */
    private static int spread(ServerLevel level, List<BlockPos> cells) {
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (BlockPos c : cells) {
            if (!level.m_46749_(c)) continue;
            int y = groundAt(level, c).m_123342_();
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        // hi < lo only when no cell was loaded.
        return hi < lo ? 0 : hi - lo;
    }

    /** Pours a water bucket into the middle of the field, swapping it for an empty bucket.
     *  Skipped if water is already near or the spot would not hold it. */
    private static void irrigate(ServerLevel level, PlayerMimic npc, BlockPos field, int[] span) {
        BlockPos mid = groundAt(level, field.m_7918_(span[0] / 2, 0, span[1] / 2));
        for (BlockPos p : BlockPos.m_121940_(mid.m_7918_(-4, -1, -4), mid.m_7918_(4, 1, 4))) {
            if (level.m_8055_(p).m_60713_(Blocks.f_49990_)) return;
        }
        // Every side must be solid with open space above, so the water stays put.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = mid.m_121945_(d);
            if (!level.m_8055_(side).m_60804_(level, side)) return;
            if (!level.m_8055_(side.m_7494_()).m_60795_()
                    && !level.m_8055_(side.m_7494_()).m_247087_()) return;
        }
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        if (inv.count(Items.f_42447_) > 0) {
            inv.consume(Items.f_42447_, 1);
            inv.add(Items.f_42446_, 1);
            level.m_7731_(mid, Blocks.f_49990_.m_49966_(), 3);
        }
    }

    /** The perimeter cells of a field, with the gate cell (middle of the south side) last. */
    private static List<BlockPos> fieldRing(BlockPos corner, int[] span) {
        List<BlockPos> ring = new ArrayList<>();
        int w = span[0];
        int d = span[1];
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                if (x == 0 || x == w - 1 || z == 0 || z == d - 1) {
                    ring.add(corner.m_7918_(x, 0, z));
                }
            }
        }
        BlockPos gate = corner.m_7918_(w / 2, 0, d - 1);
        // raiseFence makes the last cell the gate, so the gate cell is moved to the end. For
        // example, a 9 x 7 field has 28 cells, with the gate at (4, 0, 6).
        ring.remove(gate);
        ring.add(gate);
        return ring;
    }

    /** Walks the ring and raises fencing, the last cell a gate, paying post by post; false if
     *  it ran out part-way or too few cells ended up fenced. */
    private static boolean raiseFence(ServerLevel level, PlayerMimic npc, List<BlockPos> ring) {
        if (ring.isEmpty()) return false;
        MimicStyle.WoodType wood = BuilderHelpers.chooseBuildWood(npc);
        boolean table = BuildProvisioner.tableInReach(level, npc.getHousePos(), 8);
        boolean paid = true;
        int standing = 0;
        for (int i = 0; i < ring.size(); i++) {
            // Unlike groundAt, this keeps the free cell above the ground, which is where the post
            // goes.
            BlockPos at = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ring.get(i));
            // Skipped cells still count against the threshold below.
            if (!level.m_46749_(at)) continue;
            BlockState there = level.m_8055_(at);
            BlockState under = level.m_8055_(at.m_7495_());
            // Existing fencing of the chosen wood, or any gate, in the cell or just below it
            // counts as standing at no cost.
            if (there.m_60734_() == BuilderHelpers.penFenceFor(wood)
                    || there.m_60734_() instanceof FenceGateBlock
                    || under.m_60734_() == BuilderHelpers.penFenceFor(wood)
                    || under.m_60734_() instanceof FenceGateBlock) {
                standing++;
                continue;
            }
            // Clear whatever stands in the cell before placing a post.
            BuildAnimalPenGoal.clearFenceCell(level, at);
            there = level.m_8055_(at);
            // Cells still occupied after clearing are skipped and not counted.
            if (!there.m_60795_() && !there.m_247087_()) continue;
            boolean gate = i == ring.size() - 1;
            Block block = gate ? BuilderHelpers.fenceGateFor(wood) : BuilderHelpers.penFenceFor(wood);
            if (!BuildProvisioner.provideOne(npc, level, block.m_5456_(), table)) {
                paid = false;
                // Posts already placed stay when it runs short.
                break;
            }
            BlockState state = gate
                    ? block.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.SOUTH)
                    : block.m_49966_();
            level.m_7731_(at, state, 3);
            standing++;
        }
        // Up to two cells may be left unfenced. For example, a 28-cell ring needs 26 standing.
        return paid && standing >= ring.size() - 2;
    }

    /** Does it hold a hoe, in hand or in its inventory? */
    private static boolean hasHoe(PlayerMimic npc) {
        if (npc.m_21205_().m_41720_() instanceof HoeItem) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof HoeItem) return true;
        }
        return false;
    }

    /** Provides sticks if short and then a hoe through the provisioner, adding the hoe to its
     *  inventory; false if the hoe could not be provided. */
    private static boolean makeHoe(ServerLevel level, PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        boolean table = BuildProvisioner.tableInReach(level, npc.getHousePos(), 8);
        // A failed stick provision is ignored; only the hoe's provision decides.
        if (inv.count(Items.f_42398_) < 2) BuildProvisioner.provideOne(npc, level, Items.f_42398_, table);
        if (!BuildProvisioner.provideOne(npc, level, Items.f_42424_, table)) return false;
        inv.add(Items.f_42424_, 1);
        IWOMod.LOGGER.info("[Absence] {} made itself a hoe — it means to farm", npc.getBaseName());
        return true;
    }

    /** Harvests ripe crops and stem fruit around home, outside its own field; returns the items
     *  taken into its inventory. */
    private static int harvestCrops(ServerLevel level, PlayerMimic npc, BlockPos home) {
        BlockPos field = npc.getCroftPos();
        int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
        int got = 0;
        // This scans 49 x 9 x 49 blocks round home. The field is left out by x and z at any
        // height.
        for (BlockPos p : BlockPos.m_121940_(home.m_7918_(-24, -4, -24), home.m_7918_(24, 4, 24))) {
            if (!level.m_46749_(p)) continue;
            // Its own field is reaped by workCroft.
            if (field != null
                    && p.m_123341_() >= field.m_123341_() && p.m_123341_() < field.m_123341_() + span[0]
                    && p.m_123343_() >= field.m_123343_() && p.m_123343_() < field.m_123343_() + span[1]) {
                continue;
            }
            BlockState st = level.m_8055_(p);
            // Stem fruit is taken whole and its block removed.
            if (FarmCropsGoal.isStemFruit(st.m_60734_())) {
                for (ItemStack drop : Block.m_49869_(st, level, p, null)) {
                    int left = npc.getInventory().add(drop.m_41720_(), drop.m_41613_());
                    got += drop.m_41613_() - left;
                }
                // A stem fruit block is removed, not reset.
                level.m_7471_(p, false);
                continue;
            }
            if (st.m_60734_() instanceof CropBlock crop && crop.m_52307_(st)) {
                for (ItemStack drop : Block.m_49869_(st, level, p, null)) {
                    int left = npc.getInventory().add(drop.m_41720_(), drop.m_41613_());
                    got += drop.m_41613_() - left;
                }
                // The crop is replaced with its block's default state rather than removed.
                level.m_7731_(p, crop.m_49966_(), 3);
            }
        }
        return got;
    }

    /** Picks the ripe berry bushes around home; returns the items taken into its inventory. */
    private static int pickBerries(ServerLevel level, PlayerMimic npc, BlockPos home) {
        int got = 0;
        for (BlockPos p : BlockPos.m_121940_(home.m_7918_(-24, -4, -24), home.m_7918_(24, 4, 24))) {
            if (!level.m_46749_(p)) continue;
            BlockState st = level.m_8055_(p);
            // A bush is taken only when this property is at least 3. Picking sets it back to 1 and
            // leaves the bush standing.
            if (!(st.m_60734_() instanceof SweetBerryBushBlock)
                    || st.m_61143_(SweetBerryBushBlock.f_57244_) < 3) {
                continue;
            }
            for (ItemStack drop : Block.m_49869_(st, level, p, null)) {
                int left = npc.getInventory().add(drop.m_41720_(), drop.m_41613_());
                got += drop.m_41613_() - left;
            }
            level.m_7731_(p, st.m_61124_(SweetBerryBushBlock.f_57244_, 1), 3);
        }
        return got;
    }

    /** The most it will kill from the wild in a single absence. */
    private static final int MAX_KILLS = 6;
    /** Days of absence per kill allowed. */
    private static final int RESERVE_DAYS = 10;

    /** Food count above which it stores its minerals in a chest. */
    private static final int CARRY_FOOD = 8;

    /** Kills grown, unleashed animals near home that are not penned or inside a known
     *  building, up to a budget set by the days and the food needed, and takes their drops;
     *  returns the items taken. */
    private static int hunt(ServerLevel level, PlayerMimic npc, BlockPos home, int days, int need) {
        // Kill ceiling is one per RESERVE_DAYS of absence, at least 1 and at most MAX_KILLS. For
        // example, 25 days gives 2 and 70 days gives 6.
        int ceiling = Math.min(MAX_KILLS, Math.max(1, days / RESERVE_DAYS));
        // This is need / 3 rounded up, so need 16 allows 6 kills before the ceiling applies. The
        // budget is 0 only when need is 0.
        int budget = Math.min(ceiling, (need + 3 - 1) / 3);
        if (budget <= 0) return 0;
        int got = 0;
        int kills = 0;
        List<Animal> herd = level.m_6443_(Animal.class, new AABB(home).m_82400_(24.0),
                a -> a.m_6084_() && !a.m_6162_() && !a.m_21523_());
        for (Animal animal : herd) {
            if (kills >= budget) break;
            if (npc.penContains(animal) || PlayerMimic.isPennedByAnyMimic(level, animal)) continue;
            if (BuildingAtlas.get(level).containing(level, animal.m_20183_()) != null) continue;
            // The kill is credited to the mimic.
            animal.m_6469_(level.m_269111_().m_269333_(npc), Float.MAX_VALUE);
            kills++;
            // Every item entity within three blocks of the animal's box is gathered, not only this
            // animal's drops.
            for (ItemEntity drop : level.m_45976_(ItemEntity.class, animal.m_20191_().m_82400_(3.0))) {
                ItemStack st = drop.m_32055_();
                if (st.m_41619_()) continue;
                // Take only what fits; the rest stays on the ground.
                int left = npc.getInventory().m_19173_(st).m_41613_();
                got += st.m_41613_() - left;
                if (left <= 0) drop.m_146870_();
                else drop.m_32045_(st.m_255036_(left));
            }
        }
        return got;
    }

    /** Meals eaten over the given number of days. */
    public static int mealsFor(int days) {
        return MEALS_PER_DAY * days;
    }

    /** Rations stored in the containers around its house. */
    public static int chestFood(ServerLevel level, PlayerMimic npc) {
        BlockPos home = npc.getHousePos();
        if (home == null) return 0;
        int n = 0;
        // This scans 25 x 9 x 25 blocks, from 2 below to 6 above the house position.
        for (BlockPos p : BlockPos.m_121940_(home.m_7918_(-12, -2, -12), home.m_7918_(12, 6, 12))) {
            Container c = BuilderHelpers.storageAt(level, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack st = c.m_8020_(i);
                if (!st.m_41619_() && Medicine.isRation(st)) n += st.m_41613_();
            }
        }
        return n;
    }

    /** Rations it wants in hand beyond the meals due. */
    public static int reserveFor() {
        // This is 10 days × 2 meals = 20 rations.
        return RESERVE_DAYS * MEALS_PER_DAY;
    }

    /** Croft state as {crop plants, ripe ones, live animals at the pen}. */
    public static int[] croftCount(ServerLevel level, PlayerMimic npc) {
        int crops = 0;
        int ripe = 0;
        int head = 0;
        BlockPos field = npc.getCroftPos();
        if (field != null) {
            int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
            // Unlike workCroft, this counts the whole plot, perimeter included, from one block
            // below to two above.
            for (BlockPos p : BlockPos.m_121940_(field.m_7918_(0, -1, 0), field.m_7918_(span[0] - 1, 2, span[1] - 1))) {
                if (!level.m_46749_(p)) continue;
                BlockState st = level.m_8055_(p);
                if (st.m_60734_() instanceof StemBlock) {
                    crops++;
                } else if (FarmCropsGoal.isStemFruit(st.m_60734_())) {
                    crops++;
                    ripe++;
                } else if (st.m_60734_() instanceof CropBlock crop) {
                    crops++;
                    if (crop.m_52307_(st)) {
                        ripe++;
                    }
                }
            }
        }
        if (npc.getPenPos() != null) {
            // This counts every live animal within four blocks of the pen, penned or not.
            head = level.m_6443_(Animal.class, new AABB(npc.getPenPos()).m_82400_(4.0),
                    LivingEntity::m_6084_).size();
        }
        return new int[]{crops, ripe, head};
    }
}

package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;

/**
 * What a faction's people did while nobody was watching: filling gaps in the
 * rota with SECONDARY jobs, and taking on new members when the stores can feed
 * them and a bed is free.
 *
 * The slot given is a SECONDARY job, never their day job — the day job stays
 * as the player set it.
 */
public final class AbsentLabour {

    /** Absent days per secondary-job assignment. */
    private static final int DAYS_PER_APPOINTMENT = 4;

    /** Absent days per new member taken on. */
    private static final int DAYS_PER_NEWCOMER = 18;

    /** Rations in the stores one newcomer costs. */
    private static final int KEEP_PER_NEWCOMER = 30;

    /** How far from a town centre a faction-less mimic can still be taken in. */
    private static final double CALL_RANGE = 96.0;

    private AbsentLabour() {}

    /** Days away → secondary-job assignments allowed. */
    public static int allowanceFor(int absentDays) {
        // Integer division, so absences shorter than DAYS_PER_APPOINTMENT give nothing. For
        // example, 11 days gives 2 assignments.
        return absentDays / DAYS_PER_APPOINTMENT;
    }

    /**
     * One faction's share of the player's absence: fill the first open gap in
     * the rota with the best candidate as a SECONDARY job, once per
     * {@link #DAYS_PER_APPOINTMENT} days. Returns how many slots were filled.
     * Never changes a day job.
     */
    public static int catchUp(ServerLevel level, Faction faction, int absentDays) {
        int allowance = absentDays / DAYS_PER_APPOINTMENT;
        if (allowance <= 0) return 0;
        List<PlayerMimic> living;
        int used = 0;
        for (int i = 0; i < allowance; i++) {
            // The roster and census are read again on every pass so that the previous assignment
            // counts. Without this, the same gap would be filled again and again.
            living = FactionRoster.members(level, faction);
            if (living.isEmpty()) break;
            Map<FactionJob, List<PlayerMimic>> by = FactionRoster.censusOf(living);
            List<FactionJob> gaps = FactionRoster.gapsOf(by, living.size());
            if (gaps.isEmpty()) break;
            // Only the first gap is filled per pass. Later gaps wait for later passes.
            FactionJob gap = gaps.get(0);
            PlayerMimic pick = FactionRoster.bestCandidate(living, by, gap);
            if (pick == null) {
                // This is logged only when nothing was assigned at all. A shortage after earlier
                // assignments ends the loop quietly.
                if (used == 0) {
                    IWOMod.LOGGER.info("[Absence] {} needed a {} while you were away and had nobody to spare ({} member(s)) — the rota stays as it was",
                            faction.getName(), gap, living.size());
                }
                break;
            }
            // Read from this pass's census, taken before the pick below. It is true when nobody
            // covered the gap at all, rather than the rota merely being short.
            boolean warranted = by.getOrDefault(gap, List.of()).isEmpty();
            // A SECONDARY job: the day job is left as it was.
            pick.setSecondaryJob(gap);
            // A soldier needs a military class; give a civilian the warrior's.
            if (gap == FactionJob.SOLDIER && !pick.isMilitary()) {
                // A mimic that is already military keeps its own class.
                pick.setMilitaryClass(MilitaryClass.WARRIOR);
            }
            used++;
            IWOMod.LOGGER.info("[Absence] {} took SECONDARY job {} for {} while nobody was watching — "
                    + "its day job is still {}{}",
                    pick.getLogName(), gap, faction.getName(), pick.getRole(),
                    warranted
                            ? (gap.essential()
                                    ? "  ⚠ NOBODY was doing this ESSENTIAL trade"
                                    : "  (nobody was doing it)")
                            : "  (topping the rota up)");
        }
        // Never more than the allowance.
        return used;
    }

    /**
     * Absent days → new members taken on. Returns how many joined.
     *
     * Per {@link #DAYS_PER_NEWCOMER} absent days, while the stores hold at least
     * {@link #KEEP_PER_NEWCOMER} rations:
     *   1. a faction-less loner near one of the faction's towns (or its home)
     *      joins;
     *   2. failing one, a newcomer is spawned at a spare bed in a common house;
     *   3. with no spare bed either, every town notes the housing pressure and
     *      the loop stops.
     * Each joiner costs {@link #KEEP_PER_NEWCOMER} rations from the warehouses.
     */
    public static int recruit(ServerLevel level, Faction faction, int absentDays) {
        // For example, 40 absent days gives 2 newcomers, and 17 gives none.
        int allowance = absentDays / DAYS_PER_NEWCOMER;
        // Without a home nobody is taken on, whatever towns the faction holds.
        if (allowance <= 0 || !faction.hasHome()) return 0;
        long[] h = faction.getHome();
        BlockPos home = new BlockPos((int) h[0], (int) h[1], (int) h[2]);
        int joined = 0;
        int fromRoads = 0;
        for (int i = 0; i < allowance; i++) {
            // Read again each pass because every joiner takes rations out of the same stores.
            int fed = AbsentStores.foodInStores(level, faction);
            if (fed < KEEP_PER_NEWCOMER) {
                if (joined == 0) {
                    IWOMod.LOGGER.info("[Absence] {} would have taken somebody on while you were away, and had {} ration(s) to feed them with — it needs {}",
                            faction.getName(), fed, KEEP_PER_NEWCOMER);
                }
                break;
            }
            // (1) a loner near any of the faction's towns, then near the home.
            PlayerMimic walkin = null;
            // Towns are tried in the order Towns.of gives them. The first loner found wins, and
            // the home is searched only if no town yields one.
            for (Towns.Town t : Towns.of(level, faction)) {
                BlockPos tc = t.centre();
                walkin = nearbyLoner(level, tc);
                if (walkin != null) {
                    break;
                }
            }
            if (walkin == null) walkin = nearbyLoner(level, home);
            boolean takenIn = walkin != null;
            // (2) failing that, a newcomer spawned at a spare bed.
            PlayerMimic newcomer = null;
            // A spawn is tried only when no loner turned up. When there is no bed, newcomer() has
            // already asked each town for a common house before this branch notes the pressure.
            if (walkin == null) newcomer = newcomer(level, faction);
            PlayerMimic m = walkin != null ? walkin : newcomer;
            if (m == null) {
                // No loner and no spare bed: every town notes the housing
                // pressure, and the highest is reported.
                int hottest = 0;
                for (Towns.Town t : Towns.of(level, faction)) {
                    if (t.plan().noteHousing(true)) FactionManager.get(level).markDirty();
                    hottest = Math.max(hottest, t.plan().getHousePressure());
                }
                if (joined == 0) {
                    IWOMod.LOGGER.info("[Absence] {} had the food to take somebody on and NO SPARE BED to put them in — "
                            + "every common house in all {} of its town(s) is full, so its housing quota rises to +{} "
                            + "and its builder is asked for another",
                            faction.getName(), Towns.count(level, faction), hottest);
                }
                break;
            }
            // Rations are taken only once someone has actually joined, so a pass that finds nobody
            // costs nothing.
            takeRations(level, faction, KEEP_PER_NEWCOMER);
            FactionManager.get(level).addToFaction(faction.getId(), m.m_20148_());
            // A spare bed was used: every town is told.
            if (!takenIn) {
                for (Towns.Town t : Towns.of(level, faction)) {
                    if (t.plan().noteHousing(false)) FactionManager.get(level).markDirty();
                }
            }
            joined++;
            if (takenIn) fromRoads++;
        }
        if (joined > 0) {
            // One save mark covers the whole run of joins.
            FactionManager.get(level).markDirty();
            IWOMod.LOGGER.info("[Absence] {} took {} new member(s) on while nobody was watching — "
                    + "{} of them walked in from the country round about, and it is {} strong now",
                    faction.getName(), joined, fromRoads, faction.size());
        }
        return joined;
    }

    /**
     * A living, free, unmounted mimic within {@link #CALL_RANGE} of the given
     * point that belongs to no faction, or null.
     */
    private static PlayerMimic nearbyLoner(ServerLevel level, BlockPos from) {
        FactionManager mgr = FactionManager.get(level);
        // The search area is a box grown by CALL_RANGE on every side of the block, not a sphere.
        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                new net.minecraft.world.phys.AABB(from).m_82400_(CALL_RANGE),
                x -> x.m_6084_() && !x.isCaptive() && !x.isHired() && !x.m_20159_());
        for (PlayerMimic m : near) {
            // The first mimic in the returned list with no faction is taken.
            if (mgr.getFactionOf(m.m_20148_()) != null) continue;
            return m;
        }
        return null;
    }

    /**
     * Spawn one new mimic housed at the common house with the most spare beds
     * across the faction's towns. With no spare bed anywhere, each town is asked
     * for another common house and null is returned.
     */
    private static PlayerMimic newcomer(ServerLevel level, Faction faction) {
        BlockPos bed = null;
        // Starting at zero means only a town with at least one free bed can win. Strict > keeps
        // the earlier town on a tie.
        int roomiest = 0;
        for (Towns.Town t : Towns.of(level, faction)) {
            int[] spare = {0};
            BlockPos b = spareRoom(level, faction, t.plan(), spare);
            // The spare count is the town's total across all its common houses, but the bed is the
            // town's first house with room. The house chosen is therefore not necessarily the
            // roomiest one.
            if (b != null && spare[0] > roomiest) { roomiest = spare[0]; bed = b; }
        }
        if (bed == null) {
            boolean any = false;
            for (Towns.Town t : Towns.of(level, faction)) {
                // Every town is asked, not just one. A save is marked only if at least one request
                // was taken.
                if (t.plan().request(BuildingType.COMMON_HOUSE)) any = true;
            }
            if (any) FactionManager.get(level).markDirty();
            return null;
        }
        PlayerMimic m = new PlayerMimic((EntityType) IWOMod.NEUTRAL_MIMIC.get(), level);
        // Place them at a standing spot in the house, or just above its origin.
        BlockPos stand = com.lannoto.insanitywithothers.common.entity.village.StandingRoom
                .forBuilding(level, bed,
                        com.lannoto.insanitywithothers.common.entity.village.BuildingType.COMMON_HOUSE,
                        level.m_213780_());
        if (stand == null) stand = bed.m_7494_();
        // The +0.5 puts the mimic in the middle of the block, facing a random direction.
        m.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(),
                stand.m_123343_() + 0.5, level.m_213780_().m_188501_() * 360f, 0f);
        // The house is recorded as the plot origin, which is what spareRoom matches occupants
        // against.
        m.setHousePos(bed);
        m.setPersonality(level.m_213780_().m_188503_(3));
        m.m_6518_(level, level.m_6436_(bed),
                MobSpawnType.EVENT, null, null);
        level.m_7967_(m);
        return m;
    }

    /** The first built common house in the plan with a free bed, or null. */
    private static BlockPos spareRoom(ServerLevel level, Faction faction,
                                       com.lannoto.insanitywithothers.common.entity.village.VillagePlan plan) {
        // With no out-array, the search returns at the first house with a free bed.
        return spareRoom(level, faction, plan, null);
    }

    /**
     * Spare-room search that optionally adds to {@code spareOut[0]} the number of
     * free beds across every built common house in the plan. A house's free beds
     * are its bed heads minus the faction members whose house it is.
     */
    private static BlockPos spareRoom(ServerLevel level, Faction faction,
                                       com.lannoto.insanitywithothers.common.entity.village.VillagePlan plan,
                                       int[] spareOut) {
        if (plan == null) return null;
        BlockPos first = null;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (!p.built() || p.type() != BuildingType.COMMON_HOUSE) continue;
            int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            // Count bed heads in the house's bounding box (loaded blocks only).
            int beds = 0;
            // The corners are inclusive. The box runs from one block below and behind the origin
            // to 6 above and the span across.
            for (BlockPos bp : BlockPos.m_121940_(
                    p.origin().m_7918_(-1, -1, -1),
                    p.origin().m_7918_(span[0], 6, span[1]))) {
                // Unloaded blocks are skipped, so a house partly out of the loaded world counts
                // fewer beds. One fully out of it counts none and is passed over.
                if (!level.m_46749_(bp)) continue;
                net.minecraft.world.level.block.state.BlockState st = level.m_8055_(bp);
                // Only the head half is counted, so a two-block bed counts once. A bed-tagged
                // block without a part property counts on its own.
                if (st.m_204336_(net.minecraft.tags.BlockTags.f_13038_)
                        && (!st.m_61138_(net.minecraft.world.level.block.BedBlock.f_49440_)
                            || st.m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                                == net.minecraft.world.level.block.state.properties.BedPart.HEAD)) {
                    beds++;
                }
            }
            if (beds == 0) continue;
            // Count members whose house is this one.
            int occ = 0;
            for (PlayerMimic m : FactionRoster.members(level, faction)) {
                BlockPos h = m.getHousePos();
                if (h != null && p.origin().equals(h)) occ++;
            }
            // An overfull house clamps to zero rather than cancelling free beds in another house.
            int free = Math.max(0, beds - occ);
            if (free <= 0) continue;
            if (first == null) first = p.origin();
            // With an out-array, the scan goes on to sum every house's free beds but still returns
            // the first house.
            if (spareOut == null) return first;
            spareOut[0] += free;
        }
        return first;
    }

    /** Take up to {@code want} ration items out of the faction's warehouse chests. */
    private static void takeRations(ServerLevel level, Faction faction, int want) {
        // It stops once want is reached. If the chests hold less, it takes what there is and
        // reports nothing.
        int got = 0;
        for (Towns.Town t : Towns.of(level, faction)) {
            if (got >= want) break;
            for (BlockPos chest : FactionStores.buildingChests(level, t.plan(),
                    BuildingType.STORAGE_WAREHOUSE)) {
                if (got >= want) break;
                got += FactionStores.remove(level, chest,
                        item -> Medicine.isRation(new ItemStack(item)), want - got);
            }
        }
    }

    /** How many members the absent days bring in ({@link #DAYS_PER_NEWCOMER} days
     *  apiece). */
    public static int newcomersFor(int absentDays) {
        return absentDays / DAYS_PER_NEWCOMER;
    }

    /**
     * Why the faction would not take on a newcomer right now, as a sentence;
     * starts with "nothing" when it would.
     */
    public static String recruitBlocker(ServerLevel level, Faction faction) {
        if (!faction.hasHome()) return "it has no home to recruit to";
        int stores = AbsentStores.foodInStores(level, faction);
        if (stores < KEEP_PER_NEWCOMER) {
            return "only " + stores + " ration(s) in the warehouse — a newcomer costs "
                    + KEEP_PER_NEWCOMER;
        }
        long[] h = faction.getHome();
        BlockPos here = new BlockPos((int) h[0], (int) h[1], (int) h[2]);
        // The faction's towns are searched for a loner, and then the home, as recruit() does.
        boolean loner = false;
        for (Towns.Town t : Towns.of(level, faction)) {
            if (nearbyLoner(level, t.centre()) != null) { loner = true; break; }
        }
        if (loner || nearbyLoner(level, here) != null) {
            return "nothing — a loner living nearby would walk in, and brings its own house";
        }
        Towns.Town bedTown = null;
        BlockPos bed = null;
        int roomiest = 0;
        for (Towns.Town t : Towns.of(level, faction)) {
            int[] spare = {0};
            BlockPos b = spareRoom(level, faction, t.plan(), spare);
            // This is the same selection newcomer() makes, so the bed reported is where a spawn
            // would be housed.
            if (b != null && spare[0] > roomiest) { roomiest = spare[0]; bed = b; bedTown = t; }
        }
        if (bed != null) {
            return "nothing — a newcomer arrives from further out than the loaded world reaches, "
                    + "and sleeps at " + bed.m_123344_()
                    + (bedTown.capital() ? "" : " in " + bedTown.name() + ", the town it took")
                    + " ("
                    + roomiest + " spare bed(s) there)";
        }
        return "no spare BED — every common house in all " + Towns.count(level, faction)
                + " of its town(s) is full, so its builder is asked for another "
                + "(housing is what lets a village grow)";
    }

    /** The rations one newcomer costs. */
    public static int keepPerNewcomer() { return KEEP_PER_NEWCOMER; }
}

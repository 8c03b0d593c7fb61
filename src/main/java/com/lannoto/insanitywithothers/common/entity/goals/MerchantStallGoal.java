package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * <b>A shopkeeper opens for business during its selling hours.</b>
 *
 * <p>
 * The NPC walks to its stall, stands there, turns its head now and then and puts spare goods
 * into the stall's stock chest. If it cannot get any closer to the stall for a while, the shop
 * stays shut for a growing back-off.
 *
 * <h3>Where the stall is</h3>
 *
 * <ul>
 * <li>A stall without a type and no usable house means there is no shop.</li>
 * <li>A resolved shop counter always wins.</li>
 * <li>Otherwise {@link StallStyle#HOME_STALL} sells from the house, and
 * {@link StallStyle#STREET_STALL} from the faction's built market, falling back to the house.</li>
 * </ul>
 */
public class MerchantStallGoal extends Goal {

    /** Where this NPC sells from when no shop counter is found; fixed per NPC by {@link #style()}. */
    private enum StallStyle {
        /** Inside the NPC's own house. */
        HOME_STALL,
        /** At the faction's built market, falling back to the house when there is none. */
        STREET_STALL
    }

    private final PlayerMimic npc;
    private static final int RESTOCK_RADIUS = 3;
    private static final double AT_STALL = 2.0;
    private static final double ARRIVE = 1.5;

    /** Where the NPC sells from while the goal runs. */
    private BlockPos stallPos = null;
    private int idleTimer = 0;
    private int walking = 0;
    private boolean minding = false;
    private double bestDist = Double.MAX_VALUE;
    private long closerAt = 0L;
    private static final long NO_PROGRESS = 600L;
    private BlockPos unreachable = null;
    private long unreachableUntil = 0L;
    private int failures = 0;

    public MerchantStallGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive() || npc.isInnkeeper())
            return false;
        // A hired NPC sells only under the FREE_WILL order.
        if (npc.isHired() && npc.getHireOrder() != HireOrder.FREE_WILL)
            return false;
        // No goods, no stall.
        if (!ShopOffer.roleHasShop(npc.getRole()))
            return false;
        // Busy building or upgrading its house.
        if (npc.isBuildingHouse() || npc.isUpgradingHouse())
            return false;

        if (npc.m_9236_() instanceof ServerLevel level) {
            if (!onDuty(level))
                return false;
            stallPos = resolveStallPos(level);
            // The back-off applies only to the exact stall that failed; if the stall now resolves
            // elsewhere, the shop can open there at once.
            if (stallPos != null && stallPos.equals(unreachable) && level.m_46467_() < unreachableUntil)
                stallPos = null;
            return stallPos != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (npc.m_9236_() instanceof ServerLevel level)
            return onDuty(level) && stallPos != null;
        return false;
    }

    private boolean onDuty(ServerLevel level) {
        // Debug mode opens the shop at any hour.
        if (npc.isDebugShopkeeper())
            return true;
        return attendsToday(level) && WorkHours.isHourFor(npc, WorkHours.Duty.SELL);
    }

    @Override
    public void m_8056_() {
        idleTimer = 0;
        walking = 0;
        minding = false;
        bestDist = Double.MAX_VALUE;
        // The no-progress clock starts when the goal starts, not when the NPC first gets closer.
        closerAt = npc.m_9236_().m_46467_();
        // Announce that the shop opened, and where.
        if (npc.isDebugShopkeeper() || WorkHours.hasAShift(npc)) {
            BlockPos counter = ShopStall.counter((ServerLevel) npc.m_9236_(), npc);

            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Stall] {} ({}) opens up at {} — {}",
                    npc.getBaseName(), npc.getRole(),
                    stallPos == null ? "nowhere" : stallPos.m_123344_(),
                    counter != null ? "its shop counter" : "⚠ NO SHOP COUNTER RESOLVED, falling back to " + style());
        }
    }

    @Override
    public void m_8041_() {
        stallPos = null;
        // "Minding the stall" only lasts while the goal runs.
        minding = false;
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (stallPos == null)
            return;

        if (!(npc.m_9236_() instanceof ServerLevel level))
            return;

        double distSq = npc.m_20183_().m_123331_(stallPos);
        // At the stall means within 2 blocks and inside the same building as the stall.
        if (distSq > AT_STALL * AT_STALL || !sameRoomAs(level, stallPos)) {
            // A new path is asked for only when the navigator has none in progress, so it is not
            // rebuilt every tick.
            if (!npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(stallPos.m_123341_() + 0.5, stallPos.m_123342_(),
                        stallPos.m_123343_() + 0.5, 0.9);
            // Warn once after ~30s of walking so an unreachable counter shows up in the log.
            if (++walking == 600) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                        "[Stall] {} has been trying to reach its counter {} for 30s — standing at {}, {} blocks away, {}",
                        npc.getBaseName(), stallPos.m_123344_(), npc.m_20183_().m_123344_(),
                        String.format("%.1f", Math.sqrt(distSq)),
                        sameRoomAs(level, stallPos) ? "and it IS in the right building"
                                : "and it is NOT inside the building");
            }
            // Give up only when the NPC stops getting closer, not after a fixed time.
            long now = level.m_46467_();
            double dist = Math.sqrt(distSq);
            // The NPC must gain a full block on its best distance to reset the clock, so small
            // back-and-forth moves do not count as progress.
            if (dist < bestDist - 1.0) {
                bestDist = dist;
                closerAt = now;
            } else if (now - closerAt > NO_PROGRESS) {
                // The failure count only grows while the same stall keeps failing; a different
                // stall starts again at 1.
                failures = stallPos.equals(unreachable) ? failures + 1 : 1;
                unreachable = stallPos.m_7949_();
                // Each repeated failure at the same stall doubles the back-off, capped at 20 minutes.
                long rest = Math.min(24000L, 6000L << Math.min(failures - 1, 2));
                unreachableUntil = now + rest;
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Stall] {} cannot get to its counter {} — stuck at {}, {} away, no nearer in {}s; "
                                + "the shop stays shut for {}s (time {} it failed)",
                        npc.getBaseName(), stallPos.m_123344_(), npc.m_20183_().m_123344_(),
                        String.format("%.1f", dist), NO_PROGRESS / 20, rest / 20, failures);
                // Clearing the stall makes the goal stop on its next check, and the back-off then
                // keeps the same spot from being picked again.
                stallPos = null;
            }
            return;
        }

        // Reaching the stall clears the failure record, so a later failure starts the back-off
        // from 5 minutes again.
        if (!minding) {
            minding = true;
            failures = 0;
            unreachable = null;
            if (npc.isDebugShopkeeper()) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info("[Stall] {} is AT its counter {} "
                        + "— open for business", npc.getBaseName(), stallPos.m_123344_());
            }
        }
        // Navigation is stopped every tick at the stall so it does not drift off.
        npc.m_21573_().m_26573_();
        // This runs before idleTimer is raised, so the shelf is stocked on the first tick at the
        // stall (timer 0) and then every 40 ticks.
        stockTheShelf(level);
        // Every two seconds the head takes a new direction, so standing still looks like waiting.
        if (++idleTimer % 40 == 0) {
            npc.m_21563_().m_24946_(
                    npc.m_20185_() + (npc.m_217043_().m_188500_() - 0.5) * 4.0,
                    npc.m_20188_(),
                    npc.m_20189_() + (npc.m_217043_().m_188500_() - 0.5) * 4.0);
        }
    }

    /** The style this keeper works — fixed per NPC (by identity), so a stall does not move. */
    private StallStyle style() {
        // floorMod keeps a negative hash at 0 or 1; plain % could give -1 and always pick
        // STREET_STALL.
        return Math.floorMod(npc.m_20148_().hashCode(), 2) == 0
                ? StallStyle.HOME_STALL
                : StallStyle.STREET_STALL;
    }

    /**
     * Does this NPC work today, or sit the day out?
     *
     * <p>
     * An NPC with a shift always does. Everyone else rolls once per in-game day with a seed made
     * from its identity and the day, so the answer stays the same across ticks.
     */
    private boolean attendsToday(ServerLevel level) {
        if (WorkHours.hasAShift(npc))
            return true;
        long day = level.m_46468_() / 24000L;
        // The seed depends only on identity and day number (24000 ticks per day), so every tick of
        // one day gives the same roll; about 60% of days are worked. The day is mixed in before the
        // multiply: seeds one apart give nearly the same first nextFloat, so the same NPC every day.
        long seed = (npc.m_20148_().hashCode() + day) * 1103515245L;
        return new Random(seed).nextFloat() < 0.6f;
    }

    /** Every two seconds, moves spare goods (keeping 4 of each food) into the stall's stock chest. */
    private void stockTheShelf(ServerLevel level) {
        if (idleTimer % 40 != 0)
            return;
        BlockPos chest = ShopStall.stockChest(npc);
        if (chest == null || npc.getInventory() == null)
            return;
        for (ShopOffer offer : ShopOffer.offersFor(npc.getRole())) {
            int have = npc.getInventory().count(offer.item);
            // Food keeps 4 in the inventory; other goods are all spare.
            int keep = offer.item.getFoodProperties(new ItemStack(offer.item), npc) != null ? 4 : 0;
            int spare = have - keep;
            if (spare <= 0)
                continue;
            // insert returns what did not fit: only what the chest actually took is removed, so
            // items that do not fit stay with the NPC.
            int moved = spare - FactionStores.insert(level, chest, offer.item, spare);
            if (moved > 0) {
                npc.getInventory().consume(offer.item, moved);
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info("[Stall] {} put {} x{} on the shelf at {}",
                        npc.getBaseName(), offer.item, moved, chest.m_123344_());
            }
        }
    }

    /** True when the NPC and {@code where} are in the same known building, or both outside any. */
    private boolean sameRoomAs(ServerLevel level, BlockPos where) {
        BuildingAtlas atlas = BuildingAtlas.get(level);
        KnownBuilding here = atlas.containing(level, npc.m_20183_());
        KnownBuilding there = atlas.containing(level, where);
        // Outside any building counts as the same room only when the NPC is outside too.
        if (there == null)
            return here == null;
        // Buildings are matched by their bounds, not by object identity.
        return here != null && here.min().equals(there.min()) && here.max().equals(there.max());
    }

    private BlockPos resolveStallPos(ServerLevel level) {
        ShopStall.Stall own = ShopStall.stallOf(npc);

        // A stall without a type and no usable house: no shop.
        if (own != null && own.type() == null && homeStall() == null)
            return null;

        // A shopkeeper with a counter works the counter.
        BlockPos counter = ShopStall.counter(level, npc);
        if (counter != null)
            return counter;

        if (style() == StallStyle.HOME_STALL)
            return homeStall();
        BlockPos market = findFactionMarket(level);
        if (market != null)
            return market;
        // No market built: sell from home rather than stand in a field.
        return homeStall();
    }

    /** Spot to work from at home, or {@code null} when the NPC has no house of their own. */
    private BlockPos homeStall() {
        if (npc.getHousePos() == null)
            return null;
        // A dirt hut is shelter, not a shop.
        if (HouseTier.fromLevel(npc.getHouseTier()) == HouseTier.DIRT)
            return null;
        // The standing spot is cached per house.
        if (npc.m_9236_() instanceof ServerLevel level)
            return standInHouse(level, npc.getHousePos());
        return npc.getHousePos();
    }

    /** Cached standing spot in the house, and which house and until when it is valid. */
    private BlockPos standFor = null;
    private BlockPos stand = null;
    private long standUntil = 0;

    private BlockPos standInHouse(ServerLevel level, BlockPos home) {
        long now = level.m_46467_();
        // The cached spot is reused for 600 ticks while the house stays the same; a new house
        // recomputes at once.
        if (home.equals(standFor) && now < standUntil)
            return stand;
        standFor = home.m_7949_();
        standUntil = now + 600; // half a minute
        stand = findStandInHouse(level, home);
        return stand;
    }

    private BlockPos findStandInHouse(ServerLevel level, BlockPos home) {
        BlockPos bed = npc.getBedPos();
        // The bed is used only when within 12 blocks of the house position (144 is 12 squared).
        if (bed != null && bed.m_123331_(home) <= 144) {
            BlockPos s = FactionStores.standNextTo(level, bed);
            // If the spot returned is the bed itself, the bed is passed over and the area scan
            // runs.
            if (!s.equals(bed))
                return s;
        }
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 7 by 7 area from 2 above to 6 below the house position; ties keep the first
        // found, so higher spots win.
        for (int dy = 2; dy >= -6; dy--) {
            for (int dx = -3; dx <= 3; dx++)
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos p = home.m_7918_(dx, dy, dz);
                    if (!BuilderHelpers.canStandAt(level, p))
                        continue;
                    double d = p.m_123331_(home);
                    if (d < bestD) {
                        bestD = d;
                        best = p.m_7949_();
                    }
                }
        }
        // With no standable spot the house position itself is used.
        return best != null ? best : home;
    }

    /**
     * A built {@code MARKET} in the faction's village plan.
     *
     * <p>
     * The stall stands in the middle of the footprint, one row in from its origin edge.
     */
    private BlockPos findFactionMarket(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction faction = mgr.getFactionOf(npc.m_20148_());
        if (faction == null)
            return null;

        VillagePlan plan = mgr.getVillagePlan(faction.getId());
        if (plan == null)
            return null;

        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (plot.type() == BuildingType.MARKET && plot.built()) {
                // Middle of the width, one row in: for a width of 9 that is origin +4 on x and +1
                // on z. The first built market in plot order is used.
                return plot.origin().m_7918_(BuildingType.MARKET.width / 2, 0, 1);
            }
        }
        return null;
    }
}

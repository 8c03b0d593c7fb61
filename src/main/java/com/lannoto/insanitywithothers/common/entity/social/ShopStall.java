package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A shopkeeper's stall: the stock chest it sells from, the building that chest stands in, and
 * the cell the keeper stands on to serve.
 */
public final class ShopStall {

    /** How far around a faction-less keeper's house to look for its chest. */
    private static final int HOME_CHEST_RADIUS = 6;

    /** How long a resolved stall is remembered, in ticks. */
    private static final int TTL_TICKS = 100;

    private ShopStall() {}

    /** Where a keeper works. {@code chest} is the stock; {@code origin} the building it serves from. */
    public record Stall(BuildingType type, BlockPos chest, BlockPos origin) {}

    /**
     * A null stall is remembered like any other, so a keeper with no post is not resolved again on
     * every call until the memo runs out.
     */
    private record Memo(Stall stall, long expires) {}

    /**
     * Keyed by the keeper's UUID and shared by every level, so one keeper has at most one entry.
     */
    private static final Map<UUID, Memo> MEMO = new HashMap<>();

    /** Drop a remembered stall. */
    public static void forget(PlayerMimic keeper) {
        if (keeper != null) MEMO.remove(keeper.m_20148_());
    }

    /** The stock this keeper tends, or {@code null} if they have no post and no home chest. */
    public static Stall stallOf(PlayerMimic keeper) {
        if (keeper == null || !(keeper.m_9236_() instanceof ServerLevel level)) return null;
        long now = level.m_46467_();
        Memo m = MEMO.get(keeper.m_20148_());
        // The check is strict: a memo made at tick 1000 is reused through tick 1099 and resolved
        // again at 1100.
        if (m != null && m.expires() > now) return m.stall();
        Stall found = resolve(level, keeper);
        // Only expired entries are pruned, and only once the map passes 512, so it can stay above
        // 512 while every entry is still live.
        if (MEMO.size() > 512) MEMO.entrySet().removeIf(e -> e.getValue().expires() <= now);
        MEMO.put(keeper.m_20148_(), new Memo(found, now + TTL_TICKS));
        return found;
    }

    /**
     * A faction member only ever gets a plot in its faction's plan; it never falls back to a house
     * chest, even when the plan has no matching built plot.
     */
    private static Stall resolve(ServerLevel level, PlayerMimic keeper) {
        MimicRole role = keeper.getRole();
        if (role == null) return null;
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(keeper.m_20148_());

        if (f != null) {
            VillagePlan plan = mgr.getVillagePlan(f.getId());
            if (plan == null) return null;
            // Building type is the outer loop, so any built plot of a preferred type wins over
            // every plot of a later type, whatever the plot order.
            for (BuildingType type : shopBuildings(role)) {
                for (VillagePlan.Plot plot : plan.getPlots()) {
                    if (plot.type() != type || !plot.built()) continue;
                    BlockPos chest = shelfIn(level, plot.origin(), type);
                    if (chest != null) return new Stall(type, chest, plot.origin());
                }
            }
            return null;
        }

        BlockPos home = keeper.getHousePos();
        if (home == null) return null;
        BlockPos chest = FactionStores.chestNear(level, home, HOME_CHEST_RADIUS);
        // A null type marks a home stall; describe reads it that way.
        return chest == null ? null : new Stall(null, chest, home);
    }

    /** The buildings a trade keeps shop in, in order of preference. */
    public static BuildingType[] shopBuildings(MimicRole role) {
        // The switch throws on a null role, which resolve rules out first. Roles left to default
        // get an empty list, so a faction member with one of them has no stall.
        return switch (role) {
            case MERCHANT -> new BuildingType[]{BuildingType.MARKET};
            case COOK -> new BuildingType[]{BuildingType.BAKERY, BuildingType.RESTAURANT, BuildingType.TAVERN};
            case WAITER -> new BuildingType[]{BuildingType.RESTAURANT, BuildingType.TAVERN, BuildingType.BAKERY};
            case HEALER -> new BuildingType[]{BuildingType.ALCHEMIST};
            case SCHOLAR -> new BuildingType[]{BuildingType.LIBRARY, BuildingType.MARKET};
            case BARD -> new BuildingType[]{BuildingType.TAVERN, BuildingType.MARKET};
            case STABLE_MASTER -> new BuildingType[]{BuildingType.STABLES};
            case FARMER -> new BuildingType[]{BuildingType.BARN, BuildingType.MARKET};
            case BUILDER -> new BuildingType[]{BuildingType.MARKET};
            case HUNTER -> new BuildingType[]{BuildingType.HUNTERS_LODGE, BuildingType.MARKET};
            case LUMBERJACK -> new BuildingType[]{BuildingType.SAWMILL, BuildingType.MARKET};
            case FISHER -> new BuildingType[]{BuildingType.FISHING_PORT, BuildingType.MARKET};
            case FLORIST -> new BuildingType[]{BuildingType.FLORIST, BuildingType.MARKET};
            default -> new BuildingType[]{};
        };
    }

    /**
     * The stock chest inside a built plot.
     *
     * <p>Every chest in the building's span is scored and the lowest score wins: a chest on the
     * work line adds 4, a {@code f_50618_} block adds 1, and a chest with no cell to stand beside
     * adds 2. With no chest in the span, the ordinary search applies.
     */
    public static BlockPos shelfIn(ServerLevel level, BlockPos origin, BuildingType type) {
        if (origin == null || type == null) return null;
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        // The span is searched x, then z, then y, with y inclusive of span[2]. Ties keep the first
        // chest found, because the score must be strictly lower to replace it.
        for (int dx = 0; dx < span[0]; dx++)
            for (int dz = 0; dz < span[1]; dz++)
                for (int dy = 0; dy <= span[2]; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    if (!FactionStores.isChest(level.m_8055_(p))) continue;
                    // Example scores: a chest on the work line with no cell beside it scores 6,
                    // and a plain chest off the line scores 0. A score of 0 can still be beaten by
                    // nothing, so it is kept.
                    int score = (onTheWorkLine(level, p) ? 4 : 0)
                            + (level.m_8055_(p).m_60713_(Blocks.f_50618_) ? 1 : 0)
                            + (FactionStores.standNextTo(level, p).equals(p) ? 2 : 0);
                    if (score < bestScore) { bestScore = score; best = p.m_7949_(); }
                }
        return best != null ? best : FactionStores.chestIn(level, origin, type);
    }

    /** Whether one of the work blocks stands one or two blocks out from {@code p} horizontally. */
    private static boolean onTheWorkLine(ServerLevel level, BlockPos p) {
        // Only four horizontal directions at one and two blocks out are checked, all at the
        // chest's own height. One match is enough.
        for (Direction d : Direction.Plane.HORIZONTAL)
            for (int step = 1; step <= 2; step++) {
                BlockState st = level.m_8055_(p.m_5484_(d, step));
                if (st.m_60713_(Blocks.f_50094_) || st.m_60713_(Blocks.f_50619_) || st.m_60713_(Blocks.f_50620_)
                        || st.m_60713_(Blocks.f_50091_) || st.m_60713_(Blocks.f_50256_) || st.m_60713_(Blocks.f_152476_)
                        || st.m_60713_(Blocks.f_50255_) || st.m_60713_(Blocks.f_50322_) || st.m_60713_(Blocks.f_50625_))
                    return true;
            }
        return false;
    }

    /** The stock chest, or {@code null}. */
    public static BlockPos stockChest(PlayerMimic keeper) {
        Stall s = stallOf(keeper);
        return s == null ? null : s.chest();
    }

    /**
     * Where this keeper stands to mind the counter: the standable cell inside the shop nearest
     * the stock, or else the cell beside the stock chest.
     */
    public static BlockPos counter(ServerLevel level, PlayerMimic keeper) {
        Stall s = stallOf(keeper);
        if (s == null) return null;
        KnownBuilding b = shopBuilding(level, s);
        if (b != null) {
            // A floor cell reached from a doorway is preferred. The cell beside the chest is the
            // fallback for a home stall or a building with no reachable floor.
            BlockPos front = nearestServingCell(level, b, s.chest());
            if (front != null) return front;
        }
        BlockPos beside = FactionStores.standNextTo(level, s.chest());
        if (keeper.isDebugShopkeeper()) {
            IWOMod.LOGGER.info("[Stall] {} has no reachable shop floor ({}), so it minds the stock at {}",
                    keeper.getBaseName(), b == null ? "no atlas record" : "no standable cell", beside.m_123344_());
        }
        return beside;
    }

    /** The atlas record of the stall's building, or {@code null} if it has no origin or none is known. */
    private static KnownBuilding shopBuilding(ServerLevel level, Stall s) {
        if (s.origin() == null) return null;
        return BuildingAtlas.get(level).forPlot(level, s.origin(), s.type());
    }

    /**
     * The standable cell inside the building nearest the chest, found by walking the floor in
     * from the building's doorways, or {@code null} if none is reached.
     */
    private static BlockPos nearestServingCell(ServerLevel level, KnownBuilding b, BlockPos chest) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (KnownBuilding.Doorway d : b.doors()) {
            BlockPos p = d.inside();
            int down = 0;   // the floor may lie up to three blocks below the doorway's inside cell
            // After three drops the cell is queued even if it is still not standable. The checks
            // in the loop decide whether it is used.
            while (down < 3 && !BuilderHelpers.canStandAt(level, p)) { p = p.m_7495_(); down++; }
            if (seen.add(p)) queue.add(p);
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        int budget = 600;   // cells visited at most
        // Each cell enters the queue once, because seen is marked on enqueue. The budget counts
        // every cell taken off the queue, rejected ones included.
        while (!queue.isEmpty() && budget-- > 0) {
            BlockPos p = queue.poll();
            // Cells outside the building or without clearance are not expanded, so walls and doors
            // bound the walk. Only horizontal neighbours are added, so the walk stays on one
            // height.
            if (!b.contains(p) || !roomy(level, p)) continue;
            if (BuilderHelpers.canStandAt(level, p)) {
                // This is a squared distance, which keeps the same order as the true distance.
                double d = p.m_123331_(chest);
                if (d < bestDist) { bestDist = d; best = p; }
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.m_121945_(dir);
                if (seen.add(n)) queue.add(n);
            }
        }
        return best;
    }

    /** No door here, and no collision at this cell or the one above it. */
    private static boolean roomy(ServerLevel level, BlockPos p) {
        // A door cell is refused even when open, so the walk cannot leave through another doorway.
        // The body needs both this cell and the one above it clear.
        if (level.m_8055_(p).m_60734_() instanceof DoorBlock) return false;
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_();
    }

    /** Items on the shelf only — the chests around the stock chest, not the keeper's pockets. */
    private static int shelfCount(ServerLevel level, BlockPos chest, Item item) {
        int n = 0;
        for (BlockPos c : FactionStores.chestsAround(level, chest))
            n += FactionStores.countIn(level, c, i -> i == item);
        return n;
    }

    /** Draw from the shelf, chest by chest, until {@code want} are taken. */
    private static int shelfTake(ServerLevel level, BlockPos chest, Item item, int want) {
        int n = 0;
        for (BlockPos c : FactionStores.chestsAround(level, chest)) {
            // Each chest is asked only for what is still missing, and the loop stops once want is
            // met.
            n += FactionStores.remove(level, c, i -> i == item, want - n);
            if (n >= want) break;
        }
        return n;
    }

    /** What this keeper has to sell — pockets and shelf together. */
    public static int available(PlayerMimic keeper, Item item) {
        // This may resolve the stall, and the same memo serves the take or restock that usually
        // follows.
        int n = keeper.getInventory() == null ? 0 : keeper.getInventory().count(item);
        if (keeper.m_9236_() instanceof ServerLevel level) {
            BlockPos chest = stockChest(keeper);
            if (chest != null) n += shelfCount(level, chest, item);
        }
        return n;
    }

    /** Take up to {@code want} of the goods, from the shelf first, then the pockets. Returns how many were taken. */
    public static int take(PlayerMimic keeper, Item item, int want) {
        if (want <= 0) return 0;
        int n = 0;
        if (keeper.m_9236_() instanceof ServerLevel level) {
            BlockPos chest = stockChest(keeper);
            // The shelf is emptied before the pockets are touched.
            if (chest != null) n = shelfTake(level, chest, item, want);
        }
        if (n < want && keeper.getInventory() != null)
            n += keeper.getInventory().consume(item, want - n);
        return n;
    }

    /** Put goods on the shelf, then in the pockets. Returns how many were stored. */
    public static int restock(PlayerMimic keeper, Item item, int n) {
        if (n <= 0) return 0;
        int left = n;
        if (keeper.m_9236_() instanceof ServerLevel level) {
            BlockPos chest = stockChest(keeper);
            // Goods are put only into the stock chest itself, while counting and taking cover
            // every chest around it. insert returns what did not fit.
            if (chest != null) left = FactionStores.insert(level, chest, item, left);
        }
        if (left > 0 && keeper.getInventory() != null)
            left = keeper.getInventory().add(item, left);
        // Example: with n = 64, if the chest takes 40 and the pockets take 10, then left = 14 and
        // the result is 50.
        return n - left;
    }

    /** One line naming where the keeper's stock is, or {@code its own pack}. */
    public static String describe(PlayerMimic keeper) {
        Stall s = stallOf(keeper);
        if (s == null) return "its own pack";
        // Example: HUNTERS_LODGE becomes "hunters lodge".
        String where = s.type() == null ? "a chest at home" : s.type().name().toLowerCase().replace('_', ' ');
        return where + " " + s.chest().m_123344_();
    }
}

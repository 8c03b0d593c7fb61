package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Sends an NPC with surplus building material to a builder of its faction whose build is stalled
 * for want of material, and hands the surplus over.
 *
 * <p>An NPC only gives material its own house no longer needs. One with too little to spare goes
 * to fell wood for the builder instead. Builders that prove unreachable are skipped for a while.
 */
public class HelpBuilderGoal extends Goal {

    /** How far away a stalled builder may be. */
    private static final double SEARCH = 128.0;
    /** Of each material the NPC is done with, this much is kept back. */
    private static final int RESERVE = 16;
    /** Most that is handed over in one visit. */
    private static final int LOAD = 64;
    /** Least spare material worth the walk. */
    private static final int WORTH_A_WALK = 8;
    /** How much wood a chop for a stalled builder aims to gather. */
    public static final int CHOP_TARGET_UNITS = 128;
    /** ~10 minutes of game time that a chop for a builder lasts. */
    private static final long CHOP_FOR = 12000;
    /** ~20s between checks. */
    private static final int RETHINK = 400;
    /** ~30s of walking without getting closer means the builder cannot be reached. */
    private static final long NO_PROGRESS = 600;
    /** How long a builder is left alone after it proved it cannot be reached. */
    private static final long UNREACHABLE_FOR = 2400;
    /**
     * Within this many blocks of the builder the hand-over happens instead of walking.
     */
    private static final double HAND = 3.0;

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private PlayerMimic builder;
    /** Ticks until the next check. */
    private int cooldown = 0;
    private double bestDist;
    private long closerAt;
    private boolean done;
    /** Builders whose site cannot be reached, with the game time each is left alone until. */
    private final Map<UUID, Long> unreachable = new HashMap<>();

    public HelpBuilderGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The counter runs down one per call, so a full check happens only once every RETHINK
        // calls.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Reset before the state checks, so an NPC refused for any reason below still waits a full
        // RETHINK before trying again.
        cooldown = RETHINK;
        if (npc.isCaptive() || npc.m_5803_() || npc.m_5448_() != null || npc.isEscapingNow()) return false;

        // Hired NPCs only help when left to their own will.
        if (npc.isHired() && npc.getHireOrder() != HireOrder.FREE_WILL) return false;
        // Busy working on their own building.
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        // Away on an errand.
        if (npc.isOnExpedition() || npc.isRaidingNow() || npc.isAwayForTimber()) return false;

        boolean daytime = level.m_46461_();
        if (!daytime) return false;

        if (atWork()) return false;

        // Builders are not sent to help other builders.
        if (FactionRoster.covers(npc, FactionJob.BUILDER)) return false;

        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) {
            // Not in a faction.
            npc.stopChoppingForBuilder();
            return false;
        }

        long now = level.m_46467_();
        // Entries whose time has come are dropped here, so a builder becomes eligible again on the
        // first check at or after that time.
        unreachable.values().removeIf(until -> until <= now);

        PlayerMimic best = null;
        // Squared distances are compared to avoid square roots: 128 blocks becomes 16384.
        double bestSq = SEARCH * SEARCH;
        for (PlayerMimic m : FactionRoster.members(level, f)) {
            // Only members other than the NPC, not on the unreachable list and currently stalled
            // are candidates; the nearest within SEARCH wins.
            if (m == npc || !m.isBuildStarved() || unreachable.containsKey(m.m_20148_())) continue;
            if (!FactionRoster.covers(m, FactionJob.BUILDER)) continue;   // Only builders are helped.
            double d = m.m_20280_(npc);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        if (best == null) {
            // No stalled builder nearby: stop any chop for one.
            npc.stopChoppingForBuilder();
            return false;
        }

        if (spare(npc) >= WORTH_A_WALK) {
            builder = best;
            return true;
        }

        // Too little to spare: fell wood for the builder instead.
        if (!npc.isChoppingForBuilder()) {
            IWOMod.LOGGER.info("[Help] {} has nothing to spare for {}, whose build is stalled for want of material"
                    + " \u2014 going to fell some wood for it", npc.getLogName(), best.getLogName());
        }
        // Called on every check that finds a stalled builder and too little spare, so the chop
        // deadline keeps moving to 12000 ticks past the latest check for as long as that holds.
        npc.chopForBuilder(now + CHOP_FOR);
        return false;
    }

    /** Whether the NPC is running its stall or fishing. */
    private boolean atWork() {
        return npc.isRunningAny(MerchantStallGoal.class, FishGoal.class);
    }

    @Override
    public void m_8056_() {
        done = false;
        // Starts at the maximum so the first distance measured always counts as getting closer.
        bestDist = Double.MAX_VALUE;
        closerAt = npc.m_9236_().m_46467_();
        walk.reset();
    }

    @Override
    public boolean m_8045_() {
        if (done || builder == null || !builder.m_6084_()) return false;
        // Gives up once the builder is no longer stalled, for example after another helper
        // supplied it.
        if (!builder.isBuildStarved()) return false;
        return npc.m_5448_() == null && !npc.isEscapingNow();
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();
        builder = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || builder == null) return;

        double dist = Math.sqrt(npc.m_20280_(builder));
        if (dist > HAND) {
            long now = level.m_46467_();
            // Only closing in by more than one block counts as progress; creeping nearer in
            // smaller steps still runs out the NO_PROGRESS clock.
            if (dist < bestDist - 1.0) { bestDist = dist; closerAt = now; }
            else if (now - closerAt > NO_PROGRESS) {
                // Not getting any closer: leave this builder alone for a while.
                unreachable.put(builder.m_20148_(), now + UNREACHABLE_FOR);
                // Dividing by 20 turns ticks into seconds for the log.
                IWOMod.LOGGER.info("[Help] {} cannot get to {} ({} blocks off, no nearer in {}s) \u2014 leaving it for {}s",
                        npc.getLogName(), builder.getLogName(), (int) dist, NO_PROGRESS / 20, UNREACHABLE_FOR / 20);
                done = true;
                return;
            }
            walk.to(level, npc, builder.m_20183_(), 1.0, 2.5);
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24960_(builder, 30, 30);

        int moved = handOver(builder);
        // Speech and ending the chop happen only when something actually moved.
        if (moved > 0) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            npc.speak(Component.m_237110_("speech.insanitywithothers.help_builder.give",
                    new Object[] { builder.getBaseName() }));
            npc.stopChoppingForBuilder();
        }

        // One visit, whether or not anything was handed over.
        done = true;
    }

    // --- What can be given, and when ---------------------------------------------------------

    private enum Kind {
        WOOD, STONE, DEEPSLATE;
    }

    private static Kind kindOf(Item i) {
        if (BuildMaterials.isLog(i) || BuildMaterials.isPlank(i)) return Kind.WOOD;
        if (BuildMaterials.isDeepslate(i)) return Kind.DEEPSLATE;
        if (BuildMaterials.isBuildStone(i)) return Kind.STONE;
        return null;
    }

    /** Whether the NPC's own house is past needing this kind of material. */
    private static boolean doneWith(PlayerMimic m, Kind k) {
        // A tier opens up a kind for giving: wood from tier 1, stone from tier 2, deepslate from
        // tier 4. Below that, all of the kind is kept.
        int tier = m.getHouseTier();
        return switch (k) {
            case WOOD      -> tier >= 1;
            case STONE     -> tier >= 2;
            case DEEPSLATE -> tier >= 4;
        };
    }

    /** What they could part with: the bulk of any material their own building is done with. */
    private static int spare(PlayerMimic m) {
        MimicInventory inv = m.getInventory();
        if (inv == null) return 0;
        int total = 0;
        for (Kind k : Kind.values()) {
            if (!doneWith(m, k)) continue;
            int have = inv.countMatching(s -> kindOf(s.m_41720_()) == k);
            // The reserve is kept per kind: at tier 2, 40 wood and 20 stone give 24 + 4 = 28
            // spare, while deepslate counts nothing.
            total += Math.max(0, have - RESERVE);
        }
        // Capped at one load, so WORTH_A_WALK compares against at most LOAD.
        return Math.min(total, LOAD);
    }

    /** Hand over up to one load, and log exactly what went. Returns what moved. */
    private int handOver(PlayerMimic to) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        // The same per-kind allowance as spare(), worked out again from the inventory as it stands
        // at hand-over.
        Map<Kind, Integer> left = new EnumMap<>(Kind.class);
        for (Kind k : Kind.values()) {
            int have = inv.countMatching(s -> kindOf(s.m_41720_()) == k);
            left.put(k, doneWith(npc, k) ? Math.max(0, have - RESERVE) : 0);
        }

        int moved = 0;
        // Kept in insertion order so the log lists items in the order they were taken.
        Map<Item, Integer> given = new LinkedHashMap<>();
        for (int i = 0; i < inv.m_6643_() && moved < LOAD; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            Kind k = kindOf(s.m_41720_());
            if (k == null) continue;
            // Bounded by the stack, the allowance left for its kind and what remains of the load,
            // so no kind drops below RESERVE and no more than LOAD moves in total.
            int take = Math.min(Math.min(s.m_41613_(), left.get(k)), LOAD - moved);
            if (take <= 0) continue;
            ItemStack part = s.m_41620_(take);
            // A stack emptied by the split is replaced outright by the empty stack.
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            given.merge(part.m_41720_(), part.m_41613_(), Integer::sum);
            to.stow(part);
            left.put(k, left.get(k) - take);
            moved += take;
        }
        inv.m_6596_();
        if (moved > 0) {
            IWOMod.LOGGER.info("[Help] {} gave {} to {}, whose build was stalled for want of material",
                    npc.getLogName(), given, to.getLogName());
        }
        return moved;
    }
}

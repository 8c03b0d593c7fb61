package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The florist picks the plants around her, collects loose saplings and
 * spends bone meal on bare grass to grow something to sell. She works in
 * GATHER hours and stops once her basket is ready to sell.
 */
public class FloristGoal extends Goal {

    private final PlayerMimic npc;

    private static final int RADIUS = 20;

    private static final int COOLDOWN = 40;
    private static final int PICK_TICKS = 10;
    private static final double REACH_SQ = 9.0;
    private static final int STUCK_TICKS = 120;
    private static final int ROUND_TICKS = 2400;   // ~2 min of picking per pass

    // After BARREN_PICKS picks in a row that gave nothing she leaves the
    // patch alone for BARREN_COOLDOWN ticks.
    private static final int BARREN_PICKS = 12;
    private static final int BARREN_COOLDOWN = 6000;   // 300s

    private enum Plan { PICK, COLLECT, SOW }
    private Plan plan;
    private BlockPos target;
    private ItemEntity loose;

    private int timer;
    private int giveUp;
    private int round;
    private int cooldown;
    /** Targets the current round gave up on. */
    private final Set<BlockPos> skip = new HashSet<>();
    /** Picks in a row that gave nothing. */
    private int emptyPicks = 0;

    public FloristGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown drops by one per start check, not per tick, and only while it blocks
        // starting.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (npc.getRole() != MimicRole.FLORIST || npc.isCaptive() || npc.isHired()
                || npc.isBuildingHouse() || npc.isUpgradingHouse()
                || npc.m_5803_() || npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        // Her hours.
        if (!com.lannoto.insanitywithothers.common.entity.social.WorkHours
                .isHourFor(npc, com.lannoto.insanitywithothers.common.entity.social.
                        WorkHours.Duty.GATHER)) return false;
        // A basket ready to sell ends the gathering.
        if (readyToSell(npc)) return false;

        // Stale targets from the last run are cleared before searching again.
        target = null;
        loose = null;

        // 1. Pick what is growing.
        target = findGrowing(level);
        if (target != null) { plan = Plan.PICK; return true; }

        // 2. A sapling lying on the ground — go and collect it.
        loose = findLooseSapling(level);
        if (loose != null) { plan = Plan.COLLECT; return true; }

        // 3. Nothing to pick or collect: spend bone meal on bare grass, if she
        //    has any.
        if (npc.getInventory() != null
                && npc.getInventory().count(Items.f_42499_) > 0) {
            target = findBareGround(level);
            if (target != null) { plan = Plan.SOW; return true; }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (npc.isCaptive() || npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!WorkHours.isHourFor(npc, WorkHours.Duty.GATHER)) return false;
        // Ready to sell means stop.
        if (readyToSell(npc)) return false;
        // round counts continue checks. It is reset only when a run starts, so a run lasts at most
        // ROUND_TICKS checks.
        if (++round > ROUND_TICKS) return false;
        // Once BARREN_PICKS empty picks pile up, the run ends and the stop step applies the long
        // cooldown.
        if (emptyPicks >= BARREN_PICKS) return false;
        // A COLLECT run lasts only while the sapling item is alive; target is not used.
        if (plan == Plan.COLLECT) return loose != null && loose.m_6084_();
        return target != null;
    }

    @Override
    public void m_8056_() {
        this.timer = 0;
        this.giveUp = 0;
        this.round = 0;
        this.emptyPicks = 0;
        // skip lives for one run, so targets given up on are tried again next run.
        skip.clear();
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        target = null;
        loose = null;
        // Clearing skip here as well leaves no given-up targets for the next run.
        skip.clear();
        // Too many empty picks in a row: stay away from this patch longer.
        boolean barren = emptyPicks >= BARREN_PICKS;
        // A barren patch waits BARREN_COOLDOWN start checks, an ordinary stop only COOLDOWN.
        cooldown = barren ? BARREN_COOLDOWN : COOLDOWN;
        if (barren) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Florist] {} is leaving this patch alone for {}s — "
                            + "{} picks in a row gave nothing, basket {} ({} kinds)",
                    npc.getBaseName(), BARREN_COOLDOWN / 20, emptyPicks,
                    basketOf(npc), kindsOf(npc));
        }
        emptyPicks = 0;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        // For COLLECT she walks to the item's current position, which may move.
        BlockPos at = (plan == Plan.COLLECT && loose != null)
                ? loose.m_20183_() : target;
        if (at == null) { nextTarget(level); return; }

        // giveUp counts every tick since the target was chosen, including walking and the pick
        // delay, and only nextTarget or a new run resets it.
        if (++giveUp > STUCK_TICKS) {
            // In COLLECT the sapling's position is added to skip, so it is not chosen again this
            // run.
            skip.add(at);
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Florist] {} could not reach {} — skipping it", npc.getBaseName(), at);
            nextTarget(level);
            return;
        }

        npc.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                at.m_123343_() + 0.5);
        // REACH_SQ is a squared distance: 9 means within 3 blocks.
        if (npc.m_20183_().m_123331_(at) > REACH_SQ) {
            // A new path is only requested when the last one is done, so she does not re-path
            // every tick.
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(at.m_123341_() + 0.5, at.m_123342_(),
                        at.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();

        // Reaching the sapling puts what fits in her inventory; the rest stays on the ground.
        if (plan == Plan.COLLECT) {
            ItemStack s = loose.m_32055_();
            int left = npc.getInventory().add(s.m_41720_(), s.m_41613_());
            if (left > 0) {
                ItemStack rest = s.m_41777_();
                rest.m_41764_(left);
                loose.m_32045_(rest);
                skip.add(at);
            } else {
                loose.m_146870_();
            }
            loose = null;
            nextTarget(level);
            return;
        }

        // The pick delay is scaled per mimic by scaleWorkTicks.
        if (++timer < npc.scaleWorkTicks(PICK_TICKS)) return;
        timer = 0;
        if (plan == Plan.SOW) sow(level, target); else pick(level, target);
        nextTarget(level);
    }

    /** Next job in order: something growing, a loose sapling, then bare
     *  ground to sow. */
    private void nextTarget(ServerLevel level) {
        timer = 0;
        giveUp = 0;
        target = findGrowing(level);
        if (target != null) { plan = Plan.PICK; return; }
        loose = findLooseSapling(level);
        if (loose != null) { plan = Plan.COLLECT; return; }
        if (npc.getInventory() != null
                && npc.getInventory().count(Items.f_42499_) > 0) {
            target = findBareGround(level);
            if (target != null) { plan = Plan.SOW; return; }
        }
        // Reached when nothing was found. target and loose are both null then, so the next
        // continue check ends the run.
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Florist] {} has picked this place clean — basket {} ({} kinds), {} bone meal left",
                npc.getBaseName(), basketOf(npc), kindsOf(npc),
                npc.getInventory() == null ? 0
                        : npc.getInventory().count(Items.f_42499_));
    }

    /** Break the plant and keep whatever it drops. */
    private void pick(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // The block may have changed since it was chosen, so it is checked again.
        if (!isPickable(st)) return;
        if (indoors(level, pos)) return;

        com.lannoto.insanitywithothers.common.entity.social.MimicXp.completed(
                npc, MimicRole.FLORIST);
        // Drops are taken from the state and block entity before the block is removed.
        java.util.List<ItemStack> drops =
                net.minecraft.world.level.block.Block.m_49874_(
                        st, level, pos, level.m_7702_(pos), npc, npc.m_21205_());
        level.m_46961_(pos, false);
        npc.traitNaturePrick();

        // A trait can crush the plant as it is picked.
        if (npc.traitRuinsPick()) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Florist] {} crushed the flower picking it", npc.getLogName());
            return;
        }

        // A specialty doubles every drop.
        int bunch = com.lannoto.insanitywithothers.common.entity.social.
                MimicSpecialty.floristDoublesFlower(npc) ? 2 : 1;

        int got = 0;
        for (ItemStack d : drops) {
            // The doubling applies to each stack. For example, 3 dropped and doubled is 6 wanted;
            // if the inventory takes 4, 2 are dropped at the plant and got counts only 4.
            int wanted = d.m_41613_() * bunch;
            int left = npc.getInventory().add(d.m_41720_(), wanted);
            if (left > 0) {
                net.minecraft.world.level.block.Block.m_49840_(
                        level, pos, new ItemStack(d.m_41720_(), left));
            }
            got += wanted - left;
        }
        // Only items that fit the inventory count, so a pick whose drops all spill is an empty
        // pick. A crushed pick returns earlier and changes nothing here.
        if (got > 0) emptyPicks = 0; else emptyPicks++;
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Florist] {} picked {} at {} — {} — basket now {}",
                npc.getBaseName(), st.m_60734_().m_49954_().getString(), pos,
                got > 0 ? "got " + got : "it dropped NOTHING (normal for grass)",
                basket());
    }

    /** Bone meal the block at pos; with the spreading bonus the eight blocks
     *  around it get a dose too. */
    private void sow(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof BonemealableBlock able)) return;
        // Growth is checked before consuming, so no bone meal is spent on a block that cannot
        // grow.
        if (!able.m_7370_(level, pos, st, false)) return;    // nothing to grow now
        if (npc.getInventory().consume(Items.f_42499_, 1) <= 0) return;

        npc.traitNaturePrick();
        able.m_214148_(level, level.m_213780_(), pos, st);
        level.m_46796_(2005, pos, 0);    // bone-meal particles
        if (com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus
                .bonemealSpreads(com.lannoto.insanitywithothers.common.entity.
                        social.MimicTradeBonus.Who.of(npc))) {
            // The eight neighbours get a dose without using any more bone meal.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos p = pos.m_7918_(dx, 0, dz);
                BlockState s2 = level.m_8055_(p);
                if (s2.m_60734_() instanceof BonemealableBlock a2
                        && a2.m_7370_(level, p, s2, false)) {
                    a2.m_214148_(level, level.m_213780_(), p, s2);
                    level.m_46796_(2005, p, 0);
                }
            }
        }
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Florist] {} spent bone meal at {} to grow something to sell ({} left)",
                npc.getBaseName(), pos, npc.getInventory().count(Items.f_42499_));
    }

    /** The tagged plants plus a few plain blocks. */
    private boolean isPickable(BlockState st) {
        return st.m_204336_(BlockTags.f_13037_)
            || st.m_204336_(BlockTags.f_13040_)
            || st.m_204336_(BlockTags.f_13104_)
            || st.m_60713_(Blocks.f_50034_)
            || st.m_60713_(Blocks.f_50359_)
            || st.m_60713_(Blocks.f_50035_)
            || st.m_60713_(Blocks.f_50360_);
    }

    /** The best pickable plant in range, outdoors and not skipped. */
    private BlockPos findGrowing(ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        boolean bestWorth = false;
        // The search box spans RADIUS sideways and 4 up and down from her feet: 41 x 9 x 41
        // blocks.
        for (BlockPos p : BlockPos.m_121940_(
                feet.m_7918_(-RADIUS, -4, -RADIUS),
                feet.m_7918_(RADIUS, 4, RADIUS))) {
            BlockState st = level.m_8055_(p);
            if (!isPickable(st)) continue;
            if (skip.contains(p)) continue;
            if (indoors(level, p)) continue;
            boolean worth = isWorthPicking(st);
            double d = p.m_123331_(feet);
            // A plant worth picking beats any other however far away it is;
            // among equals the nearest wins.
            if (worth != bestWorth ? worth : d < bestDist) {
                bestDist = d;
                best = p.m_7949_();
                bestWorth = worth;
            }
        }
        return best;
    }

    /** The tagged plants rank ahead of the plain ones. */
    private boolean isWorthPicking(BlockState st) {
        return st.m_204336_(BlockTags.f_13037_)
            || st.m_204336_(BlockTags.f_13040_)
            || st.m_204336_(BlockTags.f_13104_);
    }

    /** Inside a known building, or under a solid block within six above. */
    private boolean indoors(ServerLevel level, BlockPos p) {
        if (com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas
                .get(level).containing(level, p) != null) return true;
        // Only the six blocks straight above count as a roof; anything higher is ignored.
        for (int dy = 1; dy <= 6; dy++) {
            BlockState above = level.m_8055_(p.m_6630_(dy));
            if (!above.m_60795_()
                    && !above.m_204336_(BlockTags.f_13035_)
                    && above.m_60804_(level, p.m_6630_(dy))) return true;
        }
        return false;
    }

    /** A random outdoor grass block with clear air above it, to bone meal. */
    private BlockPos findBareGround(ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        java.util.List<BlockPos> found = new java.util.ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(
                feet.m_7918_(-8, -3, -8),
                feet.m_7918_(8, 3, 8))) {
            if (!level.m_8055_(p).m_60713_(Blocks.f_50440_)) continue;
            // Needs an air block directly above the grass.
            if (!level.m_8055_(p.m_7494_()).m_60795_()) continue;
            if (indoors(level, p)) continue;
            found.add(p.m_7949_());
            // The scan stops at 16 matches, so the random choice is only among the first 16 in
            // scan order.
            if (found.size() >= 16) break;
        }
        if (found.isEmpty()) return null;
        // A random pick spreads the sowing instead of always taking the same spot.
        return found.get(npc.m_217043_().m_188503_(found.size()));
    }

    /** The first live sapling item lying within RADIUS. */
    private ItemEntity findLooseSapling(ServerLevel level) {
        AABB box = npc.m_20191_().m_82400_(RADIUS);
        // Returns the first match in list order, not the nearest.
        for (ItemEntity e : level.m_6443_(ItemEntity.class, box, e1 -> e1.m_6084_()
                && e1.m_32055_().m_204117_(ItemTags.f_13180_)
                && !skip.contains(e1.m_20183_()))) {
            return e;
        }
        return null;
    }


    /** Basket size, or number of kinds, at which she is ready to sell. */
    public static final int BASKET_FULL = 32;
    public static final int VARIETY = 5;

    /** Enough goods to sell, by count or by variety. */
    public static boolean readyToSell(PlayerMimic npc) {
        // Either limit alone is enough. Five different single items make her ready with a basket
        // of 5.
        return basketOf(npc) >= BASKET_FULL || kindsOf(npc) >= VARIETY;
    }

    /** How many different sellable kinds she carries. */
    public static int kindsOf(PlayerMimic npc) {
        if (npc == null || npc.getInventory() == null) return 0;
        // Counts distinct items, so several stacks of one item count once.
        java.util.Set<Item> kinds = new java.util.HashSet<>();
        MimicInventory inv = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && sellable(s)) kinds.add(s.m_41720_());
        }
        return kinds.size();
    }

    private int basket() { return basketOf(npc); }

    public static int basketOf(PlayerMimic npc) {
        if (npc == null || npc.getInventory() == null) return 0;
        return npc.getInventory().countMatching(FloristGoal::sellable);
    }

    /** Only goods count toward the basket, not the bone meal she carries. */
    private static boolean sellable(ItemStack s) {
        return s.m_204117_(ItemTags.f_13180_)
                || s.m_204117_(ItemTags.f_13145_)
                || s.m_150930_(Items.f_42404_)
                || s.m_150930_(Items.f_42210_.m_5456_())
                || s.m_150930_(Items.f_42208_.m_5456_())
                || s.m_150930_(Items.f_42206_.m_5456_());
    }
}

package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.LiveFetchJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;

/**
 * A townsperson claims a mount from their town's stables. The merchant BUYS a chested pack animal from the stable
 * master (or takes it unattended when no master is around); soldiers and guards simply take a saddled riding horse.
 * Once mounted, the rider steers the beast out of the stables through the nearest doorway.
 */
public class ClaimMountGoal extends Goal {

    private final PlayerMimic npc;
    private final Approach    walk = new Approach();
    private final Parley      talk = new Parley();

    private static final int    SEARCH = 64;
    private static final double AT_STALL = 2.5;
    private static final int    PRICE = 24;           // coin to BUY a working horse
    private static final int    COOLDOWN = 2400;
    private static final int    STEP_CAP = 600;
    private static final int    RIDE_CAP = 600;
    private static final int    STEER = 8;
    /** Ticks the exchange is HAGGLED at the post after the price is named, before the coin is paid (~1.5s). */
    private static final int HAGGLE = 30;

    private enum Step { WALK, PAY, TAKE, RIDE_OUT, DONE }

    private Step     step = Step.DONE;
    private BlockPos origin = null;
    private AbstractHorse mount = null;
    private BuildingGenerator.HorseStall stall = null;
    private PlayerMimic keeper = null;     // stable master, when buying
    private BlockPos exit = null;          // where the rider takes it out TO

    private int ticks = 0, cooldown = 0, steerCool = 0, askTick = 0;
    private boolean paid = false, asked = false;

    public ClaimMountGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only counts down while this check is polled, so after a stop it takes
        // COOLDOWN (2400) polls before another attempt is considered.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.m_20159_()) return false;
        if (!wantsAMount()) return false;
        // The purse is tested before the town and stock searches, so a merchant short of 24 coin
        // never starts.
        if (mustPay() && npc.getCoins() < PRICE) return false;   // the merchant can BUY one
        origin = stablesOfMyTown(level);
        if (origin == null) return false;
        mount = readyMountIn(level, origin);
        if (mount == null) return false;
        stall = LiveFetchJob.stallOf(origin, mount);
        keeper = keeperNear(level, origin);
        // These fields outlive a single attempt, so each new claim clears the state left by the
        // last one.
        exit = null;
        paid = false;
        asked = false;
        askTick = 0;
        // Only the merchant pays; soldiers and guards go straight to TAKE.
        step = mustPay() ? Step.PAY : Step.TAKE;
        // A buyer needs a keeper to buy FROM. If there's none, taking the beast is gentler than standing there forever.
        if (step == Step.PAY && keeper == null) {
            IWOMod.LOGGER.info("[Stable] {} found no stable master to pay \u2014 taking the {} unattended",
                    npc.getBaseName(), LiveFetchJob.kindOf(mount));
            step = Step.TAKE;
        }
        ticks = 0;
        walk.reset();
        if (npc.isDebugShopkeeper()) walk.loud();
        walk.patient(3);
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Every step change resets ticks, so this 1200-tick bound acts per step. It backs up the
        // 600-tick caps that each step enforces itself.
        return step != Step.DONE && mount != null && mount.m_6084_() && ticks < STEP_CAP * 2;
    }

    @Override
    public void m_8056_() { ticks = 0; }

    @Override
    public void m_8041_() {
        walk.reset();
        talk.reset();
        npc.m_21573_().m_26573_();
        mount = null;
        if (stall != null && npc.m_9236_() instanceof ServerLevel level) LiveFetchJob.setStallGate(level, stall, false);
        stall = null;
        keeper = null;
        exit = null;
        step = Step.DONE;
        // The cooldown is set however the goal ended, whether the rider left mounted, failed to
        // pay or gave up.
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        ticks++;
        if (steerCool > 0) steerCool--;
        switch (step) {
            case PAY -> tickPay(level);
            case TAKE -> tickTake(level);
            case RIDE_OUT -> tickRideOut(level);
            default -> { }
        }
    }

    /** Drift to the keeper and BUY the working horse, coin passing as the deal is struck. */
    private void tickPay(ServerLevel level) {
        // If the keeper dies or vanishes mid-deal, the buyer falls back to taking the beast, and
        // the step budget starts over.
        if (keeper == null || !keeper.m_6084_()) { step = Step.TAKE; ticks = 0; walk.reset(); return; }
        npc.m_21563_().m_24946_(keeper.m_20185_(), keeper.m_20188_(), keeper.m_20189_());
        // This compares squared distance: 9 means within 3 blocks.
        if (npc.m_20280_(keeper) <= 3.0 * 3.0) {
            npc.m_21573_().m_26573_();
            keeper.m_21563_().m_24946_(npc.m_20185_(), npc.m_20188_(), npc.m_20189_());
            // BARGAIN at the stall: the buyer asks, the keeper names the actual price, then the coin crosses.
            if (!talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.stable.ask_price"))) return;
            if (!talk.say(1, keeper, Component.m_237110_("speech.insanitywithothers.stable.price", PRICE))) return;
            // askTick marks the first tick both lines were finished, so the HAGGLE wait runs from
            // there. For example, askTick 40 means payment is tried at tick 70.
            if (!asked) { asked = true; askTick = ticks; }
            if (ticks - askTick < HAGGLE) return;       // give the exchange a moment to seem a real bargain
            if (!paid) {
                // A failed payment ends the goal without taking the animal; the coin check in the
                // start method can go stale by now.
                paid = npc.payTo(keeper, PRICE);
                if (!paid) {
                    IWOMod.LOGGER.info("[Stable] {} could not afford the {} at {} coin",
                            npc.getBaseName(), LiveFetchJob.kindOf(mount), PRICE);
                    step = Step.DONE;
                    return;
                }
                npc.speak(Component.m_237115_(wantsPack()
                        ? "speech.insanitywithothers.stable.buy_pack" : "speech.insanitywithothers.stable.buy_mount"));
                IWOMod.LOGGER.info("[Stable] {} PAID {} {} coin for a {} \u2014 purse now {}",
                        npc.getBaseName(), keeper.getBaseName(), PRICE, LiveFetchJob.kindOf(mount), npc.getCoins());
            }
            step = Step.TAKE;
            ticks = 0;
            walk.reset();
            return;
        }
        walk.to(level, npc, keeper.m_20183_(), 1.1, AT_STALL);
        if (walk.gaveUp() || ticks > STEP_CAP) { step = Step.DONE; }
    }

    /** Open the stall, walk up to the beast, unleash it and climb onto its back. */
    private void tickTake(ServerLevel level) {
        // The rider heads for the stall front when the stall is known, otherwise for wherever the
        // animal stands.
        BlockPos at = stall != null ? stall.front() : mount.m_20183_();
        // The gate is reopened every TAKE tick and is shut again when the ride-out finishes or the goal stops.
        if (stall != null) LiveFetchJob.setStallGate(level, stall, true);   // the gate opens for the taker

        npc.m_21563_().m_24946_(mount.m_20185_(), mount.m_20188_(), mount.m_20189_());
        // This is a squared distance of 6, about 2.45 blocks.
        if (npc.m_20280_(mount) <= 6.0) {
            npc.m_21573_().m_26573_();
            // A leashed beast is let loose before it is ridden off.
            if (mount.m_21524_() != null) {
                mount.m_21455_(true, false);
            }
            // If mounting is refused, the goal simply ends.
            if (npc.m_20329_(mount)) {
                level.m_5594_(null, mount.m_20183_(), SoundEvents.f_12034_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                IWOMod.LOGGER.info("[Stable] {} MOUNTED the {} and is riding it out",
                        npc.getBaseName(), LiveFetchJob.kindOf(mount));
                // The rider does not dismount in the yard; it rides back out through a door.
                exit = wayOut(level);
                step = Step.RIDE_OUT;
                ticks = 0;
                return;
            }
            step = Step.DONE;
            return;
        }
        // Once the stall front is reached and the navigator reports it is idle, the rider paths
        // straight at the animal.
        if (walk.to(level, npc, at, 1.1, AT_STALL) && !npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_5624_(mount, 1.1);
        }
        if (walk.gaveUp() || ticks > STEP_CAP) step = Step.DONE;
    }

    /**
     * Ride out of the stables through the chosen doorway. Steers by pressing the nose toward the exit while the
     * horse's own pathing covers the distance. Done once the mount has cleared the barn, reached the exit, or the
     * ride has taken too long; the stall gate is then shut again.
     */
    private void tickRideOut(ServerLevel level) {
        // Being thrown or dismounting ends the ride-out.
        if (!npc.m_20159_()) { step = Step.DONE; return; }
        if (exit == null) { step = Step.DONE; return; }
        KnownBuilding barn = BuildingAtlas.get(level).forPlot(level, origin, BuildingType.STABLES);
        // A barn the atlas no longer knows counts as already left.
        boolean out = barn == null || !barn.contains(mount.m_20183_());
        if (out || mount.m_20183_().m_123314_(exit, 2.5) || ticks > RIDE_CAP) {
            mount.m_21573_().m_26573_();
            if (stall != null) LiveFetchJob.setStallGate(level, stall, false);   // shut the gate behind
            IWOMod.LOGGER.info("[Stable] {} rode its {} out of the stables at {}",
                    npc.getBaseName(), LiveFetchJob.kindOf(mount), origin.m_123344_());
            step = Step.DONE;
            return;
        }
        // Steering is re-issued only every STEER (8) ticks, so the horse's own path is not
        // restarted every tick.
        if (steerCool == 0) {
            // Press the nose toward the exit; the horse paths there itself, no reins required.
            mount.m_21573_().m_26519_(exit.m_123341_() + 0.5, exit.m_123342_(), exit.m_123343_() + 0.5, 1.1);
            steerCool = STEER;
        }
    }

    // ----- helpers --------------------------------------------------------------------------

    private boolean wantsAMount() {
        return wantsPack() || npc.isMilitary() || npc.getRole() == MimicRole.GUARD;
    }

    /** The merchant wants a pack animal to carry his goods; everyone else wants a riding horse. */
    private boolean wantsPack() { return npc.getRole() == MimicRole.MERCHANT; }

    /** The merchant will not leave the barn with a borrowed beast: he pays for his pack animal. */
    private boolean mustPay() { return wantsPack(); }

    /**
     * A beast ready for them in {@code barn}'s stock: grown, tamed and riderless; a chested pack animal for a buyer,
     * a saddled horse without chest slots for a rider.
     */
    private AbstractHorse readyMountIn(ServerLevel level, BlockPos barn) {
        for (Animal a : LiveFetchJob.stock(level, barn)) {
            if (!(a instanceof AbstractHorse h)) continue;
            // Young, untamed or already ridden animals are skipped.
            if (h.m_6162_() || !h.m_30614_() || !h.m_20197_().isEmpty()) continue;
            if (wantsPack()) {
                if (h instanceof AbstractChestedHorse pack && pack.m_30502_()) return h;
                continue;
            }
            // A RIDER takes a real saddled horse; the chested packers belong to a buyer of them.
            if (h.m_6254_() && !(h instanceof AbstractChestedHorse)) return h;
        }
        return null;
    }

    private BlockPos stablesOfMyTown(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) return null;
        VillagePlan plan = mgr.getVillagePlan(f.getId());
        if (plan == null) return null;
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.type() != BuildingType.STABLES || !p.built()) continue;
            double d = npc.m_20275_(p.origin().m_123341_(), p.origin().m_123342_(), p.origin().m_123343_());
            // Squared distances are compared, so SEARCH 64 becomes a 4096 limit. Only built
            // stables count.
            if (d < bd && d < (double) SEARCH * SEARCH) { bd = d; best = p.origin(); }
        }
        return best;
    }

    /** A living stable master near {@code barn} to buy from. */
    private PlayerMimic keeperNear(ServerLevel level, BlockPos barn) {
        // The search box is the barn block grown by 24 in every direction; the first match found
        // is used.
        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                new AABB(barn).m_82400_(24.0),
                m -> m != npc && m.m_6084_() && m.getRole() == MimicRole.STABLE_MASTER);
        return near.isEmpty() ? null : near.get(0);
    }

    /**
     * A point just out THROUGH the barn door nearest the rider, along the outward line the door faces. Null if the
     * barn is no longer known or has no doors.
     */
    private BlockPos wayOut(ServerLevel level) {
        KnownBuilding barn = BuildingAtlas.get(level).forPlot(level, origin, BuildingType.STABLES);
        if (barn == null || barn.doors().isEmpty()) return null;
        KnownBuilding.Doorway best = null;
        double bd = Double.MAX_VALUE;
        for (KnownBuilding.Doorway w : barn.doors()) {
            // Squared distance is enough to pick the nearest doorway.
            double d = w.outside().m_123331_(npc.m_20183_());
            if (d < bd) { bd = d; best = w; }
        }
        if (best == null) return null;
        // Continue out along door→outside, two blocks past the outside tile.
        int dx = Integer.signum(best.outside().m_123341_() - best.door().m_123341_());
        int dz = Integer.signum(best.outside().m_123343_() - best.door().m_123343_());
        return best.outside().m_7918_(dx * 2, 0, dz * 2);
    }
}

package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.LiveFetchJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Items;

/**
 * Keeps the stable's animals in pairs. A stable master with two or more breedable animals of the same type moves
 * one of them into the stall of another — leading it on a lead, or riding it in if it is a tamed horse — then
 * steps out of the stall and shuts the gates it opened.
 */
public class StablePairGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * Ticks the goal waits after stopping before it looks for another pair; it counts down once
     * per start check, not per game tick.
     */
    private static final int COOLDOWN = 200;
    private static final int GRAB_CAP = 300;
    private static final int LEAD_CAP = 400;
    /**
     * Squared distance, so 64.0 is 8 blocks: the reach for taking the lead, and for re-taking it
     * when it slips.
     */
    private static final double GRAB_SQ = 64.0;
    private static final double TOW_SLACK = 4.0;   // squared distance past which the led animal is steered to the mimic
    private static final double AT_MUSTER = 2.0;   // how close the mimic must be to the muster point
    private static final int STEER = 8;
    /** Within this squared distance of a tame mount the mimic climbs it instead of leashing it. */
    private static final double MOUNT_SQ = 6.0;
    private static final int CLEAR_CAP = 200;      // most ticks spent stepping clear of the stall
    /** How far out past the stall front the mimic steps before the gate shuts. */
    private static final int STAND_BACK = 3;
    /** The most animals one stall holds. */
    public static final int CAPACITY = 3;

    private enum Step { WALK, RIDE, LEAD, CLEAR, DONE }

    private Step step = Step.DONE;
    private BlockPos origin = null;
    private BlockPos muster = null;
    /** The animal being paired in — the mimic walks to it, then leads or rides it into its mate's stall. */
    private Animal subject = null;
    /** The stall the subject came from; null if it stood in none. */
    private BuildingGenerator.HorseStall from = null;
    /** The stall getting its second animal. */
    private BuildingGenerator.HorseStall into = null;
    /** Whether the subject is a tamed horse the mimic rides in instead of leading. */
    private boolean ride = false;
    private int ticks = 0;
    private int cooldown = 0;
    private int steerCool = 0;

    public StablePairGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown is spent here, so the rest of the check runs only once it reaches zero.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.getRole() != MimicRole.STABLE_MASTER) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.getInventory() == null) return false;
        ShopStall.Stall s = ShopStall.stallOf(npc);
        if (s == null || s.type() != BuildingType.STABLES) return false;
        origin = s.origin();
        if (origin == null) return false;
        List<Animal> herd = LiveFetchJob.stock(level, origin);
        if (herd.size() < 2) return false;                 // fewer than two — nothing to pair

        // animals that could pair: alive, adult, able to breed, tamed if a horse, not leashed or ridden
        List<Animal> ready = new ArrayList<>();
        for (Animal a : herd) {
            // Skips dead animals, young ones, animals with a non-zero m_146764_ and any for which
            // m_5957_ is false.
            if (!a.m_6084_() || a.m_6162_() || a.m_146764_() != 0 || !a.m_5957_()) continue;
            if (a instanceof AbstractHorse h && !h.m_30614_()) continue;
            if (a.m_21524_() != null || !a.m_20197_().isEmpty()) continue;
            ready.add(a);
        }
        if (ready.size() < 2) return false;

        // the first unpaired animal whose stall has room hosts; the first other unpaired animal of its type moves in
        Animal mover = null, host = null;
        // Nested search: a host must have a stall with room below CAPACITY, and the mover must be
        // a different animal of the exact same class. A subclass does not match its parent.
        pair: for (Animal a : ready) {
            BuildingGenerator.HorseStall sa = LiveFetchJob.stallOf(origin, a);
            if (sa == null || occupancy(level, sa) >= CAPACITY) continue;     // no stall, or no room left
            if (paired(ready, a)) continue;                                   // already has its mate
            for (Animal b : ready) {
                if (b == a || b.getClass() != a.getClass()) continue;
                // already in a stall with its mate — leave that pair alone
                if (paired(ready, b)) continue;
                host = a;
                mover = b;
                break pair;
            }
        }
        if (mover == null || host == null) return false;

        subject = mover;
        // Both stalls are looked up again here so that into, from and the muster point come from
        // the same origin.
        into = LiveFetchJob.stallOf(origin, host);
        from = LiveFetchJob.stallOf(origin, subject);
        muster = into == null ? null : into.deep();
        if (into == null || muster == null) return false;

        // The move needs at least one Items.f_42655_ in the inventory, or a successful craft of
        // one, even when the animal will be ridden.
        if (npc.getInventory().count(Items.f_42655_) <= 0 && !MimicCrafting.craftTackFor(npc, Items.f_42655_)) return false;
        ride = subject instanceof AbstractHorse rh && rh.m_30614_();
        step = Step.WALK;
        ticks = 0;
        steerCool = 0;
        // Gates are opened before the walk starts so the animal can leave its stall and enter the
        // other. They are shut again in the CLEAR step, or when the goal stops.
        if (from != null) LiveFetchJob.setStallGate(level, from, true);
        LiveFetchJob.setStallGate(level, into, true);
        if (from != null) npc.setActivePenCenter(from.inside());
        IWOMod.LOGGER.info("[Stable] {} is walking a {} out to the aisle to pair up", npc.getBaseName(),
                LiveFetchJob.kindOf(subject));
        return true;
    }

    @Override
    public boolean m_8045_() {
        // ticks is reset at every step change, so this sum of 900 caps a single step, not the
        // whole move.
        return step != Step.DONE && subject != null && subject.m_6084_() && ticks < GRAB_CAP + LEAD_CAP + CLEAR_CAP;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        ticks++;
        if (steerCool > 0) steerCool--;
        // The mimic faces the subject every tick, whatever the step.
        npc.m_21563_().m_24946_(subject.m_20185_(), subject.m_20188_(), subject.m_20189_());

        switch (step) {
            case WALK -> {
                double reach = ride ? MOUNT_SQ : GRAB_SQ; // a mount has to be close enough to climb
                if (npc.m_20280_(subject) <= reach) {
                    if (subject.m_21524_() != null) subject.m_21455_(true, false); // free it from any other lead
                    if (ride) {
                        // climb on and ride it in; the mount is steered to the muster point
                        if (!npc.m_20329_(subject)) { step = Step.DONE; return; }
                        level.m_5594_(null, subject.m_20183_(), SoundEvents.f_12034_,
                                SoundSource.NEUTRAL, 0.8f, 1.0f);
                        IWOMod.LOGGER.info("[Stable] {} MOUNTED a {} to move it in with its mate",
                                npc.getBaseName(), LiveFetchJob.kindOf(subject));
                        step = Step.RIDE;
                    } else {
                        subject.m_21463_(npc, true);
                        step = Step.LEAD;
                    }
                    // The ride or lead step gets its own LEAD_CAP budget, counted from zero.
                    ticks = 0;
                    return;
                }
                if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_5624_(subject, 1.1);
                if (ticks > GRAB_CAP) step = Step.DONE;
            }
            case RIDE -> {
                // If the mimic is no longer riding, the move ends.
                if (!npc.m_20159_()) { step = Step.DONE; return; }
                if (into.box().m_82390_(subject.m_20182_())) {       // the mount is inside its mate's stall
                    npc.m_8127_();
                    subject.m_21573_().m_26573_();
                    IWOMod.LOGGER.info("[Stable] {} rode a {} in with its mate at {} — {} in the box now",
                            npc.getBaseName(), LiveFetchJob.kindOf(subject), into.gate().m_123344_(),
                            occupancy(level, into));
                    step = Step.CLEAR;
                    ticks = 0;
                    return;
                }
                // re-path the mount to the muster point every few ticks
                if (steerCool == 0) {
                    // +0.5 aims at the centre of the muster block.
                    subject.m_21573_().m_26519_(muster.m_123341_() + 0.5, muster.m_123342_(), muster.m_123343_() + 0.5, 1.1);
                    steerCool = STEER;
                }
                if (ticks > LEAD_CAP) {       // the mount never got in — get off and step clear
                    npc.m_8127_();
                    step = Step.CLEAR;
                    ticks = 0;
                }
            }
            case LEAD -> {
                // re-take the lead if it came loose
                if (subject.m_21524_() != npc && npc.m_20280_(subject) <= GRAB_SQ) subject.m_21463_(npc, true);
                // The led animal is sent toward the mimic only when it trails by more than 2
                // blocks, and then at most once every STEER ticks.
                if (steerCool == 0 && npc.m_20280_(subject) > TOW_SLACK) {
                    subject.m_21573_().m_5624_(npc, 1.2);
                    steerCool = STEER;
                }
                // Done only when the animal is inside the stall box and the mimic stands within
                // AT_MUSTER of the muster point.
                if (into.box().m_82390_(subject.m_20182_()) && npc.m_20183_().m_123314_(muster, AT_MUSTER)) {
                    if (subject.m_21524_() == npc) subject.m_21455_(true, false);
                    IWOMod.LOGGER.info("[Stable] {} led a {} in with its mate at {} — {} in the box now",
                            npc.getBaseName(), LiveFetchJob.kindOf(subject), into.gate().m_123344_(),
                            occupancy(level, into));
                    step = Step.CLEAR;
                    ticks = 0;
                    return;
                }
                // 36.0 is 6 blocks squared. Past that, the mimic walks back to the animal instead
                // of on to the muster point.
                if (npc.m_20280_(subject) > 36.0) {
                    if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_5624_(subject, 1.0);
                } else if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(muster.m_123341_() + 0.5, muster.m_123342_(), muster.m_123343_() + 0.5, 1.0);
                }
                // After LEAD_CAP ticks the lead is dropped and the move ends without the CLEAR
                // step.
                if (ticks > LEAD_CAP) release();
            }
            case CLEAR -> {
                // step out past the stall front and away from the gate before shutting it
                BlockPos out = backFrom(into, STAND_BACK);
                // Clear means outside the stall box and at least 2.5 from its gate, so the gate
                // never shuts on the mimic.
                boolean clear = !into.box().m_82390_(npc.m_20182_()) && !npc.m_20183_().m_123314_(into.gate(), 2.5);
                // After CLEAR_CAP ticks the move ends anyway. The destination gate is shut only
                // when the mimic is clear, but the source gate is always shut.
                if (clear || ticks > CLEAR_CAP) {
                    if (clear) LiveFetchJob.setStallGate(level, into, false);
                    if (from != null) LiveFetchJob.setStallGate(level, from, false);
                    from = null;
                    into = null;
                    npc.m_21573_().m_26573_();
                    step = Step.DONE;
                    return;
                }
                if (!npc.m_21573_().m_26572_())
                    npc.m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.0);
            }
            default -> { }
        }
    }

    @Override
    public void m_8041_() {
        // Cleanup whichever step ended the goal: dismount, drop our own lead, stop moving, and
        // start the cooldown.
        if (npc.m_20159_()) npc.m_8127_();
        if (npc.m_9236_() instanceof ServerLevel level) {
            if (from != null) LiveFetchJob.setStallGate(level, from, false);
            if (into != null) LiveFetchJob.setStallGate(level, into, false);
        }
        if (subject != null && subject.m_6084_() && subject.m_21524_() == npc) subject.m_21455_(true, false);
        npc.setActivePenCenter(null);
        npc.m_21573_().m_26573_();
        subject = null;
        from = null;
        into = null;
        muster = null;
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    /** Lets go of the subject's lead and ends the move. */
    private void release() {
        if (subject.m_21524_() == npc) subject.m_21455_(true, false);
        npc.m_21573_().m_26573_();
        step = Step.DONE;
    }

    private static BlockPos backFrom(BuildingGenerator.HorseStall s, int n) {
        // Unit step from gate toward front. With gate (10,64,3), front (10,64,5) and n=3 the
        // result is (10,64,8).
        int dx = Integer.signum(s.front().m_123341_() - s.gate().m_123341_());
        int dz = Integer.signum(s.front().m_123343_() - s.gate().m_123343_());
        return s.front().m_7918_(dx * n, 0, dz * n);
    }

    /** The live count of animals inside one stall box. */
    public static int occupancy(ServerLevel level, BuildingGenerator.HorseStall s) {
        // Counts every live Animal in the box, of any type, including the subject once it is
        // inside.
        return level.m_6443_(Animal.class, s.box(), LivingEntity::m_6084_).size();
    }

    /** True if another ready animal of its kind shares this animal's stall. */
    private boolean paired(List<Animal> ready, Animal x) {
        BuildingGenerator.HorseStall sx = LiveFetchJob.stallOf(origin, x);
        if (sx == null) return false;
        for (Animal o : ready) {
            if (o != x && o.getClass() == x.getClass() && samePlace(sx, LiveFetchJob.stallOf(origin, o))) return true;
        }
        return false;
    }

    private static boolean samePlace(BuildingGenerator.HorseStall a, BuildingGenerator.HorseStall b) {
        // Stalls are treated as the same place when their gate positions are equal.
        return a != null && b != null && a.gate().equals(b.gate());
    }
}

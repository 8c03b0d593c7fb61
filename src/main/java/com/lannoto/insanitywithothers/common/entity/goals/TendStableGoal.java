package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.LiveFetchJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The stable master's care of the stable stock: feeds and heals hurt animals, breaks in wild
 * horses, saddles tame ones, barding for a warhorse when the town has soldiers, fits a chest on a
 * pack animal when the town has merchants, and feeds pairs so they breed. Each job is a single
 * {@link Approach} leg to the animal (or the front of its stall), then a timed stretch of work.
 */
public class TendStableGoal extends Goal {

    private final PlayerMimic npc;

    /**
     * Re-armed on every stop, whether the job finished, failed or gave up, and counted down one
     * per call of m_8036_.
     */
    private static final int COOLDOWN = 600;  // dormant 30s between tending runs
    /**
     * Per walking leg. legTicks is reset before the partner leg, so a BREED job may spend up to
     * twice this walking.
     */
    private static final int WALK_LIMIT = 400;
    /**
     * The arrival distance handed to every Approach leg.
     */
    private static final double AT_WORK = 2.6;
    private static final int HEAL_TICKS = 40;     // 2s feeding a sick animal
    private static final int TAME_TICKS = 120;    // 6s breaking a horse in
    private static final int TACK_TICKS = 60;     // 3s saddling / barding / fitting a chest
    /** Squared distance within which two loose animals count as standing together. */
    private static final double TOGETHER_SQ = 36.0;
    /** Base ticks for one breeding feeding. */
    private static final int BREED_TICKS = 30;

    private enum Job { HEAL, TAME, SADDLE, ARMOUR, CHEST, TURN_OUT, BREED }
    private enum Step { WALK, WORK, DONE }

    private final Approach walk = new Approach();

    private BlockPos origin = null;
    private Animal subject = null;   // the stable stock being tended
    /** The OTHER animal of the pair, when {@link #job} is BREED. */
    private Animal partner = null;
    private Job job = null;
    private Step step = Step.DONE;
    private BlockPos spot = null;
    private int ticks = 0;
    private int total = 0;
    private int legTicks = 0;
    private int cooldown = 0;
    /** BREED feeds the subject first, then walks on to feed the partner. */
    private boolean secondHalf = false;

    public TendStableGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The debug switch skips the cooldown between tending runs.
        if (!npc.isDebugTend()) {
            // With the debug switch on, the cooldown is neither counted down nor checked, so it
            // stays where m_8041_ left it.
            if (cooldown > 0) {
                cooldown--;
                return false;
            }
        }
        if (npc.getRole() != MimicRole.STABLE_MASTER) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // has() and supply() use the inventory without null checks, so this must be ruled out
        // before findWork runs.
        if (npc.getInventory() == null || npc.m_20159_()) return false;

        ShopStall.Stall home = ShopStall.stallOf(npc);
        if (home == null || home.type() != BuildingType.STABLES) return false;
        origin = home.origin();
        if (origin == null) return false;
        // findWork also fills subject, partner and job; m_8056_ and the tick methods rely on those
        // fields.
        return findWork(level);
    }

    @Override
    public boolean m_8045_() {
        // partner is null for single-animal jobs, so only the subject is checked then; for BREED
        // both must pass.
        return step != Step.DONE && job != null && subject != null
                && subject.m_6084_() && (partner == null || partner.m_6084_())
                && npc.getRole() == MimicRole.STABLE_MASTER;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        legTicks = 0;
        walk.reset();
        step = Step.WALK;
    }

    @Override
    public void m_8041_() {
        // Clears all job state whatever the outcome, so the next search always starts fresh.
        npc.m_21573_().m_26573_();
        walk.reset();
        subject = null;
        partner = null;
        job = null;
        spot = null;
        secondHalf = false;
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            step = Step.DONE;
            return;
        }
        switch (step) {
            case WALK -> tickWalk(level);
            case WORK -> tickWork(level);
            default -> { }
        }
    }

    private void tickWalk(ServerLevel level) {
        // The partner is only walked to and worked after the subject's half of a BREED job has
        // been applied.
        Animal at = secondHalf && partner != null ? partner : subject;
        // Recomputed every tick, so the target follows a loose animal as it moves.
        spot = workSpotFor(level, at);
        if (walk.to(level, npc, spot, 1.0, AT_WORK)) {
            npc.m_21573_().m_26573_();
            step = Step.WORK;
            ticks = 0;
            // Computed on arrival. TAME and BREED lengths depend on the keeper's specialty.
            total = durationFor(job, npc);
            announce();
            return;
        }
        // Giving up ends the whole job. In a breeding pair this can come after the first animal's
        // food is already spent.
        if (walk.gaveUp() || ++legTicks > WALK_LIMIT) {
            IWOMod.LOGGER.info("[Stable] {} could not reach the {} to {}", npc.getBaseName(),
                    LiveFetchJob.kindOf(at), job.name().toLowerCase());
            step = Step.DONE;
        }
    }

    private void tickWork(ServerLevel level) {
        Animal at = secondHalf && partner != null ? partner : subject;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(at.m_20185_(), at.m_20188_(), at.m_20189_());
        // With HEAL_TICKS at 40 this fires at ticks 0, 10, 20 and 30, four swings in all.
        if (ticks % 10 == 0) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_8767_(ParticleTypes.f_123748_, at.m_20185_(), at.m_20186_() + at.m_20206_() * 0.8,
                    at.m_20189_(), 3, 0.3, 0.3, 0.3, 0.0);
        }
        // Pre-increment: apply runs on the tick where ticks reaches total, so a total of 40 means
        // 40 calls here.
        if (++ticks < total) return;

        // Runs once per animal. If the first half of a BREED job returns false, the partner is
        // never walked to.
        boolean applied = apply(level, at);
        // Once the first animal of a breeding pair is fed, walk on to feed the partner.
        if (job == Job.BREED && !secondHalf && applied) {
            secondHalf = true;
            step = Step.WALK;
            ticks = 0;
            legTicks = 0;
            walk.reset();
        } else {
            step = Step.DONE;
        }
    }

    /** Find one tending job among the stable's stock: a single animal's job first, nearest the
     *  keeper, otherwise a pair to breed. */
    private boolean findWork(ServerLevel level) {
        List<Animal> live = LiveFetchJob.stock(level, origin);
        if (live.isEmpty()) return false;

        boolean townMerchants = townHas(level, true);
        boolean townMilitary = townHas(level, false);

        // Pass 1 — a single animal needing a job or care, nearest the keeper first.
        live.sort((a, b) -> Double.compare(npc.m_20280_(a), npc.m_20280_(b)));
        for (Animal a : live) {
            Job j = jobFor(a, townMerchants, townMilitary);
            // The first animal with any job wins. A near horse needing a saddle goes before a far
            // sick animal, and breeding is only looked for when no single job exists.
            if (j != null) { subject = a; partner = null; job = j; secondHalf = false; return true; }
        }

        // Pass 2 — a pair of the same species to breed.
        return findPair(level, live);
    }

    /** A single adult animal's most urgent job, or null. HEAL comes first; the rest apply to
     *  horses only: TAME a wild one, then CHEST (merchant town), SADDLE, and ARMOUR (military town). */
    private Job jobFor(Animal a, boolean townMerchants, boolean townMilitary) {
        // Young animals get no job, not even healing.
        if (a.m_6162_()) return null;
        // Missing health of 0.5 or less is ignored. On 20 max health, 19.6 is left alone and 19.4
        // is healed. With no food or hay obtainable, the animal falls through to the horse checks.
        if (a.m_21223_() < a.m_21233_() - 0.5F && canFeed(a)) return Job.HEAL;
        if (!(a instanceof AbstractHorse horse)) return null;   // the remaining jobs are for horses (and their kin)
        if (!horse.m_30614_()) return Job.TAME;                 // a wild horse — break it in
        if (horse instanceof AbstractChestedHorse chested && townMerchants
                && !chested.m_30502_() && has(Items.f_42009_)) {
            return Job.CHEST;
        }
        // A horse needing a chest in a merchant town gets that first. ARMOUR below needs the
        // saddle already on, so a bare horse is saddled one run and barded on a later run.
        if (!horse.m_6254_() && has(Items.f_42450_)) return Job.SADDLE;
        // Reads the same gear slot that apply seats the ARMOUR item into.
        if (horse instanceof Horse && horse.m_6254_() && townMilitary
                && horse.m_141942_(401).m_142196_().m_41619_() && has(Items.f_42651_)) {
            return Job.ARMOUR;
        }
        return null;
    }

    /** A breedable adult pair of one species, with food for two on hand: two sharing one
     *  holding stall, or the first two loose ones standing together. */
    private boolean findPair(ServerLevel level, List<Animal> live) {
        // Species are tried in WANTED order, and the first one with a valid pair wins.
        for (Class<? extends Animal> kind : LiveFetchJob.WANTED) {
            Item food = foodFor(kind);
            // Two are needed either in the inventory or on the shelves. One in each does not
            // count.
            if (npc.getInventory().count(food) < 2 && ShopStall.available(npc, food) < 2) continue;
            List<Animal> loose = new ArrayList<>();
            List<Animal> stalled = new ArrayList<>();
            for (Animal a : live) {
                if (!kind.isInstance(a) || a.m_146764_() != 0 || !a.m_5957_()) continue;
                if (a instanceof AbstractHorse h && !h.m_30614_()) continue; // wild ones are taming's job first
                if (LiveFetchJob.stallOf(origin, a) != null) stalled.add(a);
                else loose.add(a);
            }
            // shut in the SAME holding stall — refuse any pair that crosses two.
            for (Animal a : stalled) {
                BuildingGenerator.HorseStall sa = LiveFetchJob.stallOf(origin, a);
                for (Animal b : stalled) {
                    if (b == a || !kind.isInstance(b)) continue;
                    BuildingGenerator.HorseStall sb = LiveFetchJob.stallOf(origin, b);
                    if (sa != null && sb != null && sa.gate().equals(sb.gate())) {
                        subject = a; partner = b; job = Job.BREED; secondHalf = false;
                        return true;
                    }
                }
            }
            // Only the two loose animals nearest the keeper are tested against each other.
            if (loose.size() >= 2 && loose.get(0).m_20280_(loose.get(1)) <= TOGETHER_SQ) {
                subject = loose.get(0); partner = loose.get(1);
                job = Job.BREED; secondHalf = false;
                return true;
            }
        }
        return false;
    }

    /** Carry the job out on the animal. False when the supplies or the gear slot fall short. */
    private boolean apply(ServerLevel level, Animal a) {
        switch (job) {
            case HEAL -> {
                // foodFor matches by isAssignableFrom, so subclasses get their parent's food.
                Item food = foodFor(a.getClass());
                if (!supply(food)) {
                    Item hay = Items.f_42129_;              // fallback when the animal's own food runs out
                    if (!supply(hay)) return false;
                }
                // Six health per job, so a large gap takes several runs, with a cooldown between
                // each.
                a.m_5634_(6.0F);
                MimicXp.completed(npc, MimicRole.STABLE_MASTER);
                level.m_5594_(null, a.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                level.m_8767_(ParticleTypes.f_123750_, a.m_20185_(), a.m_20186_() + a.m_20206_(), a.m_20189_(),
                        4, 0.3, 0.3, 0.3, 0.0);
                log(a, "fed and healed");
            }
            case TAME -> {
                if (!(a instanceof AbstractHorse h)) return false;
                h.m_30651_(true);
                // a trait tops the horse's temper up to its maximum
                if (npc.traitInstantTame()) h.m_30649_(h.m_7555_());
                h.m_21530_();
                level.m_5594_(null, h.m_20183_(), SoundEvents.f_11974_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                level.m_8767_(ParticleTypes.f_123750_, h.m_20185_(), h.m_20186_() + h.m_20206_(), h.m_20189_(),
                        7, 0.4, 0.4, 0.4, 0.0);
                log(a, "BROKEN IN — it can be ridden now");
            }
            case SADDLE -> {
                if (!(a instanceof AbstractHorse h)) return false;
                if (!supply(Items.f_42450_)) return false;
                if (!put(h, 400, Items.f_42450_)) return false;
                level.m_5594_(null, h.m_20183_(), SoundEvents.f_12034_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                log(a, "SADDLED — a mount for the militia");
            }
            case ARMOUR -> {
                if (!(a instanceof AbstractHorse h)) return false;
                if (!supply(Items.f_42651_)) return false;
                if (!put(h, 401, Items.f_42651_)) return false;
                level.m_5594_(null, h.m_20183_(), SoundEvents.f_11677_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                log(a, "BARDED in iron — a warhorse");
            }
            case CHEST -> {
                if (!(a instanceof AbstractChestedHorse ch)) return false;
                if (!supply(Items.f_42009_)) return false;
                ch.m_30504_(true);
                level.m_5594_(null, ch.m_20183_(), SoundEvents.f_11811_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                log(a, "FITTED WITH A CHEST — a pack animal for the merchants");
            }
            case TURN_OUT -> {
                turnOut(level, subject);
                turnOut(level, partner);
                log(a, "turned out into the barn to pair up");
            }
            case BREED -> {
                Item food = foodFor(a.getClass());
                if (!supply(food)) return false;
                // The trait takes one more feed. Its result is ignored, so breeding goes ahead
                // even when no extra is available.
                if (npc.traitWastesFeed()) supply(food);
                a.m_27595_(null);
                level.m_5594_(null, a.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.8F, 1.0F);
                level.m_8767_(ParticleTypes.f_123750_, a.m_20185_(), a.m_20186_() + a.m_20206_(), a.m_20189_(),
                        5, 0.3, 0.3, 0.3, 0.0);
                log(a, secondHalf ? "fed to breed — the pair is set" : "fed to breed");
            }
        }
        return true;
    }

    /** Is this animal's holding stall gate shut? */
    private boolean shut(ServerLevel level, Animal a) {
        BuildingGenerator.HorseStall stall = LiveFetchJob.stallOf(origin, a);
        if (stall == null) return false;
        BlockState st = level.m_8055_(stall.gate());
        return st.m_60734_() instanceof FenceGateBlock && !st.m_61143_(FenceGateBlock.f_53341_);
    }

    /** Turn an animal out of its holding stall by opening the gate. A loose animal has nothing
     *  to turn out. */
    private void turnOut(ServerLevel level, Animal a) {
        if (a == null) return;
        BuildingGenerator.HorseStall stall = LiveFetchJob.stallOf(origin, a);
        if (stall != null) LiveFetchJob.setStallGate(level, stall, true);
    }

    /** Seat {@code item} in {@code horse}'s gear slot; true if the slot now holds something. */
    private boolean put(AbstractHorse horse, int slot, Item item) {
        SlotAccess slotAccess = horse.m_141942_(slot);
        // This sentinel stands for a slot the horse lacks, so it is refused before any write.
        if (slotAccess == SlotAccess.f_147290_) return false;
        if (!slotAccess.m_142104_(new ItemStack(item))) return false;
        // Success is judged by the slot being non-empty afterwards, not by what was written.
        return !slotAccess.m_142196_().m_41619_();
    }

    /** The keeper has this item or can make it. */
    private boolean has(Item item) {
        // Counts items that could be crafted, so a job may be chosen whose supply step still fails
        // if crafting fails.
        return npc.getInventory().count(item) > 0
                || ShopStall.available(npc, item) > 0
                || MimicCrafting.canCraftTackFor(npc, item);
    }

    /** Take one of the item (shelves or stores), or craft it. */
    private boolean supply(Item item) {
        // Source order is shelves, then inventory, then crafting. A crafted item lands in the
        // inventory and is taken from there.
        if (ShopStall.take(npc, item, 1) > 0) return true;
        if (npc.getInventory().consume(item, 1) > 0) return true;
        if (MimicCrafting.craftTackFor(npc, item)) return npc.getInventory().consume(item, 1) > 0;
        return false;
    }

    private boolean canFeed(Animal a) {
        return has(foodFor(a.getClass())) || has(Items.f_42129_);
    }

    /** The food a given beast is fed: carrots for pigs, seeds for chickens, wheat otherwise. */
    private static Item foodFor(Class<?> kind) {
        if (Pig.class.isAssignableFrom(kind)) return Items.f_42619_;
        if (Chicken.class.isAssignableFrom(kind)) return Items.f_42404_;
        return Items.f_42405_;
    }

    private boolean townHas(ServerLevel level, boolean merchants) {
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(origin).m_82400_(48.0), x -> x.m_6084_() && !x.isCaptive())) {
            if (merchants ? m.getRole() == MimicRole.MERCHANT : m.isMilitary()) return true;
        }
        return false;
    }

    /** Work a loose animal where it stands; a stalled one is worked from out front of ITS gate. */
    private BlockPos workSpotFor(ServerLevel level, Animal a) {
        BuildingGenerator.HorseStall stall = LiveFetchJob.stallOf(origin, a);
        // Stalled animals are reached from the stall front rather than at the animal's own
        // position.
        return stall != null ? stall.front() : a.m_20183_();
    }

    private static int durationFor(Job j, PlayerMimic who) {
        return switch (j) {
            case HEAL -> HEAL_TICKS;
            case TAME -> MimicSpecialty.stableTicks(who, TAME_TICKS);
            case SADDLE, ARMOUR, CHEST -> TACK_TICKS;
            case TURN_OUT, BREED -> MimicSpecialty.stableTicks(who, BREED_TICKS);
        };
    }

    private void announce() {
        Component say = Component.m_237115_(switch (job) {
            case HEAL -> "speech.insanitywithothers.stable.tend_heal";
            case TAME -> "speech.insanitywithothers.stable.tend_tame";
            case SADDLE -> "speech.insanitywithothers.stable.tend_saddle";
            case ARMOUR -> "speech.insanitywithothers.stable.tend_armour";
            case CHEST -> "speech.insanitywithothers.stable.tend_chest";
            case TURN_OUT -> "speech.insanitywithothers.stable.tend_turnout";
            case BREED -> "speech.insanitywithothers.stable.tend_breed";
        });
        npc.speak(say);
    }

    private void log(Animal a, String what) {
        // origin is always set before findWork, so it is non-null whenever a job exists to log.
        IWOMod.LOGGER.info("[Stable] {} {} the {} at {}",
                npc.getBaseName(), what, LiveFetchJob.kindOf(a), origin.m_123344_());
    }
}

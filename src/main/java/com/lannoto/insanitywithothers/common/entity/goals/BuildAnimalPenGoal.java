package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Pens wild farm animals on a lead — one beast at a time. The fence ring is
 * raised empty first, then each animal is leashed, led to the gate, walked
 * into the pen, released, and the gate is shut behind it before the next one
 * is fetched.
 *
 * Phases: {@link Phase#ATTRACT} picks the pen site and raises the fencing
 * ({@link #tickAttract}), {@link Phase#HERD_IN} leads each animal in through
 * the gate ({@link #tickHerdIn}). A lead is crafted if the mimic has none.
 */
public class BuildAnimalPenGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * Shared by fenceRing and isInsidePen. With 7, half = (7 - 1) / 2 = 3.
     */
    public static final int PEN_SIZE = 7;

    private static final int SEARCH_RADIUS = 40;
    private static final double HERD_RADIUS_SQ = 64.0; // animals within 8 blocks of each other
    private static final int PEN_COOLDOWN = 6000;   // 5 minutes before re-checking
    private static final int GATHER_TIMEOUT = 600;  // 30 seconds
    private static final int STEP_TIMEOUT = 300;    // 15 seconds for each steer/tow leg
    private static final int LEAD_IN_TIMEOUT = 400; // 20 seconds for one cow on the leg into the pen

    private enum Phase { FIND_ANIMALS, ATTRACT, HERD_IN, DONE }

    private Phase phase = Phase.FIND_ANIMALS;
    private BlockPos gatePos = null;                // the gate cell of the raised fence ring
    private int herdInTimer = 0;
    private Animal leadCow = null;                  // the one on the lead right now
    private int penStep = 0;                        // sub-step for the current cow: 0 leash, 1 tow-to-gate-path, 2 tow-in, 3 walk-out, 4 close gate
    private int penStepTimer = 0; // ticks spent on the current penStep (resets when the step changes)
    private int lastPenStep = -1; // what penStep was the last tick HERD_IN ran (to detect a step change)
    private List<Animal> targets = new ArrayList<>();
    private BlockPos penCenter = null;
    private List<BlockPos> fencePlan = new ArrayList<>();
    private int cooldown = 0;

    // The wood picked for this pen's fence and gate (see
    // BuilderHelpers.chooseBuildWood), re-resolved each time the goal starts.
    private MimicStyle.WoodType penWood = MimicStyle.WoodType.OAK;

    public BuildAnimalPenGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Returns true only when findAnimals finds a herd of two or more and a lead is on hand or has
     * just been crafted. The cooldown counts down one per call, and only outside debug mode.
     */
    @Override
    public boolean m_8036_() {
        PlayerMimic npc = this.npc;
        if (!npc.isDebugPen()) {
            if (cooldown > 0) { cooldown--; return false; }
            // A house comes first: no pen until the mimic has its own house
            // (debug mode skips all of these checks)
            if (!npc.hasHouse()) return false;
            if (npc.isBuildingHouse()) return false;
            if (npc.hasPen()) return false;
            // Never start penning animals after dark
            if (npc.m_9236_() instanceof ServerLevel serverLevel && isNight(serverLevel)) return false;
        }
        return findAnimals();
    }

    /**
     * Runs until DONE. If the mimic starts building a house, the pen run stops.
     */
    @Override
    public boolean m_8045_() {
        return phase != Phase.DONE && !npc.isBuildingHouse();
    }

    /**
     * penCenter and targets are not reset here. targets stays as findAnimals left it, and a pen
     * site chosen in an earlier run is reused.
     */
    @Override
    public void m_8056_() {
        phase = Phase.ATTRACT;
        gatePos = null;
        herdInTimer = 0;
        leadCow = null;
        penStep = 0;
        // Picked once per run, so the fence and the gate always share one wood.
        penWood = BuilderHelpers.chooseBuildWood(npc);
        // Flag that this mimic is operating a pen gate while the goal runs.
        npc.setPenGateControl(true);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (npc.m_9236_() instanceof ServerLevel level) closeGate(level);
        npc.setPenGateControl(false);
        npc.setActivePenCenter(null);
        // Drop every lead still held when the goal ends.
        for (Animal a : targets) {
            if (a != null && a.m_6084_() && a.m_21524_() == npc) a.m_21455_(true, false);
        }
        // Only a run that stopped before reaching DONE waits PEN_COOLDOWN ticks (6000, 5 minutes)
        // before findAnimals is tried again.
        if (phase != Phase.DONE) cooldown = PEN_COOLDOWN;
        targets.clear();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        switch (phase) {
            case ATTRACT -> tickAttract(level);
            case HERD_IN -> tickHerdIn(level);
            default -> {}
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Attract phase: pick the pen site, raise the empty fence ring with its
    //  gate shut, then hand over to herd-in, which leads the animals in one
    //  at a time.
    // ═══════════════════════════════════════════════════════════════════════

    private void tickAttract(ServerLevel level) {
        // Dead animals are removed first, so the two-animal minimum counts only living ones. With
        // fewer than two, the goal ends without a pen.
        targets.removeIf(a -> !a.m_6084_());
        if (targets.size() < 2) {
            phase = Phase.DONE;
            return;
        }

        if (penCenter == null) {
            penCenter = choosePenLocation();
            if (penCenter == null) { phase = Phase.DONE; return; }
        }

        // Order matters. raisePen is what sets gatePos and places the gate open. closeGate does
        // nothing while gatePos is null, so it must come after.
        generateFencePlan();
        raisePen(level);
        closeGate(level); // start shut — it is only opened while a beast is led in
        npc.setActivePenCenter(penCenter);
        npc.m_21573_().m_26573_();

        phase = Phase.HERD_IN;
        herdInTimer = 0;
        IWOMod.LOGGER.info("[PlayerMimic] {} raised an empty pen at {} — leading {} animals in one at a time on a lead",
                npc.getLogName(), penCenter, targets.size());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Walk each beast in one at a time: leash the nearest outside animal,
    //  tow it to a point outside the gate, open the gate and back into the
    //  pen until it is inside, drop the lead, walk back out past the gate,
    //  shut the gate, and only then fetch the next one.
    // ═══════════════════════════════════════════════════════════════════════

    private void tickHerdIn(ServerLevel level) {
        // Counts every HERD_IN tick across all animals. It is checked against the whole-job cap at
        // the end.
        herdInTimer++;

        // Track how long the current sub-step (penStep) has been running,
        // resetting the counter only when the step changed since last tick.
        if (penStep != lastPenStep) { lastPenStep = penStep; penStepTimer = 0; }
        else penStepTimer++;

        double cx = penCenter.m_123341_() + 0.5;
        double cy = penCenter.m_123342_();
        double cz = penCenter.m_123343_() + 0.5;
        // Points south of the gate: where the beast is brought before going
        // in, and where the mimic walks out to afterwards.
        BlockPos bringPoint = gatePos != null ? gatePos.m_122020_(2) : penCenter;
        // If the gate cell was blocked during raisePen, gatePos stays null. Both points then fall
        // back to the pen center, and openGate and closeGate do nothing.
        BlockPos outGate = gatePos != null ? gatePos.m_122020_(3) : penCenter;

        // Runs every tick before the step logic, so penned animals are kept from the gate while it
        // stands open for the current one.
        holdPennedCows(level, cx, cy, cz);

        // Between animals (or right after starting) pick the next beast and
        // start fresh at sub-step 0.
        if (leadCow == null || !leadCow.m_6084_()) {
            leadCow = nextOutsideCow();
            penStep = 0;
            // Reset here as well. A give-up during step 0 leaves penStep at 0, which the change
            // check above would not see as a new step.
            penStepTimer = 0;
            lastPenStep = 0;
            // This also covers every remaining target having been given up on. The pen position is
            // still recorded.
            if (leadCow == null) {
                npc.m_21573_().m_26573_();
                closeGate(level); // never leave the gate open on completion
                npc.setPenPos(penCenter);
                IWOMod.LOGGER.info("[PlayerMimic] Animal pen complete at {} — {} penned one at a time, gate shut",
                        penCenter, targets.size());
                phase = Phase.DONE;
                return;
            }
        }

        switch (penStep) {
            case 0 -> {
                // Get within 8 blocks and leash it.
                npc.m_21563_().m_24946_(leadCow.m_20185_(), leadCow.m_20188_(), leadCow.m_20189_());
                // Squared distance, so it leashes from up to 8 blocks away.
                if (npc.m_20280_(leadCow) <= 8.0 * 8.0) {
                    leadCow.m_21463_(npc, true);
                    penStep = 1;
                } else if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_5624_(leadCow, 1.15); // jog over to it
                }
                if (penStepTimer > STEP_TIMEOUT) giveUpOnLeadCow(); // can't even reach it
            }
            case 1 -> {
                // Tow it to the point outside the gate (or give up walking
                // there once the step times out).
                reLeashAndTow();
                npc.m_21563_().m_24946_(bringPoint.m_123341_() + 0.5, bringPoint.m_123342_(), bringPoint.m_123343_() + 0.5);
                // Once STEP_TIMEOUT (300 ticks) passes, it moves on to step 2 from wherever it
                // stands instead of giving up on the animal.
                if (npc.m_20183_().m_123331_(bringPoint) > 4 && penStepTimer <= STEP_TIMEOUT) {
                    if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_26519_(bringPoint.m_123341_() + 0.5, bringPoint.m_123342_(), bringPoint.m_123343_() + 0.5, 1.0);
                    // break leaves only the switch, so the whole-job cap below still runs on this
                    // tick.
                    break;
                }
                // Step 2 starts next tick, because arrow cases never fall through.
                penStep = 2;
            }
            case 2 -> {
                // Open the gate and walk into the pen so the leashed cow
                // follows. If it doesn't get inside in time, give up on it.
                openGate(level);
                npc.m_21563_().m_24946_(leadCow.m_20185_(), leadCow.m_20188_(), leadCow.m_20189_());
                BlockPos back = penCenter.m_122013_(2);
                if (npc.m_20183_().m_123331_(back) > 4 && !npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5, 1.0);
                }
                reLeashAndTow();
                // Success is judged by isInsidePen on the animal's position. LEAD_IN_TIMEOUT (400)
                // gives this leg more time than the other steps.
                if (isInsidePen(leadCow)) { penStep = 3; }
                else if (penStepTimer > LEAD_IN_TIMEOUT) { giveUpOnLeadCow(); closeGate(level); }
            }
            case 3 -> {
                // The lead is dropped before walking out, so the animal stays inside rather than
                // being towed back through the gate.
                if (leadCow.m_21524_() == npc) leadCow.m_21455_(true, false); // drop it
                npc.m_21563_().m_24946_(outGate.m_123341_() + 0.5, outGate.m_123342_(), outGate.m_123343_() + 0.5);
                // Read as (gate known and mimic at least 2 blocks past the gate on z) or timed
                // out. With no gate, only the timeout moves it on.
                if (gatePos != null && npc.m_20183_().m_123343_() >= gatePos.m_123343_() + 2 || penStepTimer > STEP_TIMEOUT) penStep = 4;
                else if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_26519_(outGate.m_123341_() + 0.5, outGate.m_123342_(), outGate.m_123343_() + 0.5, 1.0);
            }
            case 4 -> {
                // The gate is shut only after the mimic has walked out, so the animal is closed in
                // and the mimic is outside.
                npc.m_21573_().m_26573_();
                closeGate(level);
                IWOMod.LOGGER.info("[PlayerMimic] {} penned a cow — gate shut, fetching the next", npc.getLogName());
                leadCow = null; // next beast is picked next tick
                penStep = 0;
            }
        }

        // GATHER_TIMEOUT * 6 = 3600 ticks. Hitting it records the pen even if some targets were
        // never brought in.
        if (herdInTimer > GATHER_TIMEOUT * 6) { // hard cap: 3 minutes for the whole job
            if (leadCow != null && leadCow.m_21524_() == npc) leadCow.m_21455_(true, false);
            closeGate(level);
            npc.setPenPos(penCenter);
            phase = Phase.DONE;
        }
    }

    /** Give up on leading a specific animal (lost, stuck, or it refused to move) and move on to the next one */
    private void giveUpOnLeadCow() {
        if (leadCow != null) {
            if (leadCow.m_21524_() == npc) leadCow.m_21455_(true, false);
            targets.remove(leadCow);
        }
        leadCow = null;
        penStep = 0;
    }

    /** While the gate is open, send any already-penned beast standing within
     *  2 blocks of it back toward the pen center, so nothing walks out
     *  through the open gate. */
    private void holdPennedCows(ServerLevel level, double cx, double cy, double cz) {
        if (gatePos == null) return;
        BlockState gateState = level.m_8055_(gatePos);
        boolean gateOpen = gateState.m_60734_() instanceof FenceGateBlock
                && gateState.m_61143_(BlockStateProperties.f_61446_);
        if (!gateOpen) return; // a shut gate needs no holding
        for (Animal a : targets) {
            if (a == leadCow || !a.m_6084_()) continue;
            if (!isInsidePen(a)) continue; // still outside the fence — left alone until its own turn
            if (a.m_20275_(gatePos.m_123341_() + 0.5, gatePos.m_123342_(), gatePos.m_123343_() + 0.5) > 4.0) continue; // not near the gate
            if (!a.m_21573_().m_26572_()) a.m_21573_().m_26519_(cx, cy, cz, 1.0);
        }
    }

    /** Keep the current beast close: re-leash it if it slipped the lead while
     *  within 10 blocks, and pull it toward the mimic when it falls more than
     *  2 blocks behind. */
    private void reLeashAndTow() {
        if (leadCow == null) return;
        // Re-leashes only within 10 blocks (squared 100). Further away the animal stays loose and
        // the step timeouts decide.
        if (leadCow.m_21524_() != npc && npc.m_20280_(leadCow) < 10.0 * 10.0) leadCow.m_21463_(npc, true);
        if (leadCow.m_21524_() == npc && leadCow.m_20280_(npc) > 2.0 * 2.0) {
            // Uses a higher speed modifier than the mimic's own 1.0 paths, so the animal can close
            // the gap.
            leadCow.m_21573_().m_5624_(npc, 1.3);
        }
    }

    /** The closest target animal still standing outside the pen */
    private Animal nextOutsideCow() {
        // Null once every living target counts as inside, which ends herding.
        Animal best = null;
        double bestDist = Double.MAX_VALUE;
        for (Animal a : targets) {
            if (!a.m_6084_() || isInsidePen(a)) continue;
            double d = a.m_20280_(npc);
            if (d < bestDist) { bestDist = d; best = a; }
        }
        return best;
    }

    /** Whether the animal stands within 3 blocks of the pen center on both axes */
    private boolean isInsidePen(Animal a) {
        // Measured from the block center: for center x = cx, positions from cx - 2.5 to cx + 3.5
        // count as inside.
        int half = (PEN_SIZE - 1) / 2;
        return Math.abs(a.m_20185_() - (penCenter.m_123341_() + 0.5)) <= half
                && Math.abs(a.m_20189_() - (penCenter.m_123343_() + 0.5)) <= half;
    }

    private void openGate(ServerLevel level) {
        if (gatePos == null) return;
        BlockState gateState = level.m_8055_(gatePos);
        // Acts only on a fence gate that is currently shut, so the sound plays once per change and
        // any other block is left alone.
        if (gateState.m_60734_() instanceof FenceGateBlock && !gateState.m_61143_(BlockStateProperties.f_61446_)) {
            level.m_7731_(gatePos, gateState.m_61124_(BlockStateProperties.f_61446_, true), 3);
            level.m_5594_(null, gatePos, SoundEvents.f_11873_, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
    }

    private void closeGate(ServerLevel level) {
        if (gatePos == null) return;
        BlockState gateState = level.m_8055_(gatePos);
        if (gateState.m_60734_() instanceof FenceGateBlock && gateState.m_61143_(BlockStateProperties.f_61446_)) {
            level.m_7731_(gatePos, gateState.m_61124_(BlockStateProperties.f_61446_, false), 3);
            level.m_5594_(null, gatePos, SoundEvents.f_11872_, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
    }

    /** Places the whole fence ring at once; the last cell of the plan becomes
     *  the gate, facing south and placed open. */
    private void raisePen(ServerLevel level) {
        // A cell already holding a block that is neither air nor replaceable is kept. If that is
        // the gate cell and it is not a fence gate, gatePos stays null.
        for (int i = 0; i < fencePlan.size(); i++) {
            BlockPos target = fencePlan.get(i);
            clearFenceCell(level, target);
            BlockState existing = level.m_8055_(target);
            if (!existing.m_60795_() && !existing.m_247087_()) { // something solid already there
                if (i == fencePlan.size() - 1 && existing.m_60734_() instanceof FenceGateBlock) gatePos = target.m_7949_();
                continue;
            }
            // Identifying the gate by index relies on fenceRing putting the gate last.
            boolean isGate = i == fencePlan.size() - 1;
            BlockState toPlace;
            if (isGate) {
                gatePos = target.m_7949_();
                toPlace = BuilderHelpers.fenceGateFor(penWood).m_49966_()
                        .m_61124_(FenceGateBlock.f_54117_, Direction.SOUTH)
                        .m_61124_(FenceGateBlock.f_53341_, true);
            } else {
                toPlace = BuilderHelpers.penFenceFor(penWood).m_49966_();
            }
            level.m_7731_(target, toPlace, 3);
        }
        // One placement sound for the whole ring, not one per cell.
        if (penCenter != null) {
            level.m_5594_(null, penCenter, BuilderHelpers.penFenceFor(penWood).m_49966_()
                    .m_60827_().m_56777_(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }

    /** Clear a fence cell AND the head space above it of clearable,
     *  unprotected obstacles */
    public static void clearFenceCell(ServerLevel level, BlockPos target) {
        BlockState existing = level.m_8055_(target);
        // At the cell itself, replaceable blocks are left because raisePen places over them.
        // Protected blocks are never broken at either height.
        if (!existing.m_60795_() && !existing.m_247087_()
                && BuilderHelpers.isClearableObstacle(existing)
                && !BuilderHelpers.isProtectedBlock(existing)) {
            level.m_46961_(target, false);
        }
        BlockPos head = target.m_7494_();
        BlockState headSt = level.m_8055_(head);
        // Head height: replaceable blocks are cleared here too
        if (!headSt.m_60795_() && (headSt.m_247087_() || BuilderHelpers.isClearableObstacle(headSt))
                && !BuilderHelpers.isProtectedBlock(headSt)) {
            level.m_46961_(head, false);
        }
    }

    /** Finds the first animal type with at least two unleashed, unpenned
     *  animals clustered together nearby, and makes sure a lead is on hand. */
    private boolean findAnimals() {
        if (npc.getInventory() == null) return false;
        AABB box = npc.m_20191_().m_82400_(SEARCH_RADIUS);
        // Cows first, then pigs, sheep and chickens.
        for (Class<? extends Animal> type : List.of(Cow.class, Pig.class, Sheep.class, Chicken.class)) {
            List<Animal> free = new ArrayList<>();
            for (Animal a : npc.m_9236_().m_45976_(type, box)) {
                // An animal already on a lead is skipped, whoever holds it.
                if (a.m_21524_() != null) continue;
                // Already penned by some mimic — leave it alone.
                if (PlayerMimic.isPennedByAnyMimic(npc.m_9236_(), a)) continue;
                free.add(a);
            }
            if (free.size() < 2) continue;
            // Cluster around the nearest free animal
            Animal nearest = free.get(0);
            for (Animal a : free) {
                if (npc.m_20280_(a) < npc.m_20280_(nearest)) nearest = a;
            }
            List<Animal> herd = new ArrayList<>();
            for (Animal a : free) {
                if (a.m_20280_(nearest) <= HERD_RADIUS_SQ) herd.add(a);
            }
            if (herd.size() < 2) continue;
            // Animals are led one at a time, so one lead is enough; craft it if missing
            if (npc.getInventory().count(Items.f_42655_) <= 0) {
                if (!MimicCrafting.craftTackFor(npc, Items.f_42655_)) return false;
                IWOMod.LOGGER.info("[PlayerMimic] {} crafted a lead from leather to pen animals", npc.getLogName());
            }
            // Keeps the first six in herd list order, not the six nearest.
            this.targets = new ArrayList<>(herd.subList(0, Math.min(herd.size(), 6))); // max 6 animals per trip
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Pen location & fencing
    // ═══════════════════════════════════════════════════════════════════════

    private BlockPos choosePenLocation() {
        // Debug mode, or no house yet: build 6 blocks north of the mimic.
        if (npc.isDebugPen() || npc.getHousePos() == null) {
            return npc.m_20183_().m_122013_(6);
        }
        return penSiteFor(npc);
    }

    /** The pen site beside the mimic's house: 11 blocks east of it, or null
     *  without a house. */
    public static BlockPos penSiteFor(PlayerMimic npc) {
        return npc.getHousePos() == null ? null : npc.getHousePos().m_7918_(11, 0, 0);
    }

    private void generateFencePlan() {
        fencePlan = fenceRing(penCenter);
    }

    /** The fence ring around {@code penCenter}, with the gate cell (middle of
     *  the south wall) moved to the end of the list. Empty for a null center. */
    public static List<BlockPos> fenceRing(BlockPos penCenter) {
        // Example for center (0,y,0): half 3, origin (-3,y,-3). x and z run 0..7, giving an 8 by 8
        // square from -3 to +4 with 28 cells, and the gate at (0,y,4).
        List<BlockPos> ring = new ArrayList<>();
        if (penCenter == null) return ring;
        int half = (PEN_SIZE - 1) / 2;
        BlockPos origin = penCenter.m_7918_(-half, 0, -half);
        int width = PEN_SIZE;
        int depth = PEN_SIZE;
        for (int x = 0; x <= width; x++) {
            for (int z = 0; z <= depth; z++) {
                boolean perimeter = x == 0 || x == width || z == 0 || z == depth;
                if (perimeter) ring.add(new BlockPos(origin.m_123341_() + x, origin.m_123342_(), origin.m_123343_() + z).m_7949_());
            }
        }
        BlockPos gate = new BlockPos(origin.m_123341_() + width / 2, origin.m_123342_(), origin.m_123343_() + depth).m_7949_();
        // Removed and re-added so the gate is the last element. BlockPos equality is by
        // coordinates, so the new instance matches.
        ring.remove(gate);
        ring.add(gate);
        return ring;
    }

    /**
     * Example: game time 36600 gives 12600 within the day, which counts as night.
     */
    private boolean isNight(ServerLevel level) {
        // Night from tick 12541 of the day; keep pen work for the day
        return level.m_46468_() % 24000L >= 12541L;
    }
}

/*
 * Keeps a stables stall or a large animal pen stocked with live animals, run by the stable master
 * for his stall or by a farmer for a pen in his faction's towns. Each start picks the stall's
 * origin, shuts an open pen gate when no mimic is inside, and gives up when the stall has no free
 * place or an errand for it is already out. With a free hunter nearby and coins for the fee, HIRE
 * mode walks to him, asks, hands over the order and pays. Otherwise FETCH mode drives a
 * LiveFetchJob itself, once he has the tack. Stopping resets the helpers and starts a cooldown.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.LiveFetchJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.social.Towns;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.phys.AABB;

public class StockStableGoal extends Goal {
    private final PlayerMimic npc;

    // The gap between excursions.
    private static final int COOLDOWN = 6_000;
    /**
     * Hunters and open errands are searched in a box around the npc, grown by this many blocks on
     * each side, so the reach is a 97-block cube rather than a sphere.
     */
    private static final int HIRE_RANGE = 48;
    /**
     * The coins he must hold before HIRE is chosen, and which he pays once the hunter takes the
     * order.
     */
    private static final int HIRE_FEE = 12;
    /**
     * HIRE ends once this many ticks have passed, which is 30 seconds at 20 ticks a second.
     */
    private static final int HIRE_LIMIT = 600;
    /**
     * It is squared before the comparison because distances are squared, so 3 blocks becomes 9.
     */
    private static final double AT_HUNTER = 3.0;

    private enum Mode { HIRE, FETCH, DONE }

    private final LiveFetchJob job = new LiveFetchJob("StableMaster");
    private final Approach walk = new Approach();
    private final Parley talk = new Parley();

    /**
     * Setting DONE makes m_8045_ return false, so the goal stops at its next check.
     */
    private Mode mode = Mode.DONE;
    private PlayerMimic hunter = null;
    /**
     * Set to the first kind in the list from LiveFetchJob.shortOf, and used in the speech and in
     * the hunter's order.
     */
    private Class<? extends Animal> wanted = null;

    private BlockPos origin = null;
    private BuildingType kind = BuildingType.STABLES;
    private int hireTick = 0;
    /**
     * Counted down only inside m_8036_, once per poll, and refilled in m_8041_.
     */
    private int cooldown = 0;

    // Set once the hunter has taken the order and been paid.
    private boolean engaged = false;

    public StockStableGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE and LOOK keep goals that claim the same flags from running beside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // With the debug flag set, the cooldown is skipped and is not counted down.
        if (!npc.isDebugStable() && cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.getInventory() == null) return false;

        boolean master = npc.getRole() == MimicRole.STABLE_MASTER;
        // A stable master is never treated as a farmer, so he always takes the stall branch.
        boolean farmer = !master && FactionRoster.covers(npc, FactionJob.FARMER);
        if (!master && !farmer) return false;

        // The master stocks his own stables stall; a farmer stocks a large pen
        // in his faction's towns.
        if (master) {
            var stall = ShopStall.stallOf(npc);
            if (stall == null || stall.type() != BuildingType.STABLES) return false;
            this.origin = stall.origin();
            this.kind = BuildingType.STABLES;
        } else {
            this.origin = penOfMyTown(level);
            this.kind = BuildingType.ANIMAL_PEN_LARGE;
        }
        if (origin == null) return false;
        // Retagged on every start because the same job serves both roles.
        job.retag(master ? "StableMaster" : "Farmer");

        // Done before the checks below, so an open gate is shut even when the stall is full.
        shutGateIfClear(level, origin, kind);

        if (LiveFetchJob.freeStall(level, origin, kind) == null) return false;    // full
        // An errand already out for this origin blocks a second purchase.
        if (errandOut(level)) return false;                    // one purchase at a time

        this.hunter = findHunter(level);
        if (hunter != null && npc.getCoins() >= HIRE_FEE) {
            this.wanted = LiveFetchJob.shortOf(level, origin, kind).get(0);
            this.mode = Mode.HIRE;
            this.hireTick = 0;
            // The walk is reset so no give-up from an earlier hire carries over.
            this.walk.reset();
            if (npc.isDebugShopkeeper()) walk.loud();
            return true;
        }

        // No hunter to hire: fetch an animal himself, which needs the tack
        // in his inventory or crafted now.
        if (npc.getInventory().count(Items.f_42655_) <= 0
                && !MimicCrafting.craftTackFor(npc, Items.f_42655_)) return false;

        var quarry = LiveFetchJob.findFree(level, npc, origin, null, kind);
        if (quarry == null) return false;
        // If the job refuses to start, the goal does not run and the cooldown does not begin.
        if (!job.start(level, npc, quarry, origin, kind)) return false;
        this.mode = Mode.FETCH;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The role is checked again each tick, so a mimic who loses the role stops mid-errand.
        if (npc.getRole() != MimicRole.STABLE_MASTER
                && !FactionRoster.covers(npc, FactionJob.FARMER)) return false;
        return switch (mode) {
            case HIRE -> hunter != null && hunter.m_6084_() && hireTick < HIRE_LIMIT;
            // FETCH runs only while the job is in a working state; IDLE, DONE and FAILED all end
            // it.
            case FETCH -> job.state() != LiveFetchJob.State.DONE
                    && job.state() != LiveFetchJob.State.FAILED
                    && job.state() != LiveFetchJob.State.IDLE;
            case DONE -> false;
        };
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { mode = Mode.DONE; return; }
        switch (mode) {
            case HIRE -> tickHire(level);
            case FETCH -> job.tick(level, npc);
            default -> {}
        }
    }

    @Override
    public void m_8041_() {
        job.reset(npc);
        walk.reset();
        talk.reset();
        this.engaged = false;
        npc.m_21573_().m_26573_();
        this.hunter = null;
        this.wanted = null;
        this.mode = Mode.DONE;
        // Example: a farmer waits 1,200 polls before trying again, while a stable master waits
        // 6,000.
        this.cooldown = kind == BuildingType.ANIMAL_PEN_LARGE ? 1_200 : COOLDOWN;
        // The debug flag is cleared only for the stable master, so a farmer keeps it on his pen.
        if (kind != BuildingType.ANIMAL_PEN_LARGE) npc.setDebugStable(false);
    }

    // The hire: he walks to the hunter, asks for the wanted animal, pays the
    // fee and sends him out.
    private void tickHire(ServerLevel level) {
        hireTick++;
        if (hunter == null || !hunter.m_6084_()) { mode = Mode.DONE; return; }
        // Example: at 4 blocks the squared distance of 16 is above 9, so he keeps walking.
        if (npc.m_20280_(hunter) > AT_HUNTER * AT_HUNTER) {
            walk.to(level, npc, hunter.m_20183_(), 1.1, AT_HUNTER);
            if (walk.gaveUp()) mode = Mode.DONE;
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(hunter.m_20185_(), hunter.m_20188_(), hunter.m_20189_());
        // While say returns false the tick returns here, so the same line is tried again on each
        // later tick until it finishes.
        if (!talk.say(0, npc, Component.m_237110_("speech.insanitywithothers.stable.hire",
                Component.m_237113_(LiveFetchJob.kindName(wanted))))) return;

        // Each tick repeats until the hunter's reply finishes, so this guard makes the order and
        // the payment happen once.
        if (!engaged) {
            if (!hunter.takeStableOrder(wanted, origin, npc, HIRE_FEE)) {
                // Sent on another errand since we looked — stand down.
                IWOMod.LOGGER.info("[StableMaster] {} found {} already out on an errand",
                        npc.getBaseName(), hunter.getBaseName());
                mode = Mode.DONE;
                return;
            }
            // The coins move only after the hunter has accepted, so a refusal costs nothing.
            npc.payTo(hunter, HIRE_FEE);
            this.engaged = true;
            IWOMod.LOGGER.info(
                    "[StableMaster] {} HIRED {} for {} coin to fetch a live {} to the stables at {}",
                    npc.getBaseName(), hunter.getBaseName(), HIRE_FEE,
                    LiveFetchJob.kindName(wanted), origin.m_123344_());
        }
        if (!talk.say(1, hunter, Component.m_237115_("speech.insanitywithothers.stable.hire_accept"))) return;

        // The hire ends here; after this the hunter carries the errand.
        mode = Mode.DONE;
    }

    // A built large pen in the farmer's faction: the town he lives in first,
    // then the faction's other towns.
    private BlockPos penOfMyTown(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) return null;
        // Falls back to where he stands when he has no house.
        BlockPos where = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        Towns.Town mine = Towns.at(level, f, where);
        List<Towns.Town> look = new ArrayList<>();
        if (mine != null) look.add(mine);
        for (var t : Towns.of(level, f)) {
            // His own town is skipped by id because it was already added first.
            if (mine != null && t.id().equals(mine.id())) continue;
            look.add(t);
        }
        // Returns the first built large pen found, going through the towns in order and then the
        // plots in plan order.
        for (var t : look) {
            for (var p : t.plan().getPlots()) {
                if (p.built() && p.type() == BuildingType.ANIMAL_PEN_LARGE) return p.origin();
            }
        }
        return null;
    }

    // A pen gate left standing open is shut again, but only while no mimic
    // is inside the stall.
    private void shutGateIfClear(ServerLevel level, BlockPos origin, BuildingType kind) {
        // A stables stall gets null here, so only large pens have their gates shut.
        var stall = kind == BuildingType.ANIMAL_PEN_LARGE
                ? BuildingGenerator.penStall(level, origin) : null;
        if (stall == null) return;
        var st = level.m_8055_(stall.gate());
        if (!(st.m_60734_() instanceof FenceGateBlock)) return;
        if (!st.m_61143_(FenceGateBlock.f_53341_)) return;
        // Any mimic inside the stall's box leaves the gate open, so no one is shut in.
        if (!level.m_45976_(PlayerMimic.class, stall.box()).isEmpty()) return;
        LiveFetchJob.setGate(level, stall.gate(), false);
        IWOMod.LOGGER.info("[{}] {} shut the pen gate at {} — it was standing open",
                npc.getRole() == MimicRole.STABLE_MASTER ? "StableMaster" : "Farmer",
                npc.getBaseName(), stall.gate().m_123344_());
    }

    // The nearest living, free hunter in range who is not already on a stable
    // errand and, if this mimic has a faction, belongs to the same one.
    private PlayerMimic findHunter(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        PlayerMimic best = null;
        double bd = Double.MAX_VALUE;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(npc.m_20183_()).m_82400_(HIRE_RANGE),
                o -> o != npc && o.m_6084_() && !o.isCaptive()
                        && o.getRole() == MimicRole.HUNTER)) {
            // Hunters who already carry a stable order are skipped, whatever stall it is for.
            if (m.getStableOrder() != null) continue;          // already on an errand
            Faction theirs = mgr.getFactionOf(m.m_20148_());
            // With a faction he only hires from it; without one he hires anyone.
            if (mine != null && (theirs == null || !mine.getId().equals(theirs.getId()))) continue;
            double d = npc.m_20280_(m);
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }

    // Someone nearby is already out on a stable errand for this same stall.
    private boolean errandOut(ServerLevel level) {
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(npc.m_20183_()).m_82400_(HIRE_RANGE),
                o -> o != npc && o.m_6084_() && o.getStableOrder() != null)) {
            // An errand counts only if its stall position equals this origin, so errands for other
            // stalls do not block.
            if (origin.equals(m.getStableOrderAt())) return true;
        }
        return false;
    }
}

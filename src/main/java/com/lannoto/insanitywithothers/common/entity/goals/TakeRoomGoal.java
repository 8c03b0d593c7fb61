package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A homeless mimic walks to the nearest inn with a free room, asks the keeper, pays the rent and
 * moves into the rented bed. If he is turned away, he walks back out.
 */
public class TakeRoomGoal extends Goal {
    private final PlayerMimic npc;

    // He looks for an inn no farther than this.
    private static final double LOOK_RANGE = 48.0;
    // He stops this far from the reception and talks from there.
    private static final double AT_DESK = 2.0;
    // The keeper counts as at the desk within this distance of it.
    private static final double KEEPER_AT_DESK = 3.5;
    // He has reached his room within this distance of the bed.
    private static final double AT_BED = 1.8;
    // Give up a walk after this many ticks.
    private static final int LEG_PATIENCE = 600;
    // He waits this long at the desk for the keeper to come before he leaves.
    private static final int DESK_PATIENCE = 300;

    private enum Step { TO_DESK, ASKING, TO_ROOM, LEAVING, DONE }

    private final Approach walk = new Approach();
    private final Parley talk = new Parley();
    private Step step = Step.DONE;
    private PlayerMimic keeper = null;
    private BlockPos desk = null;
    private BlockPos room = null;
    private BlockPos keeperInn = null;
    private BlockPos leaveTo = null;
    private int legTicks = 0;
    private int waitTicks = 0;

    // Ticks until the next check whether to look for an inn, so the check
    // is not done every tick.
    private int recheck = 0;
    private static final int RECHECK = 40;

    public TakeRoomGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The full check runs on one call in RECHECK + 1: with 40, once every 41 calls.
        if (recheck > 0) { recheck--; return false; }
        recheck = RECHECK;
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        if (npc.m_5448_() != null) return false;
        if (npc.isInnkeeper()) return false;           // he runs the inn, he does not let it
        if (npc.hasHouse()) return false;              // he has a roof
        if (!npc.workAllowed(1)) return false;

        if (!npc.innIsWorthTrying()) return false;

        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        return findInn(level);
    }

    @Override
    public boolean m_8045_() {
        // Leaving after a refusal no longer needs the keeper.
        if (step == Step.LEAVING) return !npc.isCaptive();
        // Losing the keeper during the walk or the talk ends the goal. LEAVING is exempt above
        // because refused clears the keeper.
        return step != Step.DONE
                && keeper != null
                && keeper.m_6084_()
                && !npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        // keeper and desk were set by findInn just before this, so the log line can read them.
        this.legTicks = 0;
        this.waitTicks = 0;
        this.walk.reset();
        if (npc.isDebugShopkeeper()) walk.loud();
        IWOMod.LOGGER.info("[Inn] {} is homeless and is going to {}'s inn to take a room ({})",
                npc.getBaseName(), keeper.getBaseName(), desk.m_123344_());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();
        this.step = Step.DONE;
        this.keeper = null;
        this.keeperInn = null;
        this.leaveTo = null;
        this.room = null;
    }

    // The nearest inn where a room is actually free.
    private boolean findInn(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        PlayerMimic best = null;
        double bestDist = Double.MAX_VALUE;

        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(LOOK_RANGE),
                o -> o != npc && o.m_6084_()
                        && o.isInnkeeper()
                        && o.getInnOrigin() != null)) {
            if (mgr.areEnemies(npc.m_20148_(), m.m_20148_())) continue;   // no rooms from enemies
            // Vacancy is checked again at the desk, because the room can be taken during the walk.
            if (m.firstFreeRoom() == null) continue;                      // no vacancy, no walk
            double d = npc.m_20280_(m);
            if (d < bestDist) { bestDist = d; best = m; }
        }
        if (best == null) return false;

        this.keeper = best;
        this.keeperInn = best.getInnOrigin();
        // desk is the spot where the guest stands, not the keeper's position.
        this.desk = BuildingGenerator.innReception(keeperInn).stand();
        this.step = Step.TO_DESK;
        return true;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        switch (step) {
            case TO_DESK -> tickToDesk(level);
            case ASKING -> tickAsking(level);
            case TO_ROOM -> tickToRoom(level);
            case LEAVING -> tickLeaving(level);
            default -> {}
        }
    }

    // He was turned away before he paid: note the refusal and walk back out
    // of the inn if there is a way out.
    private void refused(ServerLevel level) {
        npc.noteInnRefused();
        this.keeper = null;
        // The keeper is cleared first; the LEAVING step never reads him.
        this.leaveTo = wayOut(level);
        // With no way out, he stops where he stands.
        if (leaveTo == null) { step = Step.DONE; return; }
        this.legTicks = 0;
        this.walk.reset();
        step = Step.LEAVING;
    }

    /** Outside from where he stands: the catalogued door nearest to him,
     *  stepped two blocks clear of the doorway where he can stand there.
     *  Null when the inn is not catalogued or he is not inside it. */
    private BlockPos wayOut(ServerLevel level) {
        BlockPos origin = keeperInn;
        if (origin == null) return null;
        var known = BuildingAtlas.get(level).forPlot(level, origin, BuildingType.INN);
        if (known == null || known.doors().isEmpty()) return null;
        if (!known.contains(npc.m_20183_())) return null;   // not inside -> nothing to leave
        KnownBuilding.Doorway best = null;
        double bestDist = Double.MAX_VALUE;
        for (var d : known.doors()) {
            double dist = d.inside().m_123331_(npc.m_20183_());
            if (dist < bestDist) { bestDist = dist; best = d; }
        }
        if (best == null) return null;
        // ax and az give the outward step through the door. A door at x=10 with its outside at
        // x=11 gives ax=1, so the clear spot is at x=13.
        int ax = best.outside().m_123341_() - best.door().m_123341_();
        int az = best.outside().m_123343_() - best.door().m_123343_();
        BlockPos clear = best.outside().m_7918_(ax * 2, 0, az * 2);
        // Falls back to the block just outside the door when the farther spot cannot be stood on.
        return BuilderHelpers.canStandAt(level, clear) ? clear : best.outside();
    }

    private void tickLeaving(ServerLevel level) {
        if (npc.m_20183_().m_123314_(leaveTo, 1.8)) {
            npc.m_21573_().m_26573_();
            IWOMod.LOGGER.info("[Inn] {} was turned away and has left the inn", npc.getBaseName());
            step = Step.DONE;
            return;
        }
        walk.to(level, npc, leaveTo, 1.0, 1.5);
        // legTicks rises only while walking, so a leg lasts at most LEG_PATIENCE (600) ticks.
        if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
            // Could not reach the street — give up where he stands.
            IWOMod.LOGGER.info("[Inn] {} was turned away but could not find its way back out", npc.getBaseName());
            step = Step.DONE;
        }
    }

    private void tickToDesk(ServerLevel level) {
        if (npc.m_20183_().m_123314_(desk, AT_DESK)) {
            npc.m_21573_().m_26573_();
            step = Step.ASKING;
            waitTicks = 0;
            talk.reset();
            return;
        }
        walk.to(level, npc, desk, 1.0, 1.5);
        if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
            IWOMod.LOGGER.info("[Inn] {} could not reach the reception at {} — giving up on the inn",
                    npc.getBaseName(), desk.m_123344_());
            // An unreachable desk is noted like a refusal, but he does not try to walk out.
            npc.noteInnRefused();
            step = Step.DONE;
        }
    }

    private void tickAsking(ServerLevel level) {
        // He faces the centre of the block above the desk spot.
        npc.m_21563_().m_24946_(desk.m_123341_() + 0.5, desk.m_123342_() + 1, desk.m_123343_() + 0.5);
        npc.m_21573_().m_26573_();

        // waitTicks is reset only on arriving at the desk, so if the keeper leaves again the count
        // carries on.
        if (!keeper.m_20183_().m_123314_(desk, KEEPER_AT_DESK)) {
            // The keeper is not at the desk. Wait a while, then leave —
            // standing there forever with nobody to ask is worse than no
            // room at all.
            if (++waitTicks > DESK_PATIENCE) {
                IWOMod.LOGGER.info("[Inn] {} waited at the desk and nobody came — no room tonight",
                        npc.getBaseName());
                refused(level);
            }
            return;
        }

        // When the keeper is at the desk, talk:
        if (!talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.inn.ask"))) return;

        // Rent and room are read again after asking, since the room seen in findInn may be gone.
        int rent = keeper.getRoomRent();
        BlockPos free = keeper.firstFreeRoom();
        if (free == null) {
            if (!talk.say(1, keeper, Component.m_237115_("speech.insanitywithothers.inn.full"))) return;
            IWOMod.LOGGER.info("[Inn] {} turned {} away — no free rooms", keeper.getBaseName(), npc.getBaseName());
            refused(level);
            return;
        }
        if (npc.getCoins() < rent) {
            if (!talk.say(1, keeper,
                    Component.m_237110_("speech.insanitywithothers.inn.price", rent))) return;
            IWOMod.LOGGER.info("[Inn] {} could not afford {}'s room at {} coin a night — it has {}",
                    npc.getBaseName(), keeper.getBaseName(), rent, npc.getCoins());
            refused(level);
            return;
        }
        if (!talk.say(1, keeper,
                Component.m_237110_("speech.insanitywithothers.inn.welcome", rent))) return;

        // The purse passes here, before he goes anywhere — nothing moves until it moves.
        if (!npc.payTo(keeper, rent)) {
            // A failed payment ends as a refusal, and no room is rented.
            refused(level);
            return;
        }
        // The room is rented only after the coins have moved.
        keeper.rentRoomTo(npc.m_20148_(), free);
        this.room = free;

        // The rented bed and the inn become his bed and home.
        npc.setBedPos(free);
        // His home becomes the inn's origin, while his bed is the room itself.
        npc.setHousePos(keeper.getInnOrigin());
        // Paid lodging counts as a stone-tier house.
        npc.setHouseTier(HouseTier.STONE.level);
        // Clear any unfinished plan to build his own house.
        npc.setHouseScale(-1);
        npc.setBuildOrigin(null);
        npc.setBuildResumeIndex(-1);
        npc.speak(Component.m_237115_("speech.insanitywithothers.inn.thanks"));
        IWOMod.LOGGER.info("[Inn] {} PAID {} {} coin for the room at {} — checked in",
                npc.getBaseName(), keeper.getBaseName(), rent, free.m_123344_());
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.7F, 1.1F);

        // legTicks is reset so the walk to the room gets its own LEG_PATIENCE.
        this.legTicks = 0;
        this.walk.reset();
        step = Step.TO_ROOM;
    }

    private void tickToRoom(ServerLevel level) {
        if (npc.m_20183_().m_123314_(room, AT_BED)) {
            npc.m_21573_().m_26573_();
            IWOMod.LOGGER.info("[Inn] {} moved into its room at {} — it lives at the inn now",
                    npc.getBaseName(), room.m_123344_());
            step = Step.DONE;
            return;
        }
        walk.to(level, npc, room, 1.0, 1.5);
        if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
            // He has paid but cannot reach his room; the room stays his.
            IWOMod.LOGGER.info("[Inn] {} PAID for the room at {} but could not reach it",
                    npc.getBaseName(), room.m_123344_());
            step = Step.DONE;
        }
    }
}

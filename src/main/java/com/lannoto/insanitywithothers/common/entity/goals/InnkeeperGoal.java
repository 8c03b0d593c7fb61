package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;

public class InnkeeperGoal extends Goal {

    // =========================================================
    //  Tuning
    // =========================================================

    /** Stand-point within this of the desk counts as minding it. */
    private static final double AT_DESK = 1.6D;
    private static final double DESK_SLACK = 2.5D;
    /** Reach for talking to a tenant at the door. */
    private static final double FACE = 2.4D;
    /** Ticks allowed for one walk before giving up. */
    private static final int LEG_PATIENCE = 600;
    /** Ticks spent trying to reach a tenant before the room is freed regardless. */
    private static final int EVICT_PATIENCE = 400;
    /** A tenant farther away than this counts as not here. */
    private static final double IN_PERSON_RANGE = 40D;
    /** Ticks spent asking a player tenant before the rent is written off (200 = 10s). */
    private static final int ASK_PATIENCE = 200;
    private int askedFor = 0;

    // =========================================================
    //  State
    // =========================================================

    /** A player tenant within this is asked for the rent in chat. */
    private static final double FACE_TO_FACE = 4.0D;
    /** Ticks before the next rent call after one ends (600 = 30s). */
    private static final int CALL_COOLDOWN = 600;
    private long nextCallAllowed = 0L;
    /** Ticks between checks of whether the goal can start (40 = 2s). */
    private static final int RECHECK = 40;
    private final PlayerMimic npc;

    private enum Step {
        /** Going to stand behind the counter. */
        TO_DESK,
        /** Minding the desk. */
        MINDING,
        /** Walking to a tenant to ask for the rent. */
        TO_TENANT,
        DONE
    }

    private final Approach walk = new Approach();
    private static final int PAID = 1;
    private static final int UNPAID = 2;
    private Step step = Step.DONE;
    /** The desk block looked at, and the spot to stand on while minding it. */
    private BlockPos desk = null, stand = null;

    /** The room whose rent is being collected; null when there is none. */
    private BlockPos owed = null;
    /** Whether the arrival at the tenant's door has been logged. */
    private boolean arrived = false;
    /** 0 = undecided, PAID or UNPAID; decided once per call. */
    private int outcome = 0;

    private int legTicks = 0;
    /** Ticks spent walking to one tenant. */
    private int evictTicks = 0;
    /** Ticks until the next start check. */
    private int recheck = 0;
    /** The lines spoken at the tenant's door. */
    private final Parley talk = new Parley();

    public InnkeeperGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // =========================================================
    //  Start / stop
    // =========================================================

    @Override
    public boolean m_8036_() {
        // The full checks run only once every RECHECK + 1 calls; the calls in between return false
        // straight away.
        if (recheck > 0) {
            recheck--;
            return false;
        }
        recheck = RECHECK;
        if (!npc.isInnkeeper() || npc.getInnOrigin() == null) return false;
        if (npc.isCaptive()) return false;
        if (npc.isRestingInBed()) return false;
        if (npc.m_5448_() != null) return false;
        // Raids and expeditions come before the desk.
        if (npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel)) return false;

        // The desk and stand-spot are worked out again from the inn origin on every start, so they
        // follow the current reception room.
        var room = BuildingGenerator.innReception(npc.getInnOrigin());
        this.desk = room.desk();
        this.stand = room.stand();
        this.step = Step.TO_DESK;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Reaching DONE from any step ends the goal. The stand != null test keeps the tick
        // handlers from working with a missing stand-spot.
        return step != Step.DONE && stand != null && npc.isInnkeeper() && !npc.isCaptive()
                && npc.m_5448_() == null;
    }

    @Override
    public void m_8056_() {
        this.legTicks = 0; this.evictTicks = 0;
        walk.reset();
        if (npc.isDebugShopkeeper()) walk.loud();
        IWOMod.LOGGER.info("[Inn] {} is going to mind the desk at its inn ({})", npc.getBaseName(), stand.m_123344_());
    }

    @Override
    public void m_8041_() {
        // A rent call cut short here is simply dropped. nextCallAllowed is not moved, so a due
        // room can be taken up again on the next run.
        npc.m_21573_().m_26573_();
        walk.reset();

        step = Step.DONE;
        owed = null;
        askedFor = 0;
    }

    // =========================================================
    //  Tick
    // =========================================================

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            step = Step.DONE;
            return;
        }

        // A room that is due is taken up whenever no rent call is under way and the cooldown has passed.
        if (step != Step.TO_TENANT && level.m_46467_() >= nextCallAllowed) {
            BlockPos due = npc.roomNeedingAVisit();
            if (due != null) { owed = due; step = Step.TO_TENANT;
                evictTicks = 0; legTicks = 0; arrived = false; outcome = 0;
                walk.reset(); talk.reset();
                IWOMod.LOGGER.info("[Inn] {} is going to the room at {} to ask for the rent", npc.getBaseName(), owed.m_123344_()); }
        }

        switch (step) {
            case TO_DESK ->       tickToDesk(level);
            case MINDING ->       tickMinding(level);
            case TO_TENANT ->     tickRentCall(level);
            default ->            {}
        }
    }

    /** Walk to the stand-spot behind the desk; give up if it cannot be reached. */
    private void tickToDesk(ServerLevel level) {
        // AT_DESK (1.6) is tighter than DESK_SLACK (2.5) so that small drift while minding does
        // not bounce him between the two steps.
        if (npc.m_20183_().m_123314_(stand, AT_DESK)) {
            npc.m_21573_().m_26573_();
            step = Step.MINDING;
            IWOMod.LOGGER.info("[Inn] {} is AT the reception desk — the inn is open ({} room(s) free)", npc.getBaseName(), freeRooms());
            return;
        }
        walk.to(level, npc, stand, 1.0D, 1.5D);
        if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
            IWOMod.LOGGER.info("[Inn] {} could not reach its own reception desk at {}", npc.getBaseName(), stand.m_123344_());
            step = Step.DONE;
        }
    }

    /** Stay on the stand-spot; drifting too far off it sends him back to the desk. */
    private void tickMinding(ServerLevel level) {
        if (!npc.m_20183_().m_123314_(stand, DESK_SLACK)) {
            legTicks = 0; walk.reset();
            step = Step.TO_DESK;
            return;
        }
        // Face the desk block.
        npc.m_21573_().m_26573_();
        // The +0.5 offsets aim at the block's centre, and +1.0 aims at its top face.
        npc.m_21563_().m_24946_(desk.m_123341_() + 0.5D, desk.m_123342_() + 1.0D, desk.m_123343_() + 0.5D);
    }

    // =========================================================
    //  Going for the rent
    // =========================================================

    /**
     *  Goes to the tenant of the owed room and asks for the rent. A player tenant is asked in chat;
     *  a mimic tenant is spoken to at the door and evicted if it cannot pay. A tenant who is absent
     *  or cannot be reached loses the room.
     */
    private void tickRentCall(ServerLevel level) {
        if (owed == null) { backToDesk(); return; }

        UUID id = npc.roomTenant(owed);
        if (id == null) { backToDesk(); return; }                // nobody holds the room
        // This is null unless the tenant id resolves to a living PlayerMimic in this level. A
        // player tenant is looked up separately below.
        PlayerMimic mimic = level.m_8791_(id) instanceof PlayerMimic m && m.m_6084_() ? m : null;

        // A player's room: the player is asked in chat.
        if (npc.isPlayerRoom(owed)) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null) { backToDesk(); return; }            // the player is not online
            // This is a squared distance, so it is compared with FACE_TO_FACE squared (16).
            double distSq = npc.m_20280_(player);
            if (distSq > FACE_TO_FACE * FACE_TO_FACE) {
                // 1600 is 40 squared, the same limit as IN_PERSON_RANGE.
                if (distSq > 1600D) {
                    // Too far off to be asked: the rent is written off.
                    markMissedPlayerRoom();
                    return;
                }
                // legTicks keeps counting across ticks of this call; it is cleared when a call
                // starts and by backToDesk.
                if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) { markMissedPlayerRoom(); return; }
                walk.to(level, npc, player.m_20183_(), 1.0D, 1.5D);
                npc.m_21563_().m_24960_(player, 30f, 30f);
                return;
            }
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24960_(player, 30f, 30f);
            // The request is repeated in chat every 60 ticks while he waits.
            if (++askedFor % 60 == 1) {
                player.m_5661_(Component.m_237110_(
                        "chat.insanitywithothers.inn.rent_due", new Object[]{npc.getBaseName(), npc.getRoomRent()}), false);
            }
            if (askedFor < ASK_PATIENCE) return;
            markMissedPlayerRoom();                              // after ASK_PATIENCE ticks the rent is written off
            return;
        }

        // A mimic tenant who is not loaded, is dead, or is more than 40 blocks away (1600 squared)
        // counts as absent.
        if (mimic == null || npc.m_20280_(mimic) > IN_PERSON_RANGE * IN_PERSON_RANGE) {
            if (npc.noteMissedRent(owed)) {
                if (npc.isPlayerRoom(owed)) {
                    IWOMod.LOGGER.info("[Inn] {} wrote off an unpaid player room at {}", npc.getBaseName(), owed.m_123344_());
                    npc.chargeUnpaidRent(owed);
                } else {
                    IWOMod.LOGGER.info("[Inn] {} re-let the room at {} — its tenant is not here to be told", npc.getBaseName(), owed.m_123344_());
                    npc.evictFrom(owed);
                }
            }
            backToDesk();
            return;
        }
        // FACE is compared squared (2.4 * 2.4 = 5.76).
        if (npc.m_20280_(mimic) > FACE * FACE || !npc.m_142582_(mimic)) {
            npc.m_21563_().m_24946_(mimic.m_20185_(), mimic.m_20188_(), mimic.m_20189_());
            // Stay inside the inn while closing in on the tenant.
            KnownBuilding where = BuildingAtlas.get(level).forPlot(level, npc.getInnOrigin(), BuildingType.INN);
            // If he has left the inn, he goes back to the stand-spot first. Otherwise he heads to
            // the room and, once within 2.5 blocks of it, to the tenant.
            if (where != null && !where.contains(npc.m_20183_())) walk.to(level, npc, stand, 1.1D, 1.5D);
            else if (!npc.m_20183_().m_123314_(owed, 2.5D))
                npc.m_21573_().m_26519_(owed.m_123341_() + 0.5, owed.m_123342_(), owed.m_123343_() + 0.5, 1.1D);
            else npc.m_21573_().m_5624_(mimic, 1.1D);
            // evictTicks counts only ticks spent closing in. After EVICT_PATIENCE of them the room
            // is freed even though the tenant never heard why.
            if (walk.gaveUp() || ++evictTicks > EVICT_PATIENCE) {
                IWOMod.LOGGER.info("[Inn] {} could not get to {} to turn it out — freeing the room anyway",
                        npc.getBaseName(), mimic.getBaseName());
                npc.evictFrom(owed);
                backToDesk();
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(mimic.m_20185_(), mimic.m_20188_(), mimic.m_20189_());

        // Ask for the rent; whether it is paid is decided once.
        if (!arrived) {
            arrived = true;
            IWOMod.LOGGER.info("[Inn] {} is at {}'s door and is asking for the rent", npc.getBaseName(), mimic.getBaseName());
        }
        // Each line waits until talk.say reports true; until then the tick returns here and
        // resumes next tick.
        if (!talk.say(0, npc, Component.m_237110_(
                "speech.insanitywithothers.inn.rent_due", new Object[]{npc.getRoomRent()}))) return;

        // The outcome is fixed on the first pass so that takeRentFor runs once per call, however
        // many ticks the replies take.
        if (outcome == 0) outcome = npc.takeRentFor(owed) ? PAID : UNPAID;
        if (outcome == PAID) {
            if (!talk.say(1, mimic, Component.m_237115_(
                    "speech.insanitywithothers.inn.rent_paid"))) return;
            level.m_5594_(null, mimic.m_20183_(), SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.7F, 1.0F);
            backToDesk();
            return;
        }

        // Unpaid: the tenant is evicted.
        if (!talk.say(1, mimic, Component.m_237115_(
                "speech.insanitywithothers.inn.cannot_pay"))) return;
        if (!talk.say(2, npc, Component.m_237110_(
                "speech.insanitywithothers.inn.evicted", new Object[]{npc.getRoomRent()}))) return;
        npc.noteMissedRent(owed);
        IWOMod.LOGGER.info("[Inn] {} EVICTED {} from the room at {} — {} coin a night unpaid",
                npc.getBaseName(), mimic.getBaseName(), owed.m_123344_(), npc.getRoomRent());
        level.m_5594_(null, mimic.m_20183_(), SoundEvents.f_12626_,
                SoundSource.BLOCKS, 0.8F, 1.0F);
        npc.evictFrom(owed);
        backToDesk();
    }

    /** A player's rent went unpaid: write it off if the room is due for that, otherwise just note it. */
    private void markMissedPlayerRoom() {
        // The rent is charged only when noteMissedRent reports true. Otherwise the room keeps its
        // mark and is visited again once CALL_COOLDOWN has passed.
        if (npc.noteMissedRent(owed)) {
            IWOMod.LOGGER.info("[Inn] {} wrote off an unpaid player room at {}", npc.getBaseName(), owed.m_123344_());
            npc.chargeUnpaidRent(owed);
        } else {
            IWOMod.LOGGER.info("[Inn] {} could not collect on the room at {} — a mark against it, and it will come back",
                    npc.getBaseName(), owed.m_123344_());
        }
        backToDesk();
    }

    /**
     * Ends a rent call and heads back to the desk. The next call waits CALL_COOLDOWN ticks, so an
     * unpaid room is not visited again straight away.
     */
    private void backToDesk() {
        askedFor = 0;
        legTicks = 0;
        // The cooldown is set from the current game time: a call ending at time 1000 allows the
        // next one from 1600.
        if (npc.m_9236_() != null) {
            nextCallAllowed = npc.m_9236_().m_46467_() + CALL_COOLDOWN;
        }
        owed = null;
        arrived = false; outcome = 0; evictTicks = 0; legTicks = 0;
        walk.reset(); talk.reset();
        // Going back to TO_DESK is harmless when he is already there, because tickToDesk turns it
        // into MINDING as soon as he is within AT_DESK.
        step = Step.TO_DESK;
    }

    private int freeRooms() {
        int n = 0;
        // Only beds without a tenant are counted; an inn with no beds reports 0.
        for (BlockPos bed : npc.innBeds()) if (npc.roomTenant(bed) == null) n++;
        return n;
    }
}

package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.social.Bargain;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * EXPLORER autonomy as a multi-mission enterprise.
 *
 *   SPY      — scout and assess a rival faction's territory.
 *   HERD     — drive a wild animal home.
 *   CAMPSITE — pitch a tent at a wild site.
 *   RECRUIT  — court another mimic: talk them round, charm them,
 *              or HIRE them on with coin.
 *
 * THE PARTY: an explorer who wanders in numbers. On departure they gather
 * nearby idle fellow EXPLORERs as a loose following. The party trails the
 * leader, then disperses when the trip ends.
 *
 * Three phases — TRAVEL (walk to the site), ACT (the mission), RETURN.
 */
public class ExploreGoal extends Goal {

    private final PlayerMimic npc;

    private enum Mission { RECRUIT, SPY, CAMPSITE, HERD }
    private enum Phase { TRAVEL, ACT, RETURN, DONE }

    /**
     * 4000 ticks of cooldown and an 8000-tick cap on trip time.
     */
    private static final int TRIP_COOLDOWN = 20 * 200;
    private static final int TRIP_TIMEOUT  = 20 * 400;

    /** Idle explorers within this drift to form the party. */
    private static final double PARTY_RANGE = 10.0;
    /** Cap on the party size, leader included. */
    private static final int MAX_PARTY = 4;
    /** Longest stride toward a far destination. */
    private static final double WANDER_STEP = 24.0;

    private Mission mission = Mission.CAMPSITE;
    private Phase phase = Phase.TRAVEL;
    private BlockPos target = null;

    private int cooldown = 0;
    private int tripTimer = 0;
    private int actTimer = 0;

    private final List<PlayerMimic> party = new ArrayList<>();

    private net.minecraft.world.entity.animal.Animal herdTarget = null;
    private PlayerMimic recruitTarget = null;

    /** How the open trip's persuasion is being carried (chosen once). */
    private Approach recruitApproach = null;
    private int recruitPersuasion = 0;
    /** Pressure rounds spent; past the cap the mimic stops asking. */
    private int recruitAttempts = 0;
    /** Ticks until the next spoken line — talk is spaced, not spammed. */
    private int recruitLineTimer = 0;
    /** Ticks until the target answers back; 0 = silent. */
    private int targetReplyTimer = 0;
    /** Active wage haggle for the HIRE approach; null = none yet. */
    private Bargain bargain = null;
    /** Explorer's current counter-offer; starts low and climbs. */
    private int buyerOffer = 0;
    private PlayerMimic recruitedFollower = null;
    private BlockPos tripHome = null;
    private boolean spyReported = false;
    /** A rumor gathered abroad, shared on arrival home. */
    private net.minecraft.network.chat.Component lastRumor = null;

    /** Whether the camp line has been spoken this trip. */
    private boolean campSpoke = false;
    /** Where the camp stands. */
    private BlockPos campCenter = null;
    /** Next camp step to place; -1 = not started. */
    private int campBuildIdx = -1;
    private int campBuildTimer = 0;
    /** Material for THIS campsite: wool when carried, else sandstone or dirt. */
    private BlockState campMat = null;
    /** Columns already dug this trip, so the same spot is never cut twice. */
    private final java.util.Set<Long> campDug = new java.util.HashSet<>();
    /** The dig in progress at the camp. */
    private final DigJob dig = new DigJob();
    /** What that digging run gives back. */
    private net.minecraft.world.item.Item digEarthItem = net.minecraft.world.item.Items.f_42329_;

    public ExploreGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        boolean debug = npc.getDebugExplore() != null;
        // A pending debug mission skips the cooldown and the house, autonomy, role and night
        // checks. It does not skip the captive check.
        if (cooldown > 0 && !debug) { cooldown--; return false; }
        if (npc.isCaptive()) return false;
        if (npc.m_9236_() instanceof ServerLevel sl) {
            if (!debug) {
                if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
                if (!npc.autonomyAllowed()) return false;
                if (npc.getRole() != MimicRole.EXPLORER) return false;
                if (isNight(sl)) return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The trip ends on DONE, on a captive leader, or after 8000 ticks (20 * 400) of trip time,
        // counted by the tick method.
        return phase != Phase.DONE && tripTimer < TRIP_TIMEOUT && !npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        // Every per-trip field is reset here, so leftovers from an interrupted trip never carry
        // into the next one.
        tripTimer = 0;
        actTimer = 0;
        phase = Phase.TRAVEL;
        party.clear();
        recruitTarget = null;
        recruitApproach = null;
        recruitPersuasion = 0;
        recruitAttempts = 0;
        recruitLineTimer = 0;
        targetReplyTimer = 0;
        bargain = null;
        buyerOffer = 0;
        recruitedFollower = null;
        spyReported = false;
        lastRumor = null;
        campSpoke = false;
        campCenter = null;
        campBuildIdx = -1;
        campDug.clear();

        // tripHome must be set before chooseTarget, which measures the wander spot from it. It
        // also serves as the RETURN destination and the compass origin.
        tripHome = npc.getHousePos() != null ? npc.getHousePos()
                : npc.m_20183_().m_7949_();
        ServerLevel sl = (ServerLevel) npc.m_9236_();

        // Debug-forced mission, else a weighted random choice.
        String forced = npc.getDebugExplore();
        if (forced != null) {
            npc.clearDebugExplore();
            Mission m = parseMission(forced);
            mission = m != null ? m : chooseMission(sl);
        } else {
            mission = chooseMission(sl);
        }

        gatherParty(sl);
        target = chooseTarget(sl);
        IWOMod.LOGGER.info("[PlayerMimic] {} starting {} mission (party={}, target={})",
                npc.getLogName(), mission, party.size() + 1, target);
    }

    /** Case-insensitive mission-name lookup for the debug override. */
    private static Mission parseMission(String s) {
        if (s == null) return null;
        for (Mission m : Mission.values()) {
            if (m.name().equalsIgnoreCase(s.trim())) return m;
        }
        return null;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        npc.m_20260_(false);
        // Cancel an interrupted dig.
        if (dig.active() && npc.m_9236_() instanceof ServerLevel slDig) {
            dig.cancel(slDig, npc);
        }
        party.clear();
        herdTarget = null;
        recruitTarget = null;
        recruitedFollower = null;
        // The cooldown starts when the trip ends, for any reason. It counts down only while the
        // start check is polled, at 4000 ticks (20 * 200).
        cooldown = TRIP_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        tripTimer++;
        switch (phase) {
            case TRAVEL -> tickTravel(sl);
            case ACT -> tickAct(sl);
            case RETURN -> tickReturn(sl);
            default -> { }
        }
    }

    // ── Mission selection ──────────────────────────────────────────

    private Mission chooseMission(ServerLevel sl) {
        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);
        Faction faction = mgr.getFactionOf(npc.m_20148_());

        List<Mission> options = new ArrayList<>();
        options.add(Mission.CAMPSITE);
        options.add(Mission.HERD);
        options.add(Mission.RECRUIT);
        if (faction != null) {
            for (Faction other : mgr.getAllFactions()) {
                if (other.getId().equals(faction.getId())) continue;
                if ((faction.isRival(other.getId()) || other.isAggressive())
                        && other.hasHome()) {
                    // SPY is added twice and the loop stops at the first match. With a rival or
                    // aggressive faction that has a home, SPY has weight 2 of 5 (40%); otherwise
                    // each of the three missions has 1 of 3.
                    options.add(Mission.SPY);
                    options.add(Mission.SPY);
                    break;
                }
            }
        }
        // The mission is drawn uniformly from the list, so the list order sets nothing.
        return options.get(npc.m_217043_().m_188503_(options.size()));
    }

    /** Gather idle nearby explorers as a party following the leader. */
    private void gatherParty(ServerLevel sl) {
        // Half the time, set out alone.
        if (npc.m_217043_().m_188499_()) return;                 // traveling light
        // The search box is the leader's bounds grown by 10 on every side. Candidates must be
        // living, non-captive EXPLORERs.
        List<PlayerMimic> nearby = sl.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(PARTY_RANGE),
                o -> o != npc && o.m_6084_() && o.getRole() == MimicRole.EXPLORER
                        && !o.isCaptive());
        for (PlayerMimic m : nearby) {
            // At most three followers join, so the party including the leader stays within
            // MAX_PARTY.
            if (party.size() >= MAX_PARTY - 1) break;
            party.add(m);
        }
        if (!party.isEmpty()) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
                    npc.m_20185_(), npc.m_20188_() + 0.5, npc.m_20189_(), 3, 0.4, 0.3, 0.4, 0.0);
        }
    }

    private BlockPos chooseTarget(ServerLevel sl) {
        BlockPos home = tripHome != null ? tripHome : npc.m_20183_();

        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);
        Faction faction = mgr.getFactionOf(npc.m_20148_());

        switch (mission) {
            case SPY -> {
                if (faction != null) {
                    for (Faction other : mgr.getAllFactions()) {
                        if (other.getId().equals(faction.getId())) continue;
                        if (!other.hasHome()) continue;
                        if (faction.isRival(other.getId()) || other.isAggressive()) {
                            long[] h = other.getHome();
                            return new BlockPos((int) h[0], (int) h[1], (int) h[2]);
                        }
                    }
                }
            }
            case HERD -> {
                net.minecraft.world.entity.animal.Animal a = findWildAnimal(sl);
                if (a != null) { herdTarget = a; return a.m_20183_(); }
            }
            case RECRUIT -> {
                PlayerMimic prospect = findRecruitProspect(sl, faction);
                if (prospect != null) { recruitTarget = prospect; return prospect.m_20183_(); }
            }
            default -> { }
        }

        // CAMPSITE, or a mission with no target — wander to a far wild spot.
        double angle = npc.m_217043_().m_188500_() * Math.PI * 2;
        // Wander distance is 24..47 blocks from home in a random direction, at the same y before
        // snapping to the surface.
        int dist = 24 + npc.m_217043_().m_188503_(24);
        BlockPos far = home.m_7918_((int) (Math.cos(angle) * dist), 0, (int) (Math.sin(angle) * dist));
        // An unloaded column yields no target, and TRAVEL then turns straight to RETURN. A SPY,
        // HERD or RECRUIT with no subject keeps its mission and acts at the wander spot.
        if (!com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers
                .isLoadedColumn(sl, far)) return null;
        return sl.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, far);
    }

    // ── TRAVEL ─────────────────────────────────────────────────────

    private void tickTravel(ServerLevel sl) {
        // An unset target skips ACT entirely. This keeps actSpy's use of target from ever seeing
        // null.
        if (target == null) { phase = Phase.RETURN; return; }
        leadParty();

        double distSq = npc.m_20183_().m_123331_(target);
        if (distSq <= 36.0) {                                      // within 6
            phase = Phase.ACT;
            actTimer = 0;
            return;
        }
        if (!npc.m_21573_().m_26572_()) {
            moveToward(sl, target);
        }
    }

    // ── ACT ────────────────────────────────────────────────────────

    private void tickAct(ServerLevel sl) {
        actTimer++;
        // CAMPSITE is exempt from the 200-tick ACT cap. It ends only when every camp step is
        // placed or TRIP_TIMEOUT runs out.
        switch (mission) {
            case SPY -> actSpy(sl);
            case HERD -> actHerd(sl);
            case RECRUIT -> actRecruit(sl);
            case CAMPSITE -> actCampsite(sl);
        }
        // A spy ends on its report; other missions time out into return.
        if (mission != Mission.CAMPSITE && actTimer > 200) {
            phase = Phase.RETURN;
        }
    }

    // ── RETURN ─────────────────────────────────────────────────────

    private void tickReturn(ServerLevel sl) {
        // Lead a recruited follower home.
        if (recruitedFollower != null && recruitedFollower.m_6084_()
                && !recruitedFollower.isCaptive()
                && recruitedFollower.m_20280_(npc) > 9.0
                && !recruitedFollower.m_21573_().m_26572_()) {
            // The follower is pushed only when farther than 3 blocks (9 squared) and only when not
            // already on a path.
            recruitedFollower.m_21563_().m_24946_(npc.m_20185_(), npc.m_20188_(), npc.m_20189_());
            recruitedFollower.m_21573_().m_5624_(npc, 1.15);
        }

        BlockPos home = tripHome != null ? tripHome : npc.m_20183_();
        // Home counts as reached within 6 blocks (36 squared). A pending rumor is spoken once and
        // then cleared.
        if (npc.m_20183_().m_123331_(home) < 36.0) {
            // Home! Bring gossip if we gathered any.
            if (lastRumor != null) {
                npc.speak(net.minecraft.network.chat.Component.m_237110_(
                        pickKey(RUMOR_LEADS), lastRumor));
                lastRumor = null;
            }
            phase = Phase.DONE;
            return;
        }
        if (!npc.m_21573_().m_26572_()) {
            moveToward(sl, home);
        }
    }

    private static final String[] RUMOR_LEADS = {
        "Word is, ", "They say ", "I hear ", "Heard tell "
    };

    /**
     * Steps toward a destination in strides of at most WANDER_STEP, onto
     * the surface of a loaded column. When the stride's column isn't
     * loaded, paths straight at the destination instead.
     */
    private void moveToward(ServerLevel sl, BlockPos dest) {
        BlockPos from = npc.m_20183_();
        double dx = dest.m_123341_() - from.m_123341_(), dz = dest.m_123343_() - from.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // With under one block of horizontal distance left, the destination itself is pathed, at
        // its own y.
        if (len < 1.0) {
            npc.m_21573_().m_26519_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5, 1.1);
            return;
        }
        // Stride toward the destination, capped at WANDER_STEP.
        double step = Math.min(WANDER_STEP, len);
        // The stride is the unit direction scaled by step and rounded. dx = 30, dz = 40 gives len
        // 50 and step 24, so the stride is (14, 19).
        int nx = from.m_123341_() + (int) Math.round(dx / len * step);
        int nz = from.m_123343_() + (int) Math.round(dz / len * step);
        BlockPos stepPos = new BlockPos(nx, from.m_123342_(), nz);
        // The fallback paths straight at the destination at its own y, without a surface snap.
        if (!com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers
                .isLoadedColumn(sl, stepPos)) {
            npc.m_21573_().m_26519_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5, 1.1);
            return;
        }
        BlockPos hop = sl.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, stepPos);
        npc.m_21573_().m_26519_(hop.m_123341_() + 0.5, hop.m_123342_(), hop.m_123343_() + 0.5, 1.1);
    }

    // ── RECRUIT ────────────────────────────────────────────────────

    /** An approach's name for the report line. */
    private enum Approach {
        TALK("talked round"), HIRE("hired on"), SEDUCE("charmed");
        final String verb;
        Approach(String verbText) { verb = verbText; }
    }

    /** Translation-key banks for the recruiting dialogue. */
    private static final String[] TALK_LINES =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.talk_lines", 100);
    private static final String[] SEDUCE_LINES =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.seduce_lines", 100);
    private static final String[] AGREE_LINES =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.agree_lines", 100);
    private static final String[] GIVEUP_LINES =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.giveup_lines", 100);
    private static final String[] REPLY_COOL =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.reply_cool", 100);
    private static final String[] REPLY_WARM =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.reply_warm", 100);
    private static final String[] REPLY_REFUSE =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.reply_refuse", 100);
    // Dialogue tuning: how hard a recruiter presses and how long they
    // keep at it.
    private static final int LINE_INTERVAL = 30;   // ticks between their lines
    private static final int MAX_ATTEMPTS = 5;   // then give up the asking
    private static final int AGREEMENT = 20;  // persuasion that carries a join

    private void actRecruit(ServerLevel sl) {
        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);
        Faction myFaction = mgr.getFactionOf(npc.m_20148_());

        // The chosen prospect is kept only while alive, free and within 12 blocks (144 squared).
        // Otherwise the nearest other mimic in a 12-block box stands in, and it may change from
        // tick to tick.
        PlayerMimic target = (recruitTarget != null && recruitTarget.m_6084_()
                && !recruitTarget.isCaptive()
                && recruitTarget.m_20280_(npc) <= 144.0) ? recruitTarget
                : nearestOtherMimic(sl);
        if (target == null) { phase = Phase.RETURN; return; }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        target.m_21573_().m_26573_();
        target.m_21563_().m_24946_(npc.m_20185_(), npc.m_20188_(), npc.m_20189_());

        // The target answers back, cool or warm by how far persuasion has got.
        if (targetReplyTimer > 0 && --targetReplyTimer == 0) {
            // The reply is warm once persuasion reaches half of AGREEMENT, which is 10.
            target.speak(pick(recruitPersuasion >= AGREEMENT / 2 ? REPLY_WARM : REPLY_COOL));
        }

        Faction theirFaction = mgr.getFactionOf(target.m_20148_());
        boolean sameFaction = myFaction != null && theirFaction != null
                && theirFaction.getId().equals(myFaction.getId());
        // A same-faction or hostile target ends the mission without any rounds. These checks run
        // before the approach is chosen.
        if (sameFaction) { phase = Phase.RETURN; return; }
        boolean hostile = theirFaction != null
                && (theirFaction.isAggressive() || (myFaction != null && myFaction.isRival(theirFaction.getId())));
        if (hostile) { phase = Phase.RETURN; return; }

        // The approach is chosen once per trip, even if the target changes afterwards.
        if (recruitApproach == null) {
            recruitApproach = chooseApproach(target);
        }

        // Rounds run on the first ACT tick and then every 31 ticks: the timer is set to 30, counts
        // down over 30 ticks, and the next round fires on the tick it reads 0.
        if (recruitLineTimer > 0) { recruitLineTimer--; return; }
        recruitLineTimer = LINE_INTERVAL;
        recruitAttempts++;

        boolean concluded = (recruitApproach == Approach.HIRE)
                ? bargainRound(sl, target, myFaction, theirFaction, mgr)
                : persuadeRound(sl, target, myFaction, theirFaction, mgr);

        // With a 31-tick round spacing, the fifth round falls at ACT tick 125, well before the
        // 200-tick cap in tickAct. If persuadeRound reaches AGREEMENT on the fifth round, it
        // returns true, so refuseOrForce is skipped.
        if (!concluded && recruitAttempts >= MAX_ATTEMPTS) {
            refuseOrForce(sl, target, myFaction);
        }
    }

    /** One TALK/SEDUCE speaking round; true once agreement lands. */
    private boolean persuadeRound(ServerLevel sl, PlayerMimic target,
                                  Faction myFaction, Faction theirFaction,
                                  com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr) {
        // Seduction gains more per line than talk; a stubborn personality
        // dulls either.
        int gain;
        String[] lines;
        net.minecraft.core.particles.ParticleOptions fx;
        if (recruitApproach == Approach.SEDUCE) {
            gain = 12;
            lines = SEDUCE_LINES;
            fx = net.minecraft.core.particles.ParticleTypes.f_123750_;
        } else {
            gain = 6;
            lines = TALK_LINES;
            fx = net.minecraft.core.particles.ParticleTypes.f_123748_;
        }
        // Gain per line is never below 2. For example, SEDUCE at personality 3 gives 12 - 6 = 6,
        // and TALK at personality 3 gives 6 - 6 = 0, raised to 2. TALK at personality 0 reaches
        // AGREEMENT on round 4 (6, 12, 18, 24). At personality 1 it lands exactly 20 on round 5.
        // At personality 2 it ends at 10 after five rounds and is refused.
        gain = Math.max(2, gain - target.getPersonality() * 2);
        npc.speak(pick(lines));
        // Each line also warms relations with the target.
        npc.getRelations().adjust(target.m_20148_(), gain);

        recruitPersuasion += gain;
        sl.m_8767_(fx, target.m_20185_(), target.m_20188_() + 0.6, target.m_20189_(),
                4, 0.4, 0.4, 0.4, 0.0);
        targetReplyTimer = 15;

        if (recruitPersuasion >= AGREEMENT) {
            sealDeal(sl, target, myFaction, theirFaction, mgr, pick(AGREE_LINES));
            return true;
        }
        return false;
    }

    /** One HIRE bargaining round for wages; true once a deal is struck or the talks break off. */
    private boolean bargainRound(ServerLevel sl, PlayerMimic target,
                                 Faction myFaction, Faction theirFaction,
                                 com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr) {
        // The opening round only states the ask. It still counts as one of the MAX_ATTEMPTS, so
        // HIRE gets at most four offers before the refusal.
        if (bargain == null) {
            // The opening ask rises 4 per personality point plus 0..6 at random. At personality 2
            // it is 16..22, and the first counter-offer is half of it, for example 8 against 16.
            int startAsk = 8 + target.getPersonality() * 4 + npc.m_217043_().m_188503_(7);
            bargain = com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty.explorerBargain(
                    npc, startAsk, Math.max(3, startAsk / 2), 5);
            buyerOffer = Math.max(2, startAsk / 2);
            target.speak(net.minecraft.network.chat.Component.m_237110_(
                    "speech.insanitywithothers.exploregoal.wage_ask", startAsk));
            targetReplyTimer = 0;
            return false;
        }

        Bargain.Result r = bargain.offer(buyerOffer);
        npc.speak(net.minecraft.network.chat.Component.m_237110_(
                "speech.insanitywithothers.exploregoal.wage_offer", buyerOffer));
        targetReplyTimer = 0;

        switch (r) {
            case DEAL -> {
                int price = bargain.ask();
                sealDeal(sl, target, myFaction, theirFaction, mgr,
                        net.minecraft.network.chat.Component.m_237110_(
                        "speech.insanitywithothers.exploregoal.deal_struck", price));
                IWOMod.LOGGER.info("[PlayerMimic] {} hired {} for {} coins",
                        npc.getLogName(), target.getLogName(), price);
                return true;
            }
            case HAGGLING -> {
                target.speak(net.minecraft.network.chat.Component.m_237110_(
                        "speech.insanitywithothers.exploregoal.wage_concede", bargain.ask()));
                // Each concession raises the offer by 2 or 3 but never past the current ask. From
                // 8 against an ask of 16, it goes to 10 or 11.
                buyerOffer = Math.min(bargain.ask(), buyerOffer + 2 + npc.m_217043_().m_188503_(2));
                return false;
            }
            case ANGERED -> {
                target.speak(net.minecraft.network.chat.Component.m_237110_(
                        "speech.insanitywithothers.exploregoal.wage_insulted", bargain.ask()));
                // An angered round does not end the talks, but it still uses up one of the
                // MAX_ATTEMPTS.
                return false;   // talks go on
            }
            default -> {
                target.speak(net.minecraft.network.chat.Component.m_237115_(
                        "speech.insanitywithothers.exploregoal.0"));
                phase = Phase.RETURN;
                // Any other result ends the haggle for good, sends the explorer home and counts as
                // concluded, so no refusal lines follow.
                return true;
            }
        }
    }

    /** Mutual agreement achieved — a joining if the target has no faction, else a friendship. */
    private void sealDeal(ServerLevel sl, PlayerMimic target, Faction myFaction,
                          Faction theirFaction,
                          com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr,
                          net.minecraft.network.chat.Component acceptLine) {
        // A completed recruitment counts toward the explorer's experience.
        com.lannoto.insanitywithothers.common.entity.social.MimicXp
                .completed(npc, MimicRole.EXPLORER);
        boolean joined = false;
        // Only a factionless target joins, and only when the explorer has a faction. In every
        // other case the target is merely marked as the follower to lead home.
        if (myFaction != null && theirFaction == null) {
            mgr.addToFaction(myFaction.getId(), target.m_20148_());
            joined = true;
        }
        target.speak(acceptLine);
        recruitedFollower = target;
        sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
                target.m_20185_(), target.m_20188_() + 0.7, target.m_20189_(), 8, 0.4, 0.5, 0.4, 0.0);
        IWOMod.LOGGER.info("[PlayerMimic] {} {} {} — AGREED after {} tries {}",
                npc.getLogName(), recruitApproach.verb, target.getLogName(),
                recruitAttempts, joined ? "(joined faction)" : "(befriended)");
        phase = Phase.RETURN;
    }

    /** Persuasion ran out of road — the target refuses and the explorer gives up. */
    private void refuseOrForce(ServerLevel sl, PlayerMimic target, Faction myFaction) {
        target.speak(pick(REPLY_REFUSE));
        npc.speak(pick(GIVEUP_LINES));
        IWOMod.LOGGER.info("[PlayerMimic] {} gave up on {} (no faction to press-gang into)",
                npc.getLogName(), target.getLogName());
        phase = Phase.RETURN;
    }

    /** The approach opening this trip — seduction only toward the opposite sex, half the time. */
    private Approach chooseApproach(PlayerMimic target) {
        boolean opposite = npc.isFemale() != target.isFemale();
        if (opposite && npc.m_217043_().m_188501_() < 0.5f) return Approach.SEDUCE;
        return npc.m_217043_().m_188499_() ? Approach.TALK : Approach.HIRE;
    }

    /** A random line from a key bank, as a translatable component. */
    private net.minecraft.network.chat.Component pick(String[] arr) {
        // Draws uniformly from the bank, which must be non-empty.
        return net.minecraft.network.chat.Component.m_237115_(arr[npc.m_217043_().m_188503_(arr.length)]);
    }

    /** A random key from a bank. */
    private String pickKey(String[] arr) {
        return arr[npc.m_217043_().m_188503_(arr.length)];
    }

    /** Takes the target captive for the explorer's faction. */
    private void kidnap(ServerLevel sl, PlayerMimic target, Faction myFaction) {
        // myFaction must be non-null, since its aggression and id are read directly.
        target.setCaptiveState(myFaction.isAggressive()
                ? com.lannoto.insanitywithothers.common.entity.social.CaptiveState.ENSLAVED
                : com.lannoto.insanitywithothers.common.entity.social.CaptiveState.LABOR);
        target.setCaptorFactionId(myFaction.getId());
        npc.getRelations().adjust(target.m_20148_(), -20);
        npc.speak(net.minecraft.network.chat.Component.m_237115_(
                "speech.insanitywithothers.exploregoal.1"));
        target.speak(net.minecraft.network.chat.Component.m_237115_(
                "speech.insanitywithothers.exploregoal.2"));
        sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123792_,
                target.m_20185_(), target.m_20188_() + 0.6, target.m_20189_(), 6, 0.4, 0.4, 0.4, 0.0);
        IWOMod.LOGGER.info("[PlayerMimic] {} KIDNAPPED {} for faction '{}'",
                npc.getLogName(), target.getLogName(), myFaction.getName());
    }

    private PlayerMimic nearestOtherMimic(ServerLevel sl) {
        PlayerMimic best = null;
        double bestSq = Double.MAX_VALUE;
        for (PlayerMimic m : sl.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(12), o -> o != npc && o.m_6084_() && !o.isCaptive())) {
            double d = npc.m_20280_(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    /**
     * target is the site position chosen at start. It is non-null here because TRAVEL returns home
     * when it is null.
     */
    private void actSpy(ServerLevel sl) {
        npc.m_20260_(true); // creep
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 2, target.m_123343_() + 0.5);

        if (actTimer >= 60 && !spyReported) {
            spyReported = true;
            com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                    com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);

            // Assess the site: defences vs built works vs people.
            int defences = 0, built = 0;
            // The scan box is 25 x 9 x 25, which is 5625 blocks, centred on the site and reaching
            // 2 below to 6 above it. A block counted as a defence is never also counted as built.
            for (BlockPos pos : BlockPos.m_121940_(
                    target.m_7918_(-12, -2, -12), target.m_7918_(12, 6, 12))) {
                BlockState st = sl.m_8055_(pos);
                if (st.m_60713_(Blocks.f_50183_) || st.m_204336_(BlockTags.f_13032_)
                        || st.m_60713_(Blocks.f_50080_) || st.m_60713_(Blocks.f_50166_)
                        || st.m_204336_(BlockTags.f_13039_)) {
                    defences++;
                } else if (com.lannoto.insanitywithothers.common.entity.building
                        .BuilderHelpers.looksManMade(st)) {
                    built++;
                }
            }
            // Counts living mimics of any faction, including the explorer's own party, in a box
            // about 29 blocks wide around the site.
            int people = sl.m_6443_(PlayerMimic.class,
                    new net.minecraft.world.phys.AABB(target).m_82400_(14),
                    o -> o != npc && o.m_6084_()).size();
            Faction here = factionAt(mgr, target);
            // A site needs at least 8 built blocks to count as a settlement. Fewer than 20 defence
            // blocks mark it as weak.
            boolean settlement = built >= 8;
            boolean weak = defences < 20;

            // Describe the site by what was built and who was seen.
            net.minecraft.network.chat.Component what;
            if (settlement && people > 0) {
                what = net.minecraft.network.chat.Component.m_237110_(weak
                        ? "speech.insanitywithothers.exploregoal.report.settlement_weak"
                        : "speech.insanitywithothers.exploregoal.report.settlement_held",
                        people);
            } else if (settlement) {
                what = net.minecraft.network.chat.Component.m_237115_(
                        "speech.insanitywithothers.exploregoal.report.settlement_empty");
            } else if (people > 0) {
                what = net.minecraft.network.chat.Component.m_237110_(
                        "speech.insanitywithothers.exploregoal.report.folk_camped", people);
            } else {
                what = net.minecraft.network.chat.Component.m_237115_(
                        "speech.insanitywithothers.exploregoal.report.wilderness");
            }
            if (here != null) {
                what = net.minecraft.network.chat.Component.m_237110_(
                        "speech.insanitywithothers.exploregoal.report.on_ground",
                        what, here.getName());
            }

            String dir = compass(
                    tripHome != null ? tripHome : npc.m_20183_(), target);
            // An empty bearing selects the "nearby" line. Otherwise the bearing becomes part of a
            // direction translation key.
            net.minecraft.network.chat.Component report =
                    dir.isEmpty()
                            ? net.minecraft.network.chat.Component.m_237110_(
                            "speech.insanitywithothers.exploregoal.report.nearby", what)
                            : net.minecraft.network.chat.Component.m_237110_(
                            "speech.insanitywithothers.exploregoal.report.toward",
                            what,
                            net.minecraft.network.chat.Component.m_237115_(
                                    "direction.insanitywithothers." + dir));
            npc.speak(report);
            lastRumor = report;
            // Where the site is — how precisely depends on the scout's trait.
            String biome = sl.m_204166_(target).m_203543_()
                    .map(k -> k.m_135782_().m_135815_().replace('_', ' ')).orElse("?");
            // A positive trait gives x, y and z. A negative trait gives only x. Zero gives x and
            // z.
            int prec = npc.traitReportPrecision();
            npc.speak(prec > 0
                    ? net.minecraft.network.chat.Component.m_237110_(
                    "speech.insanitywithothers.exploregoal.where_precise",
                    biome, target.m_123341_(), target.m_123342_(), target.m_123343_())
                    : prec < 0
                    ? net.minecraft.network.chat.Component.m_237110_(
                    "speech.insanitywithothers.exploregoal.where_vague",
                    biome, target.m_123341_())
                    : net.minecraft.network.chat.Component.m_237110_(
                    "speech.insanitywithothers.exploregoal.where",
                    biome, target.m_123341_(), target.m_123343_()));
            IWOMod.LOGGER.info("[PlayerMimic] {} spy report near {}: {} people, "
                            + "{} built, {} defences — {}",
                    npc.getLogName(), target, people, built, defences,
                    here != null ? here.getName() : "unclaimed");

            // War is declared on whichever faction holds the ground, found by factionAt. That
            // faction may differ from the one the site was chosen for. Unclaimed, strong or
            // non-settlement sites, and the explorer's own ground, never trigger it.
            Faction faction = mgr.getFactionOf(npc.m_20148_());
            if (faction != null && here != null && weak && settlement
                    && !here.getId().equals(faction.getId())) {
                mgr.declareWar(faction.getId(), here.getId());
                IWOMod.LOGGER.info("[PlayerMimic] Spy: '{}' is vulnerable — war declared",
                        here.getName());
            }
            npc.m_20260_(false);
            phase = Phase.RETURN;
        }
    }

    /** Which claimed territory, if any, sits on this spot. */
    private Faction factionAt(com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr,
                              BlockPos pos) {
        for (Faction f : mgr.getAllFactions()) {
            if (!f.hasHome()) continue;
            long[] h = f.getHome();
            // A spot belongs to the first faction in iteration order whose home lies within 20
            // blocks (400 squared).
            if (pos.m_123331_(new BlockPos((int) h[0], (int) h[1], (int) h[2])) < 400) return f;
        }
        return null;
    }

    /** A coarse compass bearing from one place to another. */
    private static String compass(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        // There is an 8-block dead zone on each axis. dx = 20 with dz = -5 gives "east", dx = dz =
        // -10 gives "northwest", and both within 8 give "".
        String ns = dz < -8 ? "north" : dz > 8 ? "south" : "";
        String ew = dx < -8 ? "west" : dx > 8 ? "east" : "";
        return ns + ew;
    }

    private static final String[] CAMP_LINES =
            com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.keys(
            "dialogue.insanitywithothers.camp_lines", 100);

    /**
     * The tent shell as {dx, dy, dz} offsets from the camp center: two
     * tiers on each side and a ridge over the two bed cells at z = 1..2.
     */
    private static final int[][] TENT_SHELL = {
            // {dx, y, dz} — west wall
            {-1, 0, 1}, {-1, 0, 2},
            // east wall
            {1, 0, 1},  {1, 0, 2},
            // west roof
            {-1, 1, 1}, {-1, 1, 2},
            // east roof
            {1, 1, 1},  {1, 1, 2},
            // ridge
            {0, 2, 1},  {0, 2, 2},
    };
    /**
     * Shell size, also the wool and dirt count needed before building starts.
     */
    private static final int TENT_BLOCKS = TENT_SHELL.length;
    /** Shell blocks, then the bed, then the fireplace. */
    private static final int CAMP_STEPS = TENT_SHELL.length + 2;
    private static final int CAMP_PLACE_INTERVAL = 6;

    /**
     * The campsite, raised one block at a time — a tent of wool, or of
     * earth dug up nearby — with a bed and a fireplace.
     */
    private void actCampsite(ServerLevel sl) {
        if (!campSpoke) {
            npc.speak(pick(CAMP_LINES));
            campCenter = npc.m_20183_().m_7949_();
            campSpoke = true;
        }
        npc.m_21573_().m_26573_();

        // Wool when enough is carried; otherwise earth must be dug first.
        // Material is chosen once per site.
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        // Wool is chosen only when a full shell's worth (10) is carried. This is re-read every
        // tick, but it takes effect only while campBuildIdx < 0.
        boolean useWool = inv != null && inv.count(net.minecraft.world.item.Items.f_41870_) >= TENT_BLOCKS;
        if (campBuildIdx < 0) {
            // Still lacking the site's earth — dig it up before pitching.
            if (!useWool && !npc.isDebugCreative() && npc.getDirtCount() < TENT_BLOCKS) {
                // Digging continues until the dirt count reaches TENT_BLOCKS. Each finished dig
                // adds one earth item, and nothing is built while it runs.
                if (dig.active()) {
                    if (dig.tick(sl, npc)) npc.addEarth(digEarthItem, 1);
                    return;
                }
                // The column is marked as dug as soon as it is picked, before the dig finishes. If
                // no earth is found, the camp is pitched with whatever dirt is held.
                BlockPos g = findDiggableEarth(sl, campCenter);
                if (g != null) {
                    BlockState st = sl.m_8055_(g);
                    digEarthItem = com.lannoto.insanitywithothers.common.entity.building
                            .BuildMaterials.earthDropOf(sl, g, st);
                    npc.m_21563_().m_24946_(g.m_123341_() + 0.5, g.m_123342_(), g.m_123343_() + 0.5);
                    dig.begin(g);
                    return;
                }
            }
            // Settle the camp on solid ground.
            int gy = com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers
                    .solidGroundY(sl, campCenter.m_123341_(), campCenter.m_123343_()) + 1;
            // The camp floor sits one above the solid ground at the center column. All shell
            // offsets are measured from that y.
            campCenter = new BlockPos(campCenter.m_123341_(), gy, campCenter.m_123343_());
            // The block under the center decides between the sandy material and dirt. This applies
            // only when wool is not used.
            boolean sandy = sl.m_8055_(campCenter.m_7495_())
                    .m_204336_(BlockTags.f_13029_);
            campMat = useWool ? Blocks.f_50041_.m_49966_()
                    : sandy ? Blocks.f_50062_.m_49966_()
                    : Blocks.f_50493_.m_49966_();
            // campMat is fixed from here on, so the material check above never runs again this
            // trip.
            campBuildIdx = 0;
            campBuildTimer = 0;
        }
        // Face the site while building.
        npc.m_21563_().m_24946_(campCenter.m_123341_() + 0.5, campCenter.m_123342_() + 1, campCenter.m_123343_() + 1.5);

        // One step is placed every 7 ticks. The 12 steps therefore span 77 ticks after the first.
        if (campBuildTimer > 0) { campBuildTimer--; return; }
        campBuildTimer = CAMP_PLACE_INTERVAL;

        placeCampStep(sl, campCenter, campBuildIdx);
        npc.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        campBuildIdx++;
        // CAMP_STEPS is 12: 10 shell blocks, the bed, and the fire.
        if (campBuildIdx >= CAMP_STEPS) {
            sl.m_5594_(null, campCenter, net.minecraft.sounds.SoundEvents.f_11784_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
            IWOMod.LOGGER.info("[PlayerMimic] {} pitched a camp at {}",
                    npc.getLogName(), campCenter);
            phase = Phase.RETURN;
        }
    }

    /**
     * One placement of the camp: the tent shell, the bed, then the
     * fireplace at the mouth. Shell blocks use up wool or dirt; a fire
     * built from a carried log uses the log.
     */
    private void placeCampStep(ServerLevel sl, BlockPos o, int i) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        boolean creative = npc.isDebugCreative();
        if (i < TENT_SHELL.length) {
            int[] c = TENT_SHELL[i];
            BlockPos p = o.m_7918_(c[0], c[1], c[2]);
            BlockState hereSt = sl.m_8055_(p);
            // A blocked cell or a lack of material skips the step. The index still advances, so
            // that block is never retried.
            if (!hereSt.m_60795_() && !hereSt.m_247087_()) return;
            boolean wool = campMat.m_60713_(Blocks.f_50041_);
            boolean haveMat = creative || (wool
                    ? inv != null && inv.count(net.minecraft.world.item.Items.f_41870_) > 0
                    : npc.getDirtCount() > 0);
            if (!haveMat) return;
            // Flag 3 both notifies neighbours and sends the change to clients.
            sl.m_7731_(p, campMat, 3);
            sl.m_5594_(null, p,
                    campMat.m_60827_().m_56777_(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
            if (!creative) {
                if (wool) inv.consume(net.minecraft.world.item.Items.f_41870_, 1);
                else npc.consumeDirt(1);
            }
        } else if (i == TENT_SHELL.length) {
            // The bed inside the tent.
            BlockPos bedFoot = o.m_7918_(0, 0, 1);
            // The bed runs south along +z, foot at z+1 and head at z+2, inside the shell's two
            // rows. Both cells are prepared before checking that they are clear.
            BlockPos bedHead = bedFoot.m_7918_(0, 0, 1);
            prepBedCell(sl, bedFoot);
            prepBedCell(sl, bedHead);
            if (clearGround(sl, bedFoot) && clearGround(sl, bedHead)) {
                BlockState bed =
                        Blocks.f_50028_.m_49966_()
                                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_,
                                        net.minecraft.core.Direction.SOUTH)
                                .m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                                        net.minecraft.world.level.block.state.properties.BedPart.FOOT);
                com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers
                        .placeBedPair(sl, bedFoot, bed);
            }
        } else {
            // The fireplace at the mouth; a carried log is spent on it when there is one.
            BlockPos fire = o.m_7918_(0, 0, -1);
            // The fire goes at z-1, the open north mouth of the tent. A log is consumed only
            // outside creative and when an inventory exists.
            if (clearGround(sl, fire)) {
                net.minecraft.world.item.Item log = firstLog();
                if (log != null) {
                    sl.m_7731_(fire, Blocks.f_50683_.m_49966_(), 3);
                    if (!creative && inv != null) inv.consume(log, 1);
                } else {
                    sl.m_7731_(fire, Blocks.f_50081_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * The first surface earth block to dig for the camp, searched in
     * rings of radius 2 to 5 around it.
     */
    private BlockPos findDiggableEarth(ServerLevel sl, BlockPos center) {
        // Rings are square (Chebyshev) at radius 2..5, holding 16, 24, 32 and 40 columns, 112 in
        // all. The first match wins, nearest ring first.
        for (int r = 2; r <= 5; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring at radius r, never the tent footprint.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // This excludes dx -1..1 by dz -1..2, which covers the tent, the bed and the
                    // fire cell.
                    if (dx >= -1 && dx <= 1 && dz >= -1 && dz <= 2) continue;
                    int x = center.m_123341_() + dx, z = center.m_123343_() + dz;
                    // Never mine the same column twice in one trip.
                    long col = net.minecraft.world.level.ChunkPos.m_45589_(x, z);
                    // Columns are keyed by x and z packed into one long, so a column is tried at
                    // most once per trip.
                    if (campDug.contains(col)) continue;
                    // The dug block is the one just below the heightmap surface.
                    BlockPos g = sl.m_5452_(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(x, center.m_123342_(), z)).m_7495_();
                    BlockState st = sl.m_8055_(g);
                    if (st.m_60713_(Blocks.f_50440_)
                            || st.m_204336_(BlockTags.f_144274_)
                            || st.m_204336_(BlockTags.f_13029_)) {
                        campDug.add(col);
                        return g;
                    }
                }
            }
        }
        return null;
    }

    private void actHerd(ServerLevel sl) {
        if (herdTarget == null || !herdTarget.m_6084_()) {
            phase = Phase.RETURN;
            return;
        }
        // Home is the trip's home: the house, or without one, where the trip began.
        BlockPos home = tripHome != null ? tripHome : npc.m_20183_();
        npc.m_21563_().m_24946_(herdTarget.m_20185_(), herdTarget.m_20188_(), herdTarget.m_20189_());
        // Walk back, nudging the animal along
        npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 0.8);
        // The animal is told to follow only while within 5 blocks (25 squared).
        if (herdTarget.m_20280_(npc) < 25) {
            herdTarget.m_21573_().m_5624_(npc, 1.0); // follow the handler
        }
        // Arrival within 8 blocks (64 squared) ends the trip at DONE directly, skipping RETURN.
        if (herdTarget.m_20183_().m_123331_(home) < 64) {
            IWOMod.LOGGER.info("[PlayerMimic] Explorer brought an animal home");
            phase = Phase.DONE;
        }
    }

    /** Air or a replaceable block. */
    private boolean clearGround(ServerLevel sl, BlockPos g) {
        BlockState st = sl.m_8055_(g);
        return st.m_60795_() || st.m_247087_();
    }

    /** Clear a bed cell and give it a sturdy floor; cells holding fluid are left alone. */
    private void prepBedCell(ServerLevel sl, BlockPos p) {
        BlockState st = sl.m_8055_(p);
        if (!st.m_60819_().m_76178_()) return;
        // Air and the tagged blocks are kept. Anything else is broken without drops.
        if (!st.m_60795_() && !st.m_204336_(BlockTags.f_13038_)) {
            sl.m_46961_(p, false);
        }
        BlockPos below = p.m_7495_();
        if (!sl.m_8055_(below).m_60783_(sl, below, net.minecraft.core.Direction.UP)) {
            // A floor that is not sturdy on top is replaced with the camp material, or with the
            // fallback block before any material is chosen.
            sl.m_7731_(below, (campMat != null
                    ? campMat : Blocks.f_50493_.m_49966_()), 3);
        }
    }

    /** A log from the camper's bag for the fire; null if none. */
    private net.minecraft.world.item.Item firstLog() {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return null;
        for (int i = 0; i < inv.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_204117_(net.minecraft.tags.ItemTags.f_13182_)) return s.m_41720_();
        }
        return null;
    }

    /**
     * Walks the following party after the leader, and drops anyone
     * dead or taken captive.
     */
    private void leadParty() {
        var it = party.iterator();
        while (it.hasNext()) {
            PlayerMimic m = it.next();
            if (!m.m_6084_() || m.isCaptive()) { it.remove(); continue; }
            // Followers are pushed only when farther than the threshold (6.0 squared distance).
            // This runs only during TRAVEL, so the party is not led during ACT or RETURN.
            if (m.m_20280_(npc) > 6.0 && !m.m_21573_().m_26572_()) {
                m.m_21573_().m_5624_(npc, 1.0);
            }
        }
    }

    /** Nearest other mimic not of the explorer's own faction. */
    private PlayerMimic findRecruitProspect(ServerLevel sl, Faction faction) {
        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);
        PlayerMimic best = null;
        double bestSq = Double.MAX_VALUE;
        // Searches a 64-block box. Members of the explorer's own faction are skipped, and with no
        // faction anyone qualifies.
        for (PlayerMimic m : sl.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(64), o -> o != npc && o.m_6084_() && !o.isCaptive())) {
            if (faction != null) {
                Faction mf = mgr.getFactionOf(m.m_20148_());
                if (mf != null && mf.getId().equals(faction.getId())) continue;
            }
            double d = npc.m_20280_(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    private net.minecraft.world.entity.animal.Animal findWildAnimal(ServerLevel sl) {
        // Takes the nearest living Animal in a 40-block box. Nothing else about the animal is
        // checked.
        List<net.minecraft.world.entity.animal.Animal> animals = sl.m_6443_(
                net.minecraft.world.entity.animal.Animal.class,
                npc.m_20191_().m_82400_(40), a -> a.m_6084_());
        net.minecraft.world.entity.animal.Animal closest = null;
        double best = Double.MAX_VALUE;
        for (net.minecraft.world.entity.animal.Animal a : animals) {
            double d = npc.m_20280_(a);
            if (d < best) { best = d; closest = a; }
        }
        return closest;
    }

    private boolean isNight(ServerLevel sl) {
        // Time of day wraps every 24000 ticks. Trips do not start from tick 12541 of that cycle
        // onward.
        return (sl.m_46468_() % 24000) >= 12541;
    }
}

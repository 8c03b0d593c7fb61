package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.capability.SanityCapability;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The bard mimic's performing goal. It plays while walking with a hiring employer, on the
 * stage of its own tavern, or where it stands when somebody is near enough to listen.
 *
 * <p>With a music mod's instrument in its inventory it plays melodies on that; otherwise it
 * puts on a disc that its shop has in stock, or sings and strikes note-block chords.
 * Finished songs are counted per set and per in-game day, and can reward relationship and
 * sanity to those nearby.
 */
public class BardGoal extends Goal {

/**
 * This is the distance in blocks from the stand that counts as arrived.
 */
private static final double AT_STAGE  = 1.8;
private static final double STAGE_SLACK     = 3.0;
private static final int    LEG_PATIENCE    = 800;
/**
 * The listener box reaches 12 blocks out on each side.
 */
private static final double EARSHOT         = 12.0;
private static final double PLAY_FOLLOW     = 3.0;
public  static final double ROAM_LEASH      = 48.0;
private static final double SILENCE_RANGE   = 64.0;
/**
 * This is the number of ticks between verses before the trait pace factor is applied.
 */
private static final int    VERSE            = 60;
/**
 * It is counted in canUse calls, not in ticks.
 */
private static final int    COOLDOWN        = 100;
private static final int    SET_TICKS      = 6000;   /* 300s fail-safe */
/**
 * This is how many ticks to wait before trying a record again after one fails to start.
 */
private static final int    TRACK_RETRY    = 40;
private static final int    RECHECK        = 40;
private static final int    SONG_LINES      = 4;
private static final int    SONGS          = 3;

private final PlayerMimic npc;
private final Approach walk = new Approach();

private Step      step       = Step.DONE;
private BlockPos  box        = null;       /* the instrument block on the stage, if there is one */
private BlockPos  stand      = null;       /* where it plays from */
private KnownBuilding venue  = null;       /* the tavern it plays in, if any */
private SoundEvent spinning  = null;       /* the record playing now — for the stop packet */
private int       trackLeft  = 0;          /* ticks of the current track */
private int       trackTry   = 0;          /* re-look interval after a track fails to start */
private int       song       = 0;
private int       line       = 0;
private boolean   strumming  = false;      /* a music mod's instrument is in hand */
private ItemStack stowed     = ItemStack.f_41583_;   /* what it held before taking up the instrument */
private String    announced  = null;       /* the melody last named, so the announcement is once per tune */

/** End tick of the melody it is playing, and the start time last seen — read off the
 *  instrument. Both are sentinels while it is not playing. */
private long  tuneEndsAt   = Long.MIN_VALUE;
private long   tuneStartSeen = Long.MIN_VALUE;
private Player boss         = null;        /* the employer it walks and plays with, if any */
private String stopReason    = null;       /* set when this goal chooses to stop — null means the stop came from elsewhere */
private int       legTicks   = 0;
private int       setTicks   = 0;
private int       verse      = 0;
private int cooldown = 0;
private int       recheck    = 0;
/** Whether this set has had a song put on yet. */
private boolean playedOne   = false;
/** Songs the current set has got through, compared against the trait's songs per set. */
private int       songsThisSet = 0;
/** Songs since the world day last turned over — what a {@code songsPerDay} cap counts. */
private int       songsToday  = 0;
/**
 * MIN_VALUE never equals a real day, so the first check always resets the count.
 */
private long      songDay     = Long.MIN_VALUE;
private int       quiet;
private String    lastWhy;

public BardGoal(PlayerMimic npc) {
    this.npc = npc;
    // It claims only MOVE, so other goals holding MOVE cannot run while it does.
    m_7021_(EnumSet.of(Goal.Flag.MOVE));
}

@Override
public boolean m_8036_() {
    // The cooldown and the daily cap are checked before the role. A mimic that is not a bard still
    // runs its cooldown down and resets its day counter.
    if (cooldown > 0) { cooldown--; return false; }
    /* Cap the songs per in-game day. */
    int perDay = npc.traitSongsPerDay();
    if (perDay > 0 && npc.m_9236_() instanceof ServerLevel sl) {
        // The clock is divided into 24 000-tick days. For example, 50 000 gives day 2. A new day
        // resets the count before it is compared with the cap.
        long day = sl.m_46468_() / 24_000L;
        if (day != songDay) { songDay = day; songsToday = 0; }
        if (songsToday >= perDay) return false;
    }
    if (npc.getRole() != MimicRole.BARD) return false;
    // The checks below run on one call in 41: 40 skipped calls, then this one. Its repeated why()
    // reason therefore logs about every 1200 × 41 = 49 200 calls.
    if (recheck > 0) { recheck--; return false; }
    recheck = RECHECK;

    if (npc.isCaptive()) return why("it is a captive");
    if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return why("it is building");
    if (npc.m_5803_() || npc.isRestingInBed()) return why("it is asleep");
    if (npc.m_5448_() != null) return why("it is fighting " + npc.m_5448_().m_7755_().getString());
    if (npc.isRaidingNow() || npc.isOnExpedition()) return why("it is away raiding or exploring");
    if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

    /* A hired bard only starts a set on an order that leaves it room to play; free will
     * always does. A change of order mid-set is handled in m_8045_. */
    if (npc.isHired() && npc.getHireOrder() != HireOrder.FREE_WILL
            && !npc.bardOrderLeavesRoomToPlay()) {
        return why("you have it on " + npc.getHireOrder().name().toLowerCase(Locale.ROOT)
                .replace('_', ' ') + " — a bard plays on Follow or Stay, or on Own jobs in "
                + "its own tavern");
    }

    if (!WorkHours.isHourFor(npc, WorkHours.Duty.PERFORM)) {
        /* Out of hours: the finished mark is cleared so the next shift starts fresh. */
        npc.setBardSetDone(false);
        return why(npc.isHired()
            ? "it is not its hour — the set list says " + npc.getBardWhen().name().toLowerCase(Locale.ROOT)
            : "it is not its hour — with no employer it keeps its town's playing hours "
              + "(the set list only applies when hired)");
    }
    if (npc.isBardSetDone()) {
        return why("it has finished its set for this shift (Stop after one)");
    }

    // Clearing the old venue matters: hasAudience returns true whenever venue is set, so a venue
    // left over from an earlier set would let the bard start a roadside set with nobody around.
    venue = null;
    box   = null;
    stand = null;

    // An employer in range takes priority over the tavern stage.
    boss = payingAudience(level);
    if (boss != null) {
        /* Playing for its employer: it plays where it is rather than going to a stage. */
        step = Step.PLAYING;
        return true;
    }
    ShopStall.Stall st = ShopStall.stallOf(npc);
    if (st != null && st.type() == BuildingType.TAVERN) {
        venue = BuildingAtlas.get(level).forPlot(level, st.origin(), BuildingType.TAVERN);
        box   = findInstrument(level, st.origin());
        /* Stand beside the instrument block if the tavern has one, otherwise at the stage. */
        BuildingGenerator.Rostrum r = BuildingGenerator.tavernStage(st.origin());
        // The bard stands next to the instrument block so it can swing at it.
        stand = box != null ? FactionStores.standNextTo(level, box) : r.stand();
        step  = Step.TO_STAGE;
        return true;
    }
    if (hasAudience(level)) {                 /* no tavern — play where it stands */
        stand = npc.m_20183_();
        step = Step.PLAYING;
        return true;
    }
    return why("it has nowhere to play — " + (st == null ? "its town has no tavern (asked for one)" : "its shop is a "
        + st.type() + ", not a tavern") + " and nobody within " + (int) EARSHOT + " blocks to sing to");
}

@Override
public boolean m_8045_() {
    if (step == Step.DONE) return no("its set had already ended");
    if (npc.isCaptive()) return no("it was taken captive mid-set");
    /* A target ends the set so it can fight. */
    if (npc.m_5448_() != null) return no("it is fighting " + npc.m_5448_().m_7755_().getString());
    if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

    if (!WorkHours.isHourFor(npc, WorkHours.Duty.PERFORM)) {
        return no("its hours closed — the set list says " + npc.getBardWhen().name().toLowerCase(Locale.ROOT));
    }
    /* With an employer the employer keeps it playing; otherwise it needs an audience. */
    if (boss != null) {
        if (!boss.m_6084_()) return no("its employer is gone");
        if (!npc.bardOrderLeavesRoomToPlay()) return no("you gave it a different job: " + npc.getHireOrder().name().toLowerCase(Locale.ROOT));
        if (npc.isBardSetDone()) return no("you pressed Stop playing");
        // Distances are compared squared: 48 × 48 = 2304.
        if (npc.m_20280_(boss) > ROAM_LEASH * ROAM_LEASH) {
            return no("you got more than " + (int) ROAM_LEASH + " blocks ahead of it");
        }
    } else if (!hasAudience(level)) {
        return no("nobody left within " + (int) EARSHOT + " blocks to play to");
    }
    /* A hired bard that is not looping stops once it has played its songs for the set and
     * nothing is still playing. */
    if (npc.isHired() && !npc.isBardLooping() && playedOne
            && trackLeft <= 0 && songsThisSet >= npc.traitSongsPerSet()) {
        // The done mark keeps canUse from starting another set. canUse clears it only once the
        // bard is out of its performing hours.
        npc.setBardSetDone(true);
        return no("it played its one track and you have it on \"Stopping after one\"");
    }
    // setTicks counts continue-checks. 6000 of them at 20 per second is the 300-second fail-safe.
    setTicks++;
    // With an employer the fail-safe never applies, and the set runs as long as the employer keeps
    // it.
    if (boss != null) {
        stopReason = null;
        return true;
    }
    if (setTicks > SET_TICKS && trackLeft <= 0) {
        /* The fail-safe; it never cuts a record that is still playing. */
        return no("its 300s set ran out — it will start another shortly");
    }
    stopReason = null;
    return true;
}

@Override
public void m_8056_() {
    legTicks   = 0;
    setTicks   = 0;
    playedOne   = false;
    songsThisSet   = 0;
    verse      = 0;
    trackLeft  = 0;
    trackTry   = 0;
    spinning   = null;
    line       = 0;
    // The starting song is 0, 1 or 2.
    song       = npc.m_217043_().m_188503_(SONGS);
    announced   = null;
    walk.reset();

    stopReason = null;

    /* Remember what it was holding, and take up an instrument from its inventory if it has one. */
    stowed = npc.m_21205_().m_41777_();
    strumming = takeUpInstrument();
    if (strumming) strikeUpChosen();
    // Without an instrument nothing was swapped, so no stale copy must be re-equipped later.
    if (!strumming) stowed = ItemStack.f_41583_;

    String where = boss != null ? "walking with " + boss.m_7755_().getString()
        : box != null ? "on the stage at " + box.m_123344_()
        : "where it stands";
    IWOMod.LOGGER.info("[Bard] {} is going to play — {}, {}", npc.getBaseName(),
        strumming ? "with its own " + npc.m_21205_().m_41786_().getString()
              : "no instrument, so it will sing",
        where);
}

/**
 * Puts a music mod's instrument from its inventory into its hand. Returns whether an
 * instrument is in hand.
 */
private boolean takeUpInstrument() {
    if (!com.lannoto.insanitywithothers.common.compat.MelodiesCompat.active()) return false;
    if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
    MimicInventory inv = npc.getInventory();
    if (inv == null) return false;
    // An instrument already in hand is kept, and the inventory is not touched.
    if (com.lannoto.insanitywithothers.common.compat.MelodiesCompat.isInstrument(npc.m_21205_())) { stowed = ItemStack.f_41583_; return true; }

    for (int i = 0; i < inv.m_6643_(); i++) {
        ItemStack s = inv.m_8020_(i);
        if (com.lannoto.insanitywithothers.common.compat.MelodiesCompat.isInstrument(s)) {
            // A copy goes to the hand and the slot is emptied, so the instrument is moved and not
            // duplicated.
            com.lannoto.insanitywithothers.common.compat.MelodiesCompat.hold(npc, s.m_41777_());
            inv.m_6836_(i, ItemStack.f_41583_);
            broadcastHand(level);
            return true;
        }
    }
    return false;
}

/** Puts the instrument back in its inventory and gives back what it was holding. When it
 *  was not playing an instrument, there is nothing to give back. */
private void layDownInstrument() {
    boolean wasPlaying = strumming;
    strumming = false;
    announced = null;
    tuneEndsAt = Long.MIN_VALUE;
    tuneStartSeen  = Long.MIN_VALUE;
    // Off a server level nothing is swapped, and the stowed copy is dropped.
    if (!(npc.m_9236_() instanceof ServerLevel level)) { stowed = ItemStack.f_41583_; return; }

    ItemStack main = npc.m_21205_();
    if (com.lannoto.insanitywithothers.common.compat.MelodiesCompat.isInstrument(main)) {
        /* Stop the melody before putting the instrument away. */
        com.lannoto.insanitywithothers.common.compat.MelodiesCompat.stopPlaying(main);
        MimicInventory inv = npc.getInventory();
        // A non-empty remainder means the inventory could not take it.
        if (inv == null || !inv.m_19173_(main.m_41777_()).m_41619_()) {
            /* No room — keep it in hand rather than lose it. */
            strumming = wasPlaying;
            return;
        }
    } else if (!wasPlaying && stowed.m_41619_()) {
        stowed = ItemStack.f_41583_;  /* sang the whole set: nothing was put down */
        return;
    }
    npc.m_8061_(EquipmentSlot.MAINHAND, stowed.m_41619_() ? ItemStack.f_41583_ : stowed.m_41777_());
    com.lannoto.insanitywithothers.common.compat.MelodiesCompat.release(npc);
    stowed = ItemStack.f_41583_;
    broadcastHand(level);
}

/** Tells nearby players what is in its main hand now. */
private void broadcastHand(ServerLevel level) {
    ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(
        npc.m_19879_(), List.of(Pair.of(EquipmentSlot.MAINHAND, npc.m_21205_())));
    for (ServerPlayer sp : level.m_6907_()) {
        // 4096 is 64 squared, so this goes only to players within 64 blocks, matching
        // SILENCE_RANGE.
        if (sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
    }
}

@Override
public void m_8041_() {
    /* Say whether this goal ended the set, or another goal took the mimic off it. */
    boolean ours = stopReason != null;
    IWOMod.LOGGER.info("[Bard] {} stopped after {}s of a set: {}", npc.getBaseName(),
        setTicks / 20,
        ours ? stopReason
             : "IT DID NOT CHOOSE TO — a goal at a lower rung than 4 took the mimic while it was still playing");

    // The record is stopped before the hand is restored, and both happen before step goes to DONE.
    silence();
    layDownInstrument();
    npc.m_21573_().m_26573_();
    walk.reset();

    step = Step.DONE;
    /* Only a set this goal ended itself, away from an employer, earns the full cooldown. */
    boolean roaming = boss != null;
    boss = null;
    cooldown = (ours && !roaming ? COOLDOWN : 0) + npc.traitSongCooldown();
    stopReason = null;
}

/** Whether any player is near enough to hear the music. */
private boolean canBeHeard(ServerLevel level) {
    return level.m_45930_(npc, SILENCE_RANGE) != null;
}

/** Stops the record that is playing, for the players near enough to have heard it. */
private void silence() {
    if (spinning != null && npc.m_9236_() instanceof ServerLevel lvl) {
        // Stops that sound in the RECORDS source only, for the same 64-block circle.
        ClientboundStopSoundPacket pkt = new ClientboundStopSoundPacket(spinning.m_11660_(), SoundSource.RECORDS);
        for (ServerPlayer sp : lvl.m_6907_()) {
            if (sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
        }
        IWOMod.LOGGER.info("[Bard] {} stopped playing {}", npc.getBaseName(), spinning.m_11660_());
        spinning = null;
        // Zeroing here keeps the tick countdown from counting the cut record as finished.
        trackLeft = 0;
        return;
    }
    spinning = null;
}

@Override
public void m_8037_() {
    if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }

    if (trackLeft > 0) {
        trackLeft--;
        // Only a track that runs down to zero here is counted. silence() zeroes trackLeft first,
        // so a cut record never counts as a finished song.
        if (trackLeft == 0 && spinning != null) songFinished(level);
    }

    switch (step) {
        case TO_STAGE -> tickToStage(level);
        case PLAYING  -> tickPlaying(level);
        default       -> {}
    }
}

private void tickToStage(ServerLevel level) {
    if (stand == null) { step = Step.DONE; return; }

    /* With a venue, it has only arrived once it is inside it. */
    boolean indoors = venue == null || venue.contains(npc.m_20183_());
    // It must be within 1.8 blocks of the stand, and inside the venue when there is one.
    if (indoors && npc.m_20183_().m_123314_(stand, AT_STAGE)) {
        npc.m_21573_().m_26573_();
        step = Step.PLAYING;
        IWOMod.LOGGER.info("[Bard] {} is on the tavern's stage at {} — {} listening", npc.getBaseName(),
            stand.m_123344_(), audience(level).size());
        return;
    }

    walk.to(level, npc, stand, 1.0, 1.5);
    // 800 ticks is 40 seconds of walking before it gives up.
    if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
        IWOMod.LOGGER.info("[Bard] {} could not get to its stage at {} ({}) — standing down",
            npc.getBaseName(), stand.m_123344_(), walk.gaveUp() ? "no way in" : "took too long");
        step = Step.DONE;  /* no stage reachable — nothing to play from */
    }
}

/**
 * A song has ended. It is counted toward the set and the day, and the bard's traits may
 * reward relationship and sanity to those nearby.
 */
private void songFinished(ServerLevel level) {
    songsThisSet++;
    /* The day is counted on the in-game clock. */
    long day = level.m_46468_() / 24_000L;
    if (day != songDay) { songDay = day; songsToday = 0; }
    songsToday++;
    IWOMod.LOGGER.info("[Bard] {} finished a song ({} this set, {} today)", npc.getBaseName(),
        songsThisSet, songsToday);

    int rep = npc.traitSongRep();
    double sanity    = npc.traitSongSanity();
    // The song is already counted above even when no trait reward follows.
    if (rep == 0 && sanity == 0) return;

    /* Nearby mimics, and the bard itself, warm to the players nearby. */
    if (rep != 0) {
        // Each living mimic other than the bard is adjusted once for every player in the box. 3
        // mimics and 2 players make 6 adjustments. The box is a cube reaching 10 blocks out on
        // each side, not a sphere.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(10),
                o -> o != npc && o.m_6084_())) {
            for (Player pl : level.m_6443_(Player.class, npc.m_20191_().m_82400_(10), x -> true)) {
                m.adjustPlayerRelationship(pl, rep);
            }
        }
        for (Player p : level.m_6443_(Player.class, npc.m_20191_().m_82400_(10), e -> true)) {
            if (p != null) npc.adjustPlayerRelationship(p, rep);
        }
    }
    /* Sanity for the mimics and players nearby. */
    if (sanity != 0) {
        // Unlike the rep loop, this filter does not leave out the bard, so it gains sanity too.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(16), o -> o.m_6084_())) {
            m.addSanity((float) sanity);
        }
        for (Player p : level.m_6443_(Player.class, npc.m_20191_().m_82400_(16), e -> true)) {
            // Players without the sanity capability are skipped.
            SanityCapability.get(p).ifPresent(s -> s.addSanity((float) sanity));
        }
    }
}

private void tickPlaying(ServerLevel level) {
    /* With an employer: on Follow it keeps up with them, otherwise it stands still. */
    if (boss != null) {
        // It follows only beyond 3 blocks (9 squared), so it does not crowd its employer.
        if (npc.getHireOrder() == HireOrder.FOLLOW && npc.m_20280_(boss) > PLAY_FOLLOW * PLAY_FOLLOW) {
            npc.m_21573_().m_5624_(boss, 1.0);
        } else {
            npc.m_21573_().m_26573_();
        }
        npc.m_21563_().m_24946_(boss.m_20185_(), boss.m_20188_(), boss.m_20189_());
    } else {
        /* Pushed off its stage: stop the record and walk back. */
        if (venue != null && stand != null && !npc.m_20183_().m_123314_(stand, PLAY_FOLLOW)) {
            legTicks = 0; walk.reset();
            silence();
            step = Step.TO_STAGE;
            return;
        }
        npc.m_21573_().m_26573_();
    }

    List<PlayerMimic> house = audience(level);
    if (boss == null) {
        /* Face the audience, or the instrument block when nobody is there. */
        if (!house.isEmpty()) {
            // It faces the first mimic the level search returned.
            PlayerMimic front = house.get(0);
            npc.m_21563_().m_24946_(front.m_20185_(), front.m_20188_(), front.m_20189_());
        } else if (box != null) {
            npc.m_21563_().m_24946_(box.m_123341_() + 0.5, box.m_123342_() + 0.5, box.m_123343_() + 0.5);
        }
    }

    if (strumming) {
        /* The instrument may have left its hand; take another up or fall back to singing. */
        if (!com.lannoto.insanitywithothers.common.compat.MelodiesCompat.isInstrument(npc.m_21205_())
                && !takeUpInstrument()) {
            IWOMod.LOGGER.info("[Bard] {} has lost its instrument — singing the rest of the set",
                npc.getBaseName());
            strumming = false;
            announced = null;
        } else {
            strikeUpChosen();
            announceTune();
            tickTune(level);
        }
    } else if (trackLeft <= 0 && --trackTry <= 0
            && !(npc.isHired() && !npc.isBardLooping() && songsThisSet >= npc.traitSongsPerSet())
            && (boss != null || setTicks <= SET_TICKS)) {
        /* Nothing on: put a record on when somebody can hear it, else retry later. */
        spinning = null;
        if (canBeHeard(level) && !putATrackOn(level)) trackTry = TRACK_RETRY;
    }

    /* Nobody in earshot any more: cut the record. */
    if (trackLeft > 0 && !canBeHeard(level)) {
        IWOMod.LOGGER.info("[Bard] {} cut the track — nobody within {} blocks to hear it; it starts a fresh one when somebody comes back",
            npc.getBaseName(), (int) SILENCE_RANGE);
        silence();
        trackLeft = 0;
    }

    // The verse period is VERSE scaled by the trait pace and rounded, never below 1 tick. For
    // example, pace 0.5 gives 30 ticks and pace 2 gives 120.
    if (++verse < Math.max(1, (int) Math.round(VERSE * npc.traitSongPaceFactor()))) return;
    verse = 0;

    if (box != null && !strumming) {
        swingAt(level);
        level.m_8767_(ParticleTypes.f_123758_,
            box.m_123341_() + 0.5, box.m_123342_() + 1.2, box.m_123343_() + 0.5, 2, 0.3, 0.1, 0.3, 1.0);
    }

    level.m_8767_(ParticleTypes.f_123758_,
        npc.m_20185_(), npc.m_20188_() + 0.6, npc.m_20189_(), 2, 0.5, 0.3, 0.5, 1.0);

    /* While a record is playing it neither strikes chords nor sings. */
    if (spinning == null) {
        // The chord plays with or without listeners. Singing needs a listener or an employer.
        if (!strumming) chord(level);
        if (!house.isEmpty() || boss != null) sing();
    }

    /* Listeners' mood and their relation with the bard improve. */
    for (PlayerMimic listener : house) {
        listener.adjustMood(1 + MimicSpecialty.bardBonusMood(npc));
        npc.getRelations().adjust(listener.m_20148_(), 1);
    }
}

/** Names the melody it is playing, once each time the tune changes. */
private void announceTune() {
    String id = com.lannoto.insanitywithothers.common.compat.MelodiesCompat.nowPlaying(npc.m_21205_());
    if (id == null || id.equals(announced)) return;
    announced = id;

    IWOMod.LOGGER.info("[Bard] {} struck up {} on its {}", npc.getBaseName(), id,
        npc.m_21205_().m_41786_().getString());
    npc.speak(Component.m_237110_("speech.insanitywithothers.bard.putting_on",
        Component.m_237113_(com.lannoto.insanitywithothers.common.compat.MelodiesCompat.melodyTitle(id))));
}

/**
 * For a hired bard whose melody mode is not {@link BardSet.Mode#RANDOM}, starts the chosen
 * melody on the instrument in its hand when nothing is playing yet.
 */
private void strikeUpChosen() {
    if (!npc.isHired() || npc.getBardMelodyMode() == BardSet.Mode.RANDOM) return;
    ItemStack held = npc.m_21205_();
    if (!com.lannoto.insanitywithothers.common.compat.MelodiesCompat.isInstrument(held)) return;
    if (com.lannoto.insanitywithothers.common.compat.MelodiesCompat.nowPlaying(held) != null) return;
    Set<String> known = BardSet.songIds();
    String pick = BardSet.chooseMelody(npc, known);
    if (pick != null) com.lannoto.insanitywithothers.common.compat.MelodiesCompat.playSong(npc, held, pick);
}

/**
 * Tracks when the current melody will end, from its start time and length. When it ends
 * the song is counted and, unless the set is over, the next melody is started.
 */
private void tickTune(ServerLevel level) {
    ItemStack held = npc.m_21205_();
    String id = com.lannoto.insanitywithothers.common.compat.MelodiesCompat.nowPlaying(held);

    if (id == null) {
        tuneEndsAt = Long.MIN_VALUE;
        tuneStartSeen  = Long.MIN_VALUE;
        return;
    }

    long started =  com.lannoto.insanitywithothers.common.compat.MelodiesCompat.startedAt(held);
    // A changed start time means a new melody began, possibly started elsewhere, so its end is
    // worked out afresh.
    if (started !=  tuneStartSeen) {
        tuneStartSeen =  started;
        int len =  com.lannoto.insanitywithothers.common.compat.MelodiesCompat.lengthTicks(id);
        // A melody of unknown or zero length gets no end tick, so it is never counted as finished.
        tuneEndsAt = len > 0 ? started + len : Long.MIN_VALUE;
    }

    if (tuneEndsAt != Long.MIN_VALUE && level.m_46467_() >= tuneEndsAt) {
        tuneEndsAt = Long.MIN_VALUE;

        songFinished(level);
        playedOne = true;
        // It starts no next melody here. With trackLeft at 0 while strumming, m_8045_ ends the set
        // on its next check.
        if (npc.isHired() && !npc.isBardLooping() && songsThisSet >= npc.traitSongsPerSet()) {
            return;   /* m_8045_ ends the set */
        }

        Set<String> known = BardSet.songIds();
        String next = BardSet.chooseMelody(npc, known);
        // The fallback is used only when the chooser returns nothing and some melody is known. An
        // empty set leaves it silent.
        if (next == null && !known.isEmpty()) {
            /* Nothing chosen: fall back to a random known melody. */
            List<String> any = new ArrayList<>(known);
            next = any.get(npc.m_217043_().m_188503_(any.size()));
        }
        if (next != null) com.lannoto.insanitywithothers.common.compat.MelodiesCompat
                .playSong(npc, held, next);
    }
}

/**
 * Plays a disc that its shop has in stock. The disc stays in stock. Returns whether a
 * record was put on.
 */
private boolean putATrackOn(ServerLevel level) {
    Item disc = pickARecord();
    if (disc instanceof RecordItem rec) {
        // A volume above 1 widens how far the server sends the sound to 16 × volume, which is 64
        // blocks here, the same as SILENCE_RANGE.
        level.m_6269_(null, npc, rec.m_43051_(), SoundSource.RECORDS, 4.0F, 1.0F);
        spinning = rec.m_43051_();
        // The length is in ticks, and the log shows it divided by 20 as seconds.
        trackLeft = rec.m_43036_();
        playedOne = true;
        Player who = level.m_45930_(npc, SILENCE_RANGE);
        IWOMod.LOGGER.info("[Bard] {} is playing {} ({}s) at {} — nearest player {} — the disc stays on the shelf",
            npc.getBaseName(), disc, trackLeft / 20, npc.m_20183_(),
            who == null ? "NOBODY IN RANGE"
                : who.m_7755_().getString() + " " + (int) Math.round(Math.sqrt(npc.m_20280_(who))) + "m");
        npc.speak(Component.m_237110_("speech.insanitywithothers.bard.putting_on", rec.m_43050_()));
        return true;
    }
    return false;
}

/** A disc from the catalogue that its shop has available, chosen by {@link BardSet}, or
 *  {@code null} when there is none. */
private Item pickARecord() {
    List<Item> owned = new ArrayList<>();
    for (Item disc : BardSet.catalogue()) {
        // Only discs with stock above zero count. Playing one never takes it from stock.
        if (ShopStall.available(npc, disc) > 0) owned.add(disc);
    }
    if (owned.isEmpty()) return null;
    return BardSet.choose(npc, owned);
}

private void chord(ServerLevel level) {
    // The pitch ranges from 0.7 to 1.4.
    level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12214_.m_203334_(), SoundSource.RECORDS, 0.8F, 0.7F + npc.m_217043_().m_188501_() * 0.7F);
    // About half the time a second note is added, pitched from 0.9 to 1.4.
    if (npc.m_217043_().m_188499_()) {
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12211_.m_203334_(), SoundSource.RECORDS, 0.5F, 0.9F + npc.m_217043_().m_188501_() * 0.5F);
    }
}

private void sing() {
    npc.speak(Component.m_237115_("speech.insanitywithothers.bard.song." + song + "." + line));
    // There are four lines per song, indexed 0 to 3 in the speech key.
    if (++line < SONG_LINES) return;
    line = 0;
    int next = npc.m_217043_().m_188503_(SONGS);
    // The next song always differs from the one just sung. For example, with song 2, a roll of 2
    // gives (2 + 1) % 3 = 0.
    song = next == song ? (song + 1) % SONGS : next;
}

private void swingAt(ServerLevel level) {
    npc.m_21563_().m_24946_(box.m_123341_() + 0.5, box.m_123342_() + 0.5, box.m_123343_() + 0.5);
    // Action 0 swings the main hand for players within 64 blocks.
    ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);
    for (ServerPlayer sp : level.m_6907_()) {
        if (sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
    }
}

/** Logs why it is not playing — a repeated reason only every 1200 calls, a new reason
 *  at once. Always returns false. */
private boolean why(String reason) {
    // Each new reason restarts the count, so it logs at once, and then on every 1200th repeat.
    if (!reason.equals(lastWhy)) { lastWhy = reason; quiet = 0; }
    if ((quiet++ % 1200) == 0) IWOMod.LOGGER.info("[Bard] {} is not playing: {} — at {}",
        npc.getBaseName(), reason, npc.m_20183_());
    return false;
}

/** Records why this goal chose to stop, for the log in m_8041_. Always returns false. */
private boolean no(String reason) { stopReason = reason; return false; }

/**
 * The employer to play for, or {@code null}: only for a hired bard whose order leaves it
 * room to play, with its employer alive and within {@link #ROAM_LEASH} blocks.
 */
private Player payingAudience(ServerLevel level) {
    if (!npc.isHired() || !npc.bardOrderLeavesRoomToPlay()) return null;
    if (npc.getEmployerId() == null) return null;
    Player p = level.m_46003_(npc.getEmployerId());
    return p != null && p.m_6084_() && npc.m_20280_(p) <= ROAM_LEASH * ROAM_LEASH ? p : null;
}

/** Whether there is something to play for: a venue, a mimic in earshot, or — when hired — a player in earshot. */
private boolean hasAudience(ServerLevel level) {
    /* A tavern set plays even to an empty room. */
    if (venue != null) return true;
    if (!audience(level).isEmpty()) return true;
    return npc.isHired() && level.m_45930_(npc, EARSHOT) != null;
}

/** Living, free mimics in earshot — inside the venue, when there is one. */
private List<PlayerMimic> audience(ServerLevel level) {
    return level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(EARSHOT),
        m -> m != npc && m.m_6084_() && !m.isCaptive()
            && (venue == null || venue.contains(m.m_20183_())));
}

/** The instrument block in the tavern, or {@code null} when it has none. */
private static BlockPos findInstrument(ServerLevel level, BlockPos origin) {
    /* The stage's focus first, then every block of the tavern. */
    BlockPos guess = BuildingGenerator.tavernStage(origin).focus();
    if (isInstrument(level, guess)) return guess;
    int[] span = BuildingGenerator.worldSpanFor(origin, BuildingType.TAVERN);
    // dy runs to span[2] inclusive, so the top layer is searched. The first match in x, z, then y
    // order wins.
    for (int dx = 0; dx < span[0]; dx++)
        for (int dz = 0; dz < span[1]; dz++)
            for (int dy = 0; dy <= span[2]; dy++) {
                BlockPos p = origin.m_7918_(dx, dy, dz);
                // An immutable copy is returned, since the position may be kept after the scan.
                if (isInstrument(level, p)) return p.m_7949_();
            }
    return null;
}

private static boolean isInstrument(ServerLevel level, BlockPos p) {
    BlockState st = level.m_8055_(p);
    return st.m_60713_(Blocks.f_50065_) || st.m_60713_(Blocks.f_50131_);
}

private enum Step { TO_STAGE, PLAYING, DONE }
}

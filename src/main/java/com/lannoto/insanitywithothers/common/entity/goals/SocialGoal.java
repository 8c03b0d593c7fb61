/*
 * Runs a mimic's social behaviour as one goal with three phases: chatting with a mimic close by,
 * walking to a friend further off, or relaxing at a friend's house or its own. m_8036_ chooses the
 * phase and the partner or relax spot, in that order of preference. m_8056_ then resets the
 * per-run counters and reads that choice. m_8037_ dispatches to the chat logic, tickSeek or
 * tickRelax, m_8045_ ends the run by rules for each phase, and m_8041_ books chat time and sets
 * the cooldowns that later m_8036_ calls count down. Chatting raises relation scores, passes on
 * player tastes and moves goods between the two inventories.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class SocialGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * Serves both as the search radius for a chat partner and, squared and doubled (8*8*2 = 128),
     * as the squared-distance limit for keeping a chat going.
     */
    private static final double MEET_RANGE = 8.0;
    private static final int BOND_INTERVAL = 100;
    /**
     * Counted in m_8037_ calls while chatting; barter or charity is tried once every 600 calls.
     */
    private static final int GIVE_COOLDOWN = 600;
    private static final int GREET_TIME = 40;

    private PlayerMimic partner = null;
    private int bondTimer = 0;
    private int giveTimer = 0;
    private int greetTimer = 0;
    private boolean greeted = false;

    private enum Phase { INTERACTING, SEEKING, RELAXING }
    /**
     * Set by m_8036_ before each run and read by m_8056_; tickSeek can switch SEEKING to
     * INTERACTING in the middle of a run.
     */
    private Phase currentPhase = Phase.INTERACTING;

    private static final double VISIT_RANGE = 48.0;
    /**
     * Set whenever a RELAXING run ends, whether or not the spot was reached, and counted down once
     * per m_8036_ call.
     */
    private static final int RELAX_COOLDOWN = 2400;
    /** Ten seconds of relaxing once the spot is reached. */
    private static final int RELAX_DURATION = 200;
    private int relaxCooldown = 0;
    private int relaxTimer = 0;

    /** Twenty seconds of walking before giving up on reaching a friend or a relax spot. */
    private static final int TRIP_TICKS = 400;
    private static final int SEEK_COOLDOWN = 400;
    /**
     * Counts walking calls in SEEKING and RELAXING; going past TRIP_TICKS ends the run, and
     * m_8041_ then sets seekPause.
     */
    private int trip = 0;
    private int seekPause = 0;

    /** Conversation cap: 45 seconds of chat; then they take a long break. */
    private static final int CHAT_TICKS = 900;
    private static final int CHAT_COOLDOWN = 1200;
    private static final int CHAT_BREATH = 100;
    private int chatTicks = 0;
    private int chatPause = 0;     // while counting down, Social won't pick a chat partner
    private int talkedFor = 0;     // running total of actual chat time
    private int lastChatEnd = 0;   // tick of the most recent chat end; a gap longer than CHAT_COOLDOWN resets talkedFor

    /**
     * Mirrors the INTERACTING liveness and distance test of m_8045_ but leaves out the chat-time
     * cap.
     */
    public boolean isChattingNow() { return currentPhase == Phase.INTERACTING && partner != null && partner.m_6084_() && npc.m_20280_(partner) < (MEET_RANGE * MEET_RANGE) * 2; }

    private BlockPos relaxSpot = null;
    private PlayerMimic relaxHost = null;

    public SocialGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims the LOOK and MOVE controls, so other goals needing either cannot run alongside
        // this one.
        this.m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) {
            return false;
        }
        if (npc.isCaptive()) return false; // captive mimics don't visit, relax, or chat
        if (!npc.autonomyAllowed()) {
            return false;
        }

        // These cooldowns only count down on calls that pass the building, captive and autonomy
        // checks, so they stay frozen while any of those block.
        if (relaxCooldown > 0) relaxCooldown--;
        if (chatPause > 0) chatPause--;
        // Any living mimic within the 8-block box qualifies, friend or not; a chatPause still
        // above zero after its decrement suppresses the search.
        partner = chatPause > 0 ? null : findNearbyMimic();
        if (partner != null) {
            currentPhase = Phase.INTERACTING;
            return true;
        }
        // seekPause only counts down on calls that reach this point, meaning no chat partner was
        // found.
        if (seekPause > 0) { seekPause--; return false; } // saw a friend, couldn't walk there; rest before trying again
        if (chatPause > 0) return false; // still catching breath — don't grab another seat
        partner = findFriendToVisit();
        if (partner != null) {
            currentPhase = Phase.SEEKING;
            return true;
        }

        // Relaxing is chosen only when no chat or visit was; a friend's house is preferred over
        // the mimic's own house.
        if (relaxCooldown <= 0) {

            PlayerMimic friendHost = findFriendHouseToVisit();
            if (friendHost != null) {
                this.relaxSpot = friendHost.getHousePos();
                this.relaxHost = friendHost;
                this.currentPhase = Phase.RELAXING;
                return true;
            }

            if (npc.hasHouse()) {
                BlockPos house = npc.getHousePos();
                if (house != null) {
                    this.relaxSpot = house;
                    this.relaxHost = null;
                    this.currentPhase = Phase.RELAXING;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean m_8045_() {
        // Building a house takes priority over any social activity
        if (npc.isBuildingHouse()) return false;
        return switch (currentPhase) {
            // Example: with 500 earlier chat ticks still counted in talkedFor, this run may last
            // only until chatTicks reaches 400.
            case INTERACTING -> partner != null && partner.m_6084_()
                    && npc.m_20280_(partner) < (MEET_RANGE * MEET_RANGE) * 2 && talkedFor + chatTicks < CHAT_TICKS;
            case SEEKING -> partner != null && partner.m_6084_() && trip <= TRIP_TICKS;
            // RELAXING has no partner; it ends after 200 calls at the spot or once the walk there
            // exceeds TRIP_TICKS.
            case RELAXING -> relaxTimer < RELAX_DURATION && trip <= TRIP_TICKS;
        };
    }

    @Override
    public void m_8056_() {
        bondTimer = 0;
        giveTimer = 0;
        greetTimer = 0;
        greeted = false;
        relaxTimer = 0;
        trip = 0;
        chatTicks = 0;
        // talkedFor carries over only when this start comes within CHAT_COOLDOWN of the last chat
        // end; a chat ending at tick 1000 still counts for a start at tick 2000 but not for one at
        // tick 2300.
        if (npc.f_19797_ - lastChatEnd > CHAT_COOLDOWN) talkedFor = 0;

        // RELAXING needs no setup here, because tickRelax starts the walk on its first call.
        if (currentPhase == Phase.RELAXING) {
            return;
        }

        if (currentPhase == Phase.SEEKING) {
            npc.m_21573_().m_5624_(partner, 1.0);
            return;
        }

        // On a first meeting the relation score is seeded from both personalities plus a random
        // draw shifted down by 30.
        if (!npc.getRelations().hasMet(partner.m_20148_())) {
            int chemRoll = npc.m_217043_().m_188503_(61) - 30;

            int score = npc.getRelations().computeInitialScore(
                    npc.getPersonality(),
                    partner.getPersonality(),
                    partner.m_20148_(),
                    chemRoll
            );
            IWOMod.LOGGER.info("[PlayerMimic] Met {} — initial relation {}",
                    partner.getLogName(), score);
        }
    }

    @Override
    public void m_8041_() {
        // Add the finished chat to the running total and mark when it ended
        if (chatTicks > 0) {
            talkedFor += chatTicks;
            lastChatEnd = npc.f_19797_;
        }
        // Reaching the cap triggers the long CHAT_COOLDOWN pause; any shorter chat gets only the
        // CHAT_BREATH pause before m_8036_ may pick a partner again.
        if (talkedFor >= CHAT_TICKS) {
            chatPause = CHAT_COOLDOWN;
            talkedFor = 0; // the long break is taken, so the total starts over
        } else if (chatTicks > 0) {
            chatPause = CHAT_BREATH;
        }
        // A trip past TRIP_TICKS means the run timed out in SEEKING or RELAXING; the pause stops
        // m_8036_ from choosing another visit straight away.
        if (trip > TRIP_TICKS) {
            seekPause = SEEK_COOLDOWN;
            IWOMod.LOGGER.info("[Social] {} gives up walking to {} after {}s", npc.getLogName(), currentPhase == Phase.RELAXING ? relaxSpot : (partner == null ? "a friend" : partner.getLogName()), TRIP_TICKS / 20);
        }
        if (currentPhase == Phase.RELAXING) {
            relaxCooldown = RELAX_COOLDOWN;
        }
        partner = null;
        relaxSpot = null;
        relaxHost = null;
        // Navigation is stopped in every phase, including any walk begun by the barter or charity
        // code.
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel serverLevel)) return;

        if (currentPhase == Phase.RELAXING) {
            tickRelax(serverLevel);
            return;
        }

        if (currentPhase == Phase.SEEKING) {
            tickSeek(serverLevel);
            return;
        }

        // Only the INTERACTING phase reaches this point.
        if (partner == null) return;

        // chatTicks counts from the first call, so greeting time also counts against the chat cap.
        chatTicks++;
        npc.m_21563_().m_24946_(partner.m_20185_(), partner.m_20188_(), partner.m_20189_());

        // --- Greeting phase ---
        if (!greeted) {
            greetTimer++;
            // With GREET_TIME at 40 and a step of 12, the greeting fires at calls 12, 24 and 36;
            // the early return keeps the bond and give timers still during the greeting.
            if (greetTimer <= GREET_TIME) {
                // Spawn greeting particles periodically
                if (greetTimer % 12 == 0) {
                    sendSwing(serverLevel);
                    // Friendly or neutral partners get a happy greeting, disliked ones a sour one
                    int currentScore = npc.getRelations().getScore(partner.m_20148_());
                    boolean friendly = currentScore >= 0;
                    if (friendly) {
                        spawnParticles(serverLevel, ParticleTypes.f_123748_, 2);
                        serverLevel.m_5594_(null, npc.m_20183_(),
                                SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.5f, 1.1f);
                    } else {
                        spawnParticles(serverLevel, ParticleTypes.f_123792_, 2);
                        serverLevel.m_5594_(null, npc.m_20183_(),
                                SoundEvents.f_12507_, SoundSource.NEUTRAL, 0.5f, 0.9f);
                    }
                }
                return;
            }
            // Call 41 ends the greeting and falls through to the conversation logic within the
            // same call.
            greeted = true;
            // With a player watching both speak; otherwise only sometimes
            if (npc.playerWatching()) {
                npc.trySpeak(MimicDialogue.Speech.TO_MIMIC);
                partner.trySpeak(MimicDialogue.Speech.TO_MIMIC);
            } else if (npc.m_217043_().m_188499_()) {
                npc.trySpeak(MimicDialogue.Speech.TO_MIMIC);
            }
        }

        // --- Conversation every BOND_INTERVAL ticks ---
        int score = npc.getRelations().getScore(partner.m_20148_());
        bondTimer++;
        // Only a non-negative score gains +1 and XP, while gossip runs for any score because
        // gossipTastes checks for a friend itself.
        if (bondTimer >= BOND_INTERVAL) {
            bondTimer = 0;
            if (score >= 0) {
                npc.getRelations().adjust(partner.m_20148_(), +1);
                // Talkative personalities gain a little XP from chatting
                if (npc.traitTalkXp() != 0) npc.addXp(npc.traitTalkXp());
                if (npc.playerWatching()) {
                    if (npc.m_217043_().m_188501_() < 0.5f) {
                        (npc.m_217043_().m_188499_() ? npc : partner)
                                .trySpeak(MimicDialogue.Speech.TO_MIMIC);
                    }
                } else if (npc.m_217043_().m_188501_() < 0.2f) {
                    spawnParticles(serverLevel, ParticleTypes.f_123748_, 1);
                }
            }
            // Pass on known player tastes
            gossipTastes(serverLevel);
        }

        // --- Giving material every GIVE_COOLDOWN ticks ---
        giveTimer++;
        if (giveTimer >= GIVE_COOLDOWN) {
            giveTimer = 0;
            // A trade that only starts the walk still returns true, so no charity is tried in that
            // round.
            if (!tryTradeSurplus(serverLevel)) { // a deal comes before charity
                if (npc.getRelations().isFriend(partner.m_20148_())) tryGiveMaterial(serverLevel);
            }
        }
    }

    private void gossipTastes(ServerLevel serverLevel) {
        if (partner == null) return;
        // Tastes are only shared with friends
        if (!npc.getRelations().isFriend(partner.m_20148_())) return;
        // At most one new taste is passed per call: the first one the partner lacks, in the order
        // knownTastes returns them.
        for (UUID player : npc.knownTastes()) {
            if (partner.knowsTasteOf(player)) continue;
            partner.learnTasteOf(player);
            IWOMod.LOGGER.info("[Gift] {} told {} what player {} likes",
                    npc.getLogName(), partner.getLogName(), player.toString().substring(0, 8));
            return; // one taste at a time
        }
    }

    /** Walk to the partner; once close enough, switch to chatting. */
    private void tickSeek(ServerLevel level) {
        if (partner == null || !partner.m_6084_()) return;
        // 64 is 8 squared, matching MEET_RANGE, so arrival puts the pair well inside the chat
        // distance of m_8045_.
        if (npc.m_20280_(partner) <= 64) {
            // They arrived — flip to the chat phase in place
            currentPhase = Phase.INTERACTING;
            greetTimer = 0;
            greeted = false;
            bondTimer = 0;
            giveTimer = 0;
            // Same first-meeting seeding as in m_8056_, minus the log line, for partners reached
            // by walking.
            if (!npc.getRelations().hasMet(partner.m_20148_())) {
                int chemRoll = npc.m_217043_().m_188503_(61) - 30;
                npc.getRelations().computeInitialScore(
                        npc.getPersonality(), partner.getPersonality(),
                        partner.m_20148_(), chemRoll);
            }
            return;
        }
        trip++;
        // Re-target the partner's current position whenever navigation has stopped
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_5624_(partner, 1.0);
        }
    }

    private void tickRelax(ServerLevel level) {
        if (relaxSpot == null) return;

        double distSq = npc.m_20183_().m_123331_(relaxSpot);
        // Within 3 blocks (9 squared) counts as arrived; until then each call adds to trip.
        if (distSq > 9.0) {
            trip++;
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(relaxSpot.m_123341_() + 0.5, relaxSpot.m_123342_(), relaxSpot.m_123343_() + 0.5, 1.0);
            }
            return;
        }

        npc.m_21573_().m_26573_();
        // Example: relaxTimer reaches 200 on the last call, so particles appear at 100 and 200,
        // and the host exchange at 150 happens once.
        relaxTimer++;

        if (relaxTimer % 100 == 0) {
            spawnParticles(level, ParticleTypes.f_123748_, 1);
        }

        // The host must be alive and within 6 blocks (36 squared) for the look, talk and +1
        // relation.
        if (relaxHost != null && relaxHost.m_6084_() && npc.m_20280_(relaxHost) < 36.0) {
            if (relaxTimer % 150 == 0) {
                npc.m_21563_().m_24946_(relaxHost.m_20185_(), relaxHost.m_20188_(), relaxHost.m_20189_());
                if (npc.m_217043_().m_188499_()) {
                    npc.trySpeak(MimicDialogue.Speech.TO_MIMIC);
                }
                npc.getRelations().adjust(relaxHost.m_20148_(), +1);
            }
        }
    }

    // --- Partner finding ---

    /**
     * Finds the nearest friend's house within range to relax at.
     */
    private PlayerMimic findFriendHouseToVisit() {
        // The 96-block search box is wider than VISIT_RANGE, and distance is measured to the house
        // position rather than to the friend.
        List<PlayerMimic> nearby = npc.m_9236_().m_6443_(
                PlayerMimic.class,
                npc.m_20191_().m_82400_(96.0),
                c -> c != npc && c.m_6084_()
                        && c.hasHouse()
                        && c.getHousePos() != null
                        && npc.getRelations().isFriend(c.m_20148_()));
        PlayerMimic closest = null;
        double best = Double.MAX_VALUE;
        for (PlayerMimic m : nearby) {
            double d = npc.m_20275_(m.getHousePos().m_123341_(), m.getHousePos().m_123342_(), m.getHousePos().m_123343_());
            if (d < best) {
                best = d;
                closest = m;
            }
        }
        return closest;
    }

    /**
     * The nearest living friend who isn't building, upgrading a house, or captive.
     */
    private PlayerMimic findFriendToVisit() {
        // Friends who are building, upgrading or captive are skipped, the same conditions that
        // keep this goal from running for the npc itself.
        List<PlayerMimic> nearby = npc.m_9236_().m_6443_(
                PlayerMimic.class,
                npc.m_20191_().m_82400_(VISIT_RANGE),
                c -> c != npc && c.m_6084_() && !c.isBuildingHouse() && !c.isUpgradingHouse() && !c.isCaptive()
                        && npc.getRelations().isFriend(c.m_20148_()));
        PlayerMimic closest = null;
        double best = Double.MAX_VALUE;
        for (PlayerMimic m : nearby) {
            double d = npc.m_20280_(m);
            if (d < best) {
                best = d;
                closest = m;
            }
        }
        return closest;
    }

    // ==================== BARTER ====================
    private static final Item[] TRADE_GOODS = {
            Items.f_41837_,
            Items.f_42594_,
            Items.f_42416_,
            Items.f_42406_,
            Items.f_42413_,
            Items.f_42405_
    };
    /**
     * Giving needs more than 32 held while the partner has fewer than 8; each trade moves 8 items
     * each way.
     */
    private static final int SURPLUS = 32, SHORT = 8, LOT = 8;

    private boolean tryTradeSurplus(ServerLevel serverLevel) {
        MimicInventory myInv = npc.getInventory();
        MimicInventory coInv = partner.getInventory();
        if (myInv == null || coInv == null) return false;
        Item iGive = null, iGet = null;
        // Each side takes the first good in array order that fits; if the npc holds 40 of the
        // first good and the partner 2, while the partner holds 50 of the third and the npc 0,
        // they swap 8 of the first for 8 of the third.
        for (Item g : TRADE_GOODS) {
            if (iGive == null && myInv.count(g) > SURPLUS && coInv.count(g) < SHORT) iGive = g;
            if (iGet == null && coInv.count(g) > SURPLUS && myInv.count(g) < SHORT) iGet = g;
        }
        // Both directions must exist and differ, so a trade never turns into a one-way gift.
        if (iGive == null || iGet == null || iGive == iGet) return false;
        if (npc.m_20280_(partner) > 9.0) { // walk within reach first
            npc.m_21573_().m_5624_(partner, 1.0);
            return true;
        }
        // add returns the count that did not fit, and that count is added back to the giver.
        int backGive = coInv.add(iGive, myInv.consume(iGive, LOT)); // return what didn't fit
        if (backGive > 0) myInv.add(iGive, backGive);
        int backGet = myInv.add(iGet, coInv.consume(iGet, LOT));
        if (backGet > 0) coInv.add(iGet, backGet);
        // Distance was checked just above, so this returns true here and adds a further +3
        // relation on top of the +1 below.
        handToPartner(serverLevel, iGive, LOT);
        spawnParticles(serverLevel, ParticleTypes.f_123748_, 3);
        npc.getRelations().adjust(partner.m_20148_(), +1);
        IWOMod.LOGGER.info("[PlayerMimic] Trade: {} gives {} x{} for {} x{}", npc.getLogName(), iGive, LOT, iGet, LOT);
        return true;
    }

    // ==================== GIVING (charity, secondary) ====================
    private void tryGiveMaterial(ServerLevel serverLevel) {
        // Only the first branch whose thresholds match runs: wood first, then food (more than 12
        // against fewer than 4, gives 4), then stone (more than 64 against fewer than 16, gives
        // 16).
        if (npc.getWoodCount() > SURPLUS && partner.getWoodCount() < SHORT) {
            Item logItem = BuilderHelpers.chooseBuildWood(npc).log.m_5456_();
            // Out of reach, handToPartner only starts the walk, and nothing moves until a later
            // attempt.
            if (!handToPartner(serverLevel, logItem, LOT)) return;
            npc.consumeWood(LOT);
            partner.addLogItem(logItem, LOT);
        } else if (npc.getFoodCount() > 12 && partner.getFoodCount() < 4) {
            if (!handToPartner(serverLevel, Items.f_42406_, 4)) return;
            npc.consumeFood(4);
            partner.addFood(4);
        } else if (npc.getStoneCount() > 64 && partner.getStoneCount() < 16) {
            if (!handToPartner(serverLevel, Items.f_42594_, 16)) return;
            npc.consumeStone(16);
            partner.addStone(16);
        }
    }

    /** Walk the goods over; deliver only within reach. */
    private boolean handToPartner(ServerLevel serverLevel, Item item, int count) {
        if (npc.m_20280_(partner) > 9.0) { // ~3 blocks
            npc.m_21573_().m_5624_(partner, 1.0);
            return false;
        }
        sendSwing(serverLevel);
        spawnParticles(serverLevel, ParticleTypes.f_123748_, 3);
        serverLevel.m_5594_(null, npc.m_20183_(),
                SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.4f, 1.0f);
        // Each delivery raises the relation by 3.
        npc.getRelations().adjust(partner.m_20148_(), +3);
        IWOMod.LOGGER.info("[PlayerMimic] Gave {}x {} to friend {}", count, item, partner.getLogName());
        return true;
    }

    // --- Utility ---

    private PlayerMimic findNearbyMimic() {
        // Nearest by squared distance; on a tie the first mimic found is kept because the
        // comparison is strict.
        List<PlayerMimic> nearby = npc.m_9236_().m_6443_(
                PlayerMimic.class,
                npc.m_20191_().m_82400_(MEET_RANGE),
                c -> c != npc && c.m_6084_());
        PlayerMimic closest = null;
        double best = Double.MAX_VALUE;
        for (PlayerMimic m : nearby) {
            double d = npc.m_20280_(m);
            if (d < best) {
                best = d;
                closest = m;
            }
        }
        return closest;
    }

    private void spawnParticles(ServerLevel level, ParticleOptions particle, int count) {
        // The burst is centred above the mimic, raised by m_20206_ plus 0.3, and spread 0.3
        // sideways and 0.2 vertically.
        level.m_8767_(particle,
                npc.m_20185_(), npc.m_20186_() + npc.m_20206_() + 0.3, npc.m_20189_(),
                count, 0.3, 0.2, 0.3, 0.02);
    }

    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in the same level and within 64 blocks, compared against 4096 as a
            // squared distance, receive the packet.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64.0 * 64.0) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }
}

package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Parley;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * <b>RECRUITMENT: go and buy somebody.</b>
 *
 * <p>A town with open jobs sends one member (a merchant first) to hire a nearby
 * lone wanderer or a member of a large allied faction. A debug recruiter skips
 * those gates and recruits whenever it finds a candidate.
 *
 * <p>FLOW: find a candidate → walk to them → HAGGLE → pay from the faction store
 * on agreement, or, for an aggressive faction facing a wanderer it will not pay,
 * press them into joining → escort them home to {@link Faction#claimCenter} →
 * they join and take an open job. Speech is bilateral via {@link Parley}.
 */
public class RecruitGoal extends Goal {

    /**
     * LOOK is never handled by the tick; its switch falls to the empty default.
     */
    private enum Phase { LOOK, APPROACH, HAGGLE, ESCORT, DONE }

    private final PlayerMimic npc;
    private Phase phase = Phase.LOOK;
    private PlayerMimic candidate = null;
    /** The coin being haggled in. */
    private Item priceItem = null;
    private int priceCount = 0;
    private int haggleTicks = 0;
    private int walkTicks = 0;
    private int cooldown = 0;
    private int survey = 0;
    private final Parley talk = new Parley();
    /**
     * Set once the coin has moved. It stops the payment from repeating when the haggle method runs
     * again on later ticks.
     */
    private boolean paidUp = false;      // the price for this deal has been paid
    private boolean agreed = false;

    /** Candidates already approached, refused or lost; never tried again. */
    private final java.util.Set<java.util.UUID> spentOn = new java.util.HashSet<>();

    /** Search radius for candidates. */
    private static final int    RANGE = 64;
    /**
     * Squared distance: 9.0 means within 3 blocks.
     */
    private static final double SPEAK_SQ = 9.0;
    /** Ticks spent talking before a deal one way or the other. */
    private static final int HAGGLE_TIME = 40;
    /**
     * Both counts are in calls or ticks. At 20 ticks a second, 3000 is 2.5 minutes and 2400 is 2
     * minutes.
     */
    private static final int COOLDOWN = 3000;
    private static final int GIVE_UP = 2400;

    /** An allied faction this small or smaller is not poached from. */
    private static final int ALLY_KEEP = 4;
    /** The highest asking value a recruiter will pay. */
    private static final int MAX_PRICE = 24;

    public RecruitGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive() || npc.isRestingInBed() || npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Keep an existing candidate; else rearm on cooldown.
        // A captured candidate is dropped, with any deal half made for them.
        if (candidate != null && candidate.isCaptive()) done(false);
        if (candidate != null && candidate.m_6084_() && phase != Phase.DONE) return true;
        if (cooldown > 0) { cooldown--; return false; }

        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null || !f.hasHome()) return false;

        // A debug recruiter skips these gates.
        if (!npc.isDebugRecruit()) {
            // Only check every 100 ticks.
            if (survey > 0) { survey--; return false; }
            // The survey counts down only on calls to this method, so this is 100 calls between
            // checks.
            survey = 100;

            // Soldiers and the leader do not recruit; a town only recruits when
            // it has an open job, and only its one chosen recruiter goes.
            if (npc.isMilitary() || f.isLeader(npc.m_20148_())) return false;
            if (FactionRoster.gaps(level, f).isEmpty()) return false;
            // Every member runs the same pick, so only one of them starts recruiting.
            if (theRecruiter(level, f) != npc) return false;
        }

        candidate = findCandidate(level, f);
        return candidate != null;
    }

    @Override
    public boolean m_8045_() {
        return phase != Phase.DONE && candidate != null && candidate.m_6084_()
                && !candidate.isCaptive() && npc.m_9236_() instanceof ServerLevel;
    }

    @Override
    public void m_8056_() { phase = Phase.APPROACH; haggleTicks = 0; walkTicks = 0; agreed = false; priceItem = null; priceCount = 0; }

    @Override
    public void m_8041_() { npc.m_21573_().m_26573_(); }

    /** Close it out; optionally rest for the cooldown before trying again. */
    private void done(boolean rest) {
        phase = Phase.DONE;
        candidate = null;
        priceItem = null;
        talk.reset();
        paidUp = false;
        // Without rest, the next start check can look for a candidate again at once.
        if (rest) cooldown = COOLDOWN;
    }

    /**
     * The one member of the faction who does the recruiting: a living, free
     * civilian who is not the leader. Merchants come first, then the lowest
     * UUID, so every member picks the same one.
     */
    private PlayerMimic theRecruiter(ServerLevel level, Faction f) {
        // Merchants sort as 0 and others as 1, and ties go to the lowest UUID. The result is null
        // when no member qualifies.
        return FactionRoster.members(level, f).stream()
                .filter(m -> m.m_6084_() && !m.isMilitary() && !m.isCaptive() && !f.isLeader(m.m_20148_()))
                .min(Comparator
                        .comparingInt((PlayerMimic m) -> m.getRole() == MimicRole.MERCHANT ? 0 : 1)
                        .thenComparing(Entity::m_20148_))
                .orElse(null);
    }

    /** The nearest mimic worth approaching: a lone wanderer, or a non-leader
     *  member of an allied faction larger than {@link #ALLY_KEEP}; never our own
     *  people or anyone already tried. */
    private PlayerMimic findCandidate(ServerLevel level, Faction mine) {
        FactionManager mgr = FactionManager.get(level);
        PlayerMimic best = null; double bestSq = Double.MAX_VALUE;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(RANGE),
                o -> o != npc && o.m_6084_() && !o.isCaptive())) {
            if (spentOn.contains(m.m_20148_())) continue;
            Faction theirs = mgr.getFactionOf(m.m_20148_());
            if (theirs != null) {
                if (theirs.getId().equals(mine.getId())) continue;          // already ours
                // A wanderer with no faction is always eligible. Faction members qualify only from
                // allies with more than ALLY_KEEP (4) members.
                if (!mine.isAlly(theirs.getId()) || theirs.size() <= ALLY_KEEP) continue;
                if (theirs.isLeader(m.m_20148_())) continue;    // NEVER take a ruler
            }
            double d = npc.m_20280_(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || candidate == null) return;
        switch (phase) {
            case APPROACH -> tickApproach(level);
            case HAGGLE   -> tickHaggle(level);
            case ESCORT   -> tickEscort(level);
            default       -> { }
        }
    }

    private void tickApproach(ServerLevel level) {
        npc.m_21563_().m_24960_(candidate, 30.0f, 30.0f);
        if (npc.m_20280_(candidate) <= SPEAK_SQ) {
            npc.m_21573_().m_26573_();
            phase = Phase.HAGGLE; haggleTicks = 0;
            npc.speak(Component.m_237115_("speech.insanitywithothers.recruitgoal.0"));
            return;
        }
        walkTo(level, candidate.m_20183_(), 1.15);
        // Unreachable candidates go into spentOn, so they are never chased again.
        if (++walkTicks > GIVE_UP) {
            IWOMod.LOGGER.info("[Recruit] {} could not reach {} — giving up", npc.getBaseName(),
                    candidate.getBaseName());
            spentOn.add(candidate.m_20148_());
            done(true);
        }
    }

    private void tickHaggle(ServerLevel level) {
        npc.m_21563_().m_24960_(candidate, 30.0f, 30.0f);
        npc.m_21573_().m_26573_();
        // Wait for both to finish speaking.
        if (npc.isStillTalking() || candidate.isStillTalking()) { return; }
        // This counter advances only on ticks when neither side is speaking, so HAGGLE_TIME is 40
        // silent ticks.
        if (++haggleTicks < HAGGLE_TIME) return;

        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        if (mine == null) { done(true); return; }
        Faction theirs = mgr.getFactionOf(candidate.m_20148_());   // null = a wanderer

        // STATE ONE: the candidate names the price.
        if (priceItem == null) {
            // The price is fixed the first time it is named. Later passes recompute the value only
            // for the sanity check.
            int value = askingValue(candidate, theirs != null);
            priceItem = coinFor(value);
            // Example: a fighter from an ally with personality 2 has base 8, becomes 12, and is
            // doubled to 24. That gives the coin for values of 16 or more, and 24 / 8 = 3 of it.
            priceCount = countFor(value, priceItem);
            candidate.speak(net.minecraft.network.chat.Component.m_237110_(
                    "speech.insanitywithothers.recruitgoal.my_price",
                    priceCount, new net.minecraft.world.item.ItemStack(priceItem).m_41786_()));
            haggleTicks = 0;
            return;
        }

        int have = mine.countMaterial(priceItem);
        int value = askingValue(candidate, theirs != null);
        // The store must hold twice the price. For example, a price of 3 needs 6 in stock.
        boolean affordable = paidUp || have >= priceCount * 2;   // keep a working reserve
        boolean sane = value <= MAX_PRICE;

        // STATE TWO: DEAL — pay from the store to their faction's store, or to the
        // wanderer themselves, once, then hear them accept.
        if (affordable && sane) {
            // Each say call returns early until it reports true, so this block runs across several
            // ticks.
            if (!talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.recruitgoal.1"))) return;
            if (!paidUp) {
                mine.takeMaterial(priceItem, priceCount);
                // An ally's price goes to that faction's store. A wanderer gets it in inventory
                // and purse, and gets nothing if it has no inventory.
                if (theirs != null) theirs.addMaterial(priceItem, priceCount);
                else if (candidate.getInventory() != null) {
                    candidate.getInventory().add(priceItem, priceCount);
                    candidate.addToPurse(priceItem, priceCount);
                }
                mgr.markDirty();
                paidUp = true;
            }
            if (!talk.say(1, candidate, Component.m_237115_("speech.insanitywithothers.recruitgoal.2"))) return;
            agreed = true;
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
                    candidate.m_20185_(), candidate.m_20188_() + 0.7, candidate.m_20189_(), 8, 0.4, 0.5, 0.4, 0.0);
            IWOMod.LOGGER.info("[Recruit] {} HIRED {} for {} x{} — paid to {}", npc.getBaseName(),
                    candidate.getBaseName(), plain(priceItem), priceCount,
                    theirs != null ? theirs.getName() + "'s store" : "the recruit");
            phase = Phase.ESCORT; walkTicks = 0;
            return;
        } else if (mine.isAggressive() && theirs == null) {
            // An aggressive faction presses a wanderer it will not pay.
            extort(level, mine);
            return;
        } else {
            // Reaching this branch with affordable true means the value was over MAX_PRICE.
            if (!talk.say(0, npc, Component.m_237115_(affordable
                    ? "speech.insanitywithothers.recruitgoal.not_worth_it"
                    : "speech.insanitywithothers.recruitgoal.cannot_afford")))
                return;
        }

        // STATE THREE: REFUSE, and move on to the next candidate.
        if (!talk.say(1, candidate, Component.m_237115_("speech.insanitywithothers.recruitgoal.3")))
            return;
        IWOMod.LOGGER.info("[Recruit] {} REFUSED {}'s price of {} x{} ({}) — looking elsewhere",
                npc.getBaseName(), candidate.getBaseName(), plain(priceItem), priceCount,
                affordable ? "not worth it" : "cannot afford it");
        // A refused candidate is never approached again.
        spentOn.add(candidate.m_20148_());
        // Try the next prospect rather than going cold on the whole floor.
        priceItem = null; candidate = null; talk.reset();
        phase = Phase.LOOK;
        Faction f = mgr.getFactionOf(npc.m_20148_());
        // spentOn now holds the refused candidate, so the search moves to someone else.
        candidate = (f == null) ? null : findCandidate(level, f);
        if (candidate == null) done(true);   // genuinely no-one left

        else { phase = Phase.APPROACH; walkTicks = 0; }
    }

    /** Press the candidate into joining without pay; they remember it. */
    private void extort(ServerLevel level, Faction mine) {
        if (!talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.recruitgoal.4"))) return;
        if (!talk.say(1, candidate, Component.m_237115_("speech.insanitywithothers.recruitgoal.5"))) return;
        // Read again on settling to choose the joining line and the log text.
        candidate.setJoinedUnderThreat(true);
        // The recruiter's relation toward the recruit drops by 25.
        npc.getRelations().adjust(candidate.m_20148_(), -25);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123792_,
                candidate.m_20185_(), candidate.m_20188_() + 0.6, candidate.m_20189_(), 6, 0.4, 0.4, 0.4, 0.0);
        IWOMod.LOGGER.info("[Recruit] {} EXTORTED {} into {} — paid nothing", npc.getBaseName(),
                candidate.getBaseName(), mine.getName());
        agreed = true; phase = Phase.ESCORT; walkTicks = 0;
    }

    /** Walk the recruit home to the faction's claim center; settle them on arrival. */
    private void tickEscort(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        if (mine == null || !mine.hasHome()) { done(true); return; }
        BlockPos home = mine.claimCenter();

        // The recruit follows the recruiter when it falls more than three blocks behind.
        if (candidate.m_20280_(npc) > 9.0 && candidate.m_21573_().m_26571_()) {
            candidate.m_21563_().m_24946_(npc.m_20185_(), npc.m_20188_(), npc.m_20189_());
            candidate.m_21573_().m_5624_(npc, 1.15);
        }

        // Settled once both are close to home.
        if (npc.m_20183_().m_123331_(home) <= 100 && candidate.m_20183_().m_123331_(home) <= 196) {
            settle(level, mgr, mine);
            return;
        }
        walkTo(level, home, 1.1);
        if (++walkTicks > GIVE_UP) { IWOMod.LOGGER.info("[Recruit] {} lost {} on the way home", npc.getBaseName(), candidate.getBaseName()); done(true); }
    }

    /** The new member is IN: record membership, point them at the work we're short
     *  on, and tell both of us. */
    private void settle(ServerLevel level, FactionManager mgr, Faction mine) {
        mgr.addToFaction(mine.getId(), candidate.m_20148_());
        // Point them at the first open job they do not already cover.
        var gaps = FactionRoster.gaps(level, mine);
        FactionJob job = null;
        // The first open job the recruit does not already cover. If there is none, the current
        // secondary job is kept.
        for (FactionJob j : gaps) { if (!FactionRoster.covers(candidate, j)) { job = j; break; } }
        if (job != null) candidate.setSecondaryJob(job);
        mgr.markDirty();
        npc.speak(Component.m_237115_("speech.insanitywithothers.recruitgoal.6"));
        candidate.speak(Component.m_237115_(candidate.joinedUnderThreat() ? "speech.insanitywithothers.recruitgoal.joined_for_now"
                : "speech.insanitywithothers.recruitgoal.joined_willing"));
        IWOMod.LOGGER.info("[Recruit] {} JOINED {} ({}), set to work as {} — the town is now {} strong",
                candidate.getBaseName(), mine.getName(),
                candidate.joinedUnderThreat() ? "under threat" : "hired",
                job == null ? "whatever it likes" : job.label, mine.size());
        done(true);
    }

    // ========================================================================
    // Bargaining — value drives the ask; the coin is picked to match its scale.
    // ========================================================================

    /** The price in value units: a base worth, scaled by temperament, and doubled
     *  when the candidate comes from another faction. */
    private int askingValue(PlayerMimic who, boolean fromAnAlly) {
        int base = who.isMilitary() ? 8 : 4;          // a fighter costs more than a hand
        int mood = who.getPersonality();
        // Integer math: personality 2 gives ×1.5, so 8 becomes 12. Personality 0 gives ×0.75, so 4
        // becomes 3. Any other value keeps the base.
        int v = mood == 2 ? base * 3 / 2 : mood == 0 ? base * 3 / 4 : base;
        return fromAnAlly ? v * 2 : v;                 // poaching from an ally costs more
    }

    /** The coin denominated to match the price's scale. */
    private Item coinFor(int value) {
        // The coin thresholds are 16 and over, 8 to 15, and under 8.
        if (value >= 16) return Items.f_42415_;
        if (value >= 8)  return Items.f_42417_;
        return Items.f_42416_;
    }

    /** How many {@code coin} the price translates to, rounded down, at least one. */
    private int countFor(int value, Item coin) {
        // For example, value 12 takes the middle coin at 12 / 2 = 6, and value 3 takes the last
        // coin at 3.
        if (coin == Items.f_42415_)     return Math.max(1, value / 8);
        if (coin == Items.f_42417_)  return Math.max(1, value / 2);
        return Math.max(1, value);                // one per value unit
    }

    private String plain(Item it) {
        // Registry path with underscores turned into spaces, used only in log lines.
        return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(it).m_135815_().replace('_', ' ');
    }

    /** Path to {@code dest}; if no path, aim at ground 16 blocks toward it, or just push that way. */
    private void walkTo(ServerLevel level, BlockPos dest, double speed) {
        if (!npc.m_21573_().m_26571_()) return;
        if (npc.m_21573_().m_26519_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5, speed)) return;
        double dx = dest.m_123341_() - npc.m_20185_(), dz = dest.m_123343_() - npc.m_20189_();
        // The floor of 0.001 avoids dividing by zero when the mimic stands on the destination's
        // column.
        double m = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // A point 16 blocks along the horizontal direction. For example, a destination 100 blocks
        // due east gives x + 16 and the same z.
        int sx = (int) Math.round(npc.m_20185_() + dx / m * 16.0);
        int sz = (int) Math.round(npc.m_20189_() + dz / m * 16.0);
        // One above the solid ground, so the point is standing height.
        int y = com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.solidGroundY(level, sx, sz) + 1;
        // Last resort: push straight toward the point at the current height.
        if (!npc.m_21573_().m_26519_(sx + 0.5, y, sz + 0.5, speed)) npc.m_21566_().m_6849_(sx + 0.5, npc.m_20186_(), sz + 0.5, speed);
    }
}

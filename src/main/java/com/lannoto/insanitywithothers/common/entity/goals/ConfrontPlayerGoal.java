package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Confrontation over a {@link Grievance}.
 *
 * Walk over, accuse, and state any demand: the goods back, or money.
 * Then escalate by times wronged:
 *
 *   • {@code count >= 2} → tell the town ({@link #tellTheTown}).
 *   • {@code count >= 3} and already angry → fight. Never for theft.
 */
public class ConfrontPlayerGoal extends Goal {

    /**
     * Reach at which the walk stops and the talking starts. It is compared squared, so 2.4 × 2.4 =
     * 5.76.
     */
    private static final double CONFRONT = 2.4;
    private static final double GIVE_UP  = 24.0;
    /** How far out you notice a culprit. */
    private static final double NOTICE   = 16.0;
    private static final int    SAY_EVERY = 100;
    /**
     * Ticks the confrontation may run. With an open demand the limit grows to 900 + 400 = 1300
     * ticks.
     */
    private static final int    PATIENCE = 400;
    /** How far the word spreads when you tell the town. */
    private static final double WORD_SPREADS = 16.0;

    /** From the third offence, anger wins. Theft never does. */
    private static final int LAST_STRAW = 3;

    private final PlayerMimic npc;
    private Player player         = null;
    private Grievance.Note note    = null;
    private int sayTicks           = 0;
    private int ticks              = 0;
    private boolean spoken         = false;
    private final Parley talk = new Parley();
    private boolean toldTheTown    = false;

    public ConfrontPlayerGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // With this setting off, no confrontation ever starts.
        if (!PlayerInteractionConfig.CAUGHT_CONFRONTED.get()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        // Already fighting, raiding or away: the grievance waits for another time.
        if (npc.m_5448_() != null || npc.isRaidingNow() || npc.isOnExpedition()) return false;

        // Walk the held notes until one is one we can act on — a grievance we
        // will not take up must not bar another one we will.
        for (Grievance.Note n : Grievance.held(sl, npc)) {
            // A culprit not found in this level, or failing the two state checks, is skipped, and
            // the note is kept for later.
            Player p = sl.m_46003_(n.culprit());
            if (p == null || !p.m_6084_() || p.m_5833_()) continue;

            // Our own employer is not someone we take a grievance up with.
            // Quiet the note and look at the next one.
            if (worksFor(p)) {
                // Settling drops the note so it is never picked again.
                Grievance.settle(npc, n.culprit());
                continue;
            }
            // A man already recognised as an enemy is past all talk —
            // there is nothing to confront, there is a fight to be had.
            if (PlayerReactionGoal.isHostileTo(npc, p)) {
                Grievance.settle(npc, n.culprit());
                continue;
            }

            // Squared compare: 16 × 16 = 256.
            if (npc.m_20280_(p) > NOTICE * NOTICE) continue;
            if (!npc.m_142582_(p)) continue;

            // The first actionable note wins, in the order the held notes are returned. Both
            // fields stay set for the whole run.
            player = p;
            note   = n;
            return true;
        }
        return false;
    }

    /**
     * The last stretch to the player and the talk are not broken off by watching the player
     * (PlayerReactionGoal, higher priority, takes LOOK within 6 blocks); otherwise it would
     * always be stopped before reaching the 2.4 blocks it speaks from. As in GiftGoal.
     */
    @Override
    public boolean m_6767_() {
        return player == null || npc.m_20280_(player) >= 8.0 * 8.0;
    }

    @Override
    public boolean m_8045_() {
        if (player == null || note == null) return false;
        if (paidUp) return false;
        if (!player.m_6084_() || player.m_5833_()) return false;
        if (npc.m_5448_() != null) return false;
        // Squared give-up range: 24 × 24 = 576.
        if (npc.m_20280_(player) > GIVE_UP * GIVE_UP) return false;
        // A debt that can be paid waits on the pay; one that cannot, only on the gossip.
        int wait = note.demand() != null && !settled ? 900 + PATIENCE : PATIENCE;
        // Example: with a demand still unsettled the run may last 1300 ticks; otherwise 400.
        return ticks < wait;
    }

    @Override
    public void m_8056_() {
        // Every per-run field is reset here so one confrontation's state never carries into the
        // next.
        ticks = 0;
        sayTicks = 0;
        spoken = false;
        toldTheTown = false;
        waited = 0;
        settled = false;
        paidUp = false;
        talk.reset();
        // The note is non-null here because the start check has just set it.
        IWOMod.LOGGER.info("[Caught] {} is going over to have it out with {} about the {}",
                npc.getBaseName(), note.culpritName(), note.kind().name().toLowerCase());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // With these cleared, ticking does nothing until a new note is picked.
        player = null;
        note    = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (player == null || note == null) return;
        ticks++;

        npc.m_21563_().m_24946_(player.m_20185_(), player.m_20188_(), player.m_20189_());

        // Read from the board, not from the note you got by reference: by the time this
        // plays out the world may have moved on.
        Grievance.Note fresh = Grievance.against(level, npc, note.culprit());
        // The note is gone while a demand is open, so it was settled somewhere else: treat it as
        // paid. Without a demand a missing note is expected, because it is settled right after
        // speaking.
        if (fresh == null && note.demand() != null && !settled) {
            IWOMod.LOGGER.info("[Caught] {} has been squared up with \u2014 nothing left to say to {}",
                    npc.getBaseName(), note.culpritName());
            paidUp = true;
            return;
        }

        // Take the newer note; if it now carries a demand, say it all again.
        if (fresh != null && fresh != note) {
            // Only a newly added demand repeats the speech. Any other change just swaps the note
            // in silently.
            boolean nowOwed = note.demand() == null && fresh.demand() != null;
            note = fresh;

            if (nowOwed) {
                spoken = false;
                settled = false;
                waited  = 0;
                talk.reset();
            }
        }
        if (npc.m_20280_(player) > CONFRONT * CONFRONT) {
            // A new path is requested only when the navigator check allows, not on every tick.
            if (npc.m_21573_().m_26571_()) {
                npc.m_21573_().m_5624_(player, 1.1);
            }
            return;
        }
        npc.m_21573_().m_26573_();

        // This is not a glare held across a fence. So commit them to memory while you have them
        // in front of you.
        if (npc.m_9236_() instanceof ServerLevel memSl) {
            // This runs on every tick spent within reach, so the roster meeting is recorded
            // repeatedly.
            com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                    com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(memSl);
            com.lannoto.insanitywithothers.common.entity.social.Faction fac =
                    mgr.getFactionOf(npc.m_20148_());
            com.lannoto.insanitywithothers.common.entity.social.MimicRosterData.get(memSl).meet(
                    player.m_20148_(),
                    npc.m_20148_(),
                    npc.getBaseName(),
                    fac != null ? fac.getName() : "",
                    npc.getRole().displayName,
                    npc.getPlayerRelationship(player));
        }

        // ── Waiting on payment ─────────────────────────────────────────────────────
        if (spoken && note.demand() != null && !settled) {
            // Checked each tick in case the debt was cleared outside this goal.
            if (Grievance.against(level, npc, note.culprit()) == null) {
                paidUp = true;
                return;
            }

            // Counts only ticks within reach. The out-of-range branch returns before it gets here.
            waited++;
            if (settleUp(level)) return;
            // Give them time to pay up before calling it refused.
            if (waited < WAIT_FOR_PAYMENT) return;

            // Refused after 900 ticks within reach. From here the note is gone and spoken is
            // already true, so nothing more is said.
            settled = true;
            Grievance.settle(npc, note.culprit());
            talk.say(3, npc, Component.m_237115_("speech.insanitywithothers.caught.demand_refused"));
        }

        if (!spoken) {
            // Speech can take several ticks. A false return retries next tick, before spoken is
            // set.
            if (!accuse(level)) return;

            // Escalation may also be retried across ticks. The toldTheTown flag keeps the word
            // from being spread twice.
            if (!escalate(level)) return;
            spoken = true;
            // Nothing to collect; the word is out, that is all there is to say.
            if (note.demand() == null) Grievance.settle(npc, note.culprit());
            return;
        }
    }

    /** How long to wait for payment, and how far around to look for it. */
    private static final int WAIT_FOR_PAYMENT = 900;
    /**
     * Radius around the box inside which drops count as payment.
     */
    private static final double PICKUP = 4.0;

    private int waited = 0;
    private boolean settled = false;
    private boolean paidUp = false;

    /**
     * Conclude the matter with the goods or coin dropped nearby, if there are any.
     *
     * @return true if the demand was met.
     */
    private boolean settleUp(ServerLevel level) {
        // Only reached while a demand is set, so this is non-null.
        Grievance.Demand d = note.demand();
        for (net.minecraft.world.entity.item.ItemEntity drop : level.m_45976_(
                net.minecraft.world.entity.item.ItemEntity.class,
                npc.m_20191_().m_82400_(PICKUP))) {

            if (!drop.m_6084_()) continue;
            ItemStack st = drop.m_32055_();
            if (st.m_41619_()) continue;

            // Goods need the demanded item with at least the demanded count in a single stack.
            // Coins need worth × stack size ≥ price. Example: worth 10 × 3 = 30 covers a price of
            // 25.
            boolean goods = d.item() != null && st.m_150930_(d.item()) && st.m_41613_() >= d.count();
            com.lannoto.insanitywithothers.common.economy.Coin coin =
                    com.lannoto.insanitywithothers.common.economy.Coin.fromItem(st.m_41720_());
            boolean paid = coin != null && coin.worth * st.m_41613_() >= d.price();

            if (!goods && !paid) continue;
            // If a stack is both the goods and enough coin, it counts as goods. The whole stack is
            // taken either way.
            if (paid && !goods) {
                npc.earn(coin.worth * st.m_41613_());
            } else {
                npc.getInventory().m_19173_(st);
            }

            drop.m_146870_();
            npc.stopTalkingNow();
            npc.speak(Component.m_237115_(goods
                    ? "speech.insanitywithothers.caught.demand_returned"
                    : "speech.insanitywithothers.caught.demand_paid"));

            // Relationship gain is half the price, at least 1. Example: price 7 gives 3; price 1
            // gives 0, raised to 1.
            npc.adjustPlayerRelationship(note.culprit(),
                    Math.max(1, Math.abs(note.kind() == Grievance.Kind.THEFT ? d.price() : d.price()) / 2));
            Grievance.settle(npc, note.culprit());
            IWOMod.LOGGER.info("[Caught] {} was {} by {} and let it go (rel={})",
                    npc.getBaseName(), goods ? "given its property back" : "paid off", note.culpritName(),
                    npc.getPlayerRelationship(note.culprit()));
            settled = true;
            return true;
        }
        return false;
    }

    /** Accuse them, to their face. False = not said yet, don't escalate. */
    private boolean accuse(ServerLevel level) {
        // There is no default branch, so every Kind must have a case here or this will not
        // compile.
        String key = switch (note.kind()) {
            case THEFT     -> "speech.insanitywithothers.caught.theft";
            case CROP      -> "speech.insanitywithothers.caught.crop";
            case PROPERTY  -> "speech.insanitywithothers.caught.property";
            case HURT      -> "speech.insanitywithothers.caught.hurt";
            case VIOLENCE  -> "speech.insanitywithothers.caught.violence";
            case KILLING   -> "speech.insanitywithothers.caught.killing";
            case TRAPPED   -> "speech.insanitywithothers.caught.walled_in";
            case KIN_WRONGED -> "speech.insanitywithothers.caught.kin_wronged";
            case ANIMAL    -> "speech.insanitywithothers.caught.animal";
            case BED       -> "speech.insanitywithothers.caught.bed";
        };
        // Talk slot 0. False means the line is not out yet.
        if (!talk.say(0, npc, Component.m_237115_(key))) return false;
        level.m_8767_(ParticleTypes.f_123792_,
                npc.m_20185_(), npc.m_20188_() + 0.4D, npc.m_20189_(), 4, 0.3D, 0.3D, 0.3D, 0.0D);

        Grievance.Demand d = note.demand();
        if (d != null) {
            Component line;
            if (d.item() != null) {
                line = Component.m_237110_("speech.insanitywithothers.caught.demand",
                        d.count(), d.item().m_41466_(),
                        com.lannoto.insanitywithothers.common.economy.Coin.describe(d.price()));
            } else {
                line = Component.m_237110_("speech.insanitywithothers.caught.demand_money",
                        com.lannoto.insanitywithothers.common.economy.Coin.describe(d.price()));
            }
            if (!talk.say(1, npc, line)) return false;
        }
        return true;
    }

    /** False only while the last-straw line has not been said yet. */
    private boolean escalate(ServerLevel level) {
        // A second offence: the word goes round.
        boolean again = note.count() >= 2;
        // Same straw as before: only the first escalate call per run spreads the word.
        if (again && !toldTheTown) {
            toldTheTown = true;
            tellTheTown(level);
        }

        // Needs both the third offence and current anger.
        boolean lastStraw = note.count() >= LAST_STRAW && npc.isAngry(note.culprit());
        // Never a fight over theft.
        if (lastStraw && note.kind() != Grievance.Kind.THEFT) {
            // With fighting disabled, the confrontation still completes as spoken.
            if (!PlayerInteractionConfig.CAUGHT_FIGHTS_BACK.get()) return true;
            // A guard whose orders forbid it here holds back.
            if (GuardOrders.underOrders(npc) && !GuardOrders.allowsHere(npc, player)) {
                IWOMod.LOGGER.info("[Caught] {} would have gone for {} \u2014 its orders say otherwise",
                        npc.getBaseName(), note.culpritName());
                return true;
            }

            if (!talk.say(2, npc, Component.m_237115_("speech.insanitywithothers.caught.last_straw"))) return false;
            npc.m_6598_(player);
            npc.markAggressor(player);
            npc.setGrudgeTarget(player, 600);
            IWOMod.LOGGER.info("[Caught] {} has had enough of {} \u2014 {} time(s), rel={}",
                    npc.getBaseName(), note.culpritName(), note.count(), npc.getPlayerRelationship(note.culprit()));
        }
        return true;
    }

    /**
     * Spread the word about the culprit.
     *
     * Every mimic nearby that is not on the culprit's payroll thinks less of them;
     * guards of our own faction take up the grievance too, and the faction's
     * reputation of the culprit drops.
     */
    private void tellTheTown(ServerLevel level) {
        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
        com.lannoto.insanitywithothers.common.entity.social.Faction mine =
                mgr.getFactionOf(npc.m_20148_());

        int told = 0;
        int called = 0;
        // Excludes ourselves and captives.
        for (PlayerMimic other : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(WORD_SPREADS),
                m -> m != npc && m.m_6084_() && !m.isCaptive())) {

            // Mimics employed by the culprit neither hear the word nor file.
            if (onTheSamePayroll(other)) continue;
            other.adjustPlayerRelationship(player,
                    -PlayerInteractionConfig.CAUGHT_WORD_SPREADS.get());
            told++;

            // Guards of our faction file a note of their own, so they confront the culprit
            // themselves.
            if (mine != null && mine.isMember(other.m_20148_())
                    && other.getRole() == MimicRole.GUARD) {
                // Same drum, same song, right where it matters.
                Grievance.file(level, other, player, note.kind(), note.where());
                called++;
            }
        }
        // Without a faction there is no reputation drop and no public announcement.
        if (mine != null) {
            mgr.getKnowledge().adjustReputation(player.m_20148_(), mine.getId(),
                    -npc.traitScaleCaught(PlayerInteractionConfig.CAUGHT_REPUTATION.get()));
            mgr.markDirty();
            // Declare it publicly.
            npc.speak(Component.m_237110_("speech.insanitywithothers.caught.told_the_town",
                    mine.getName()));
        }
        IWOMod.LOGGER.info("[Caught] {} spread the word about {}: {} heard it, {} guard(s) called",
                npc.getBaseName(), note.culpritName(), told, called);
    }

    /** Is this player our employer? */
    private boolean worksFor(Player p) {
        java.util.UUID boss = npc.getEmployerId();
        return boss != null && boss.equals(p.m_20148_());
    }

    private boolean onTheSamePayroll(PlayerMimic other) {
        java.util.UUID boss = other.getEmployerId();
        // Returns false when no culprit is held.
        return boss != null && player != null && boss.equals(player.m_20148_());
    }
}

package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Bargain;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionGoods;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Parley;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * CARAVAN TRADE — PlayerMimics walk between factions and trade by hand.
 *
 *   LOAD    — pull a handful of our surplus off the faction store into our
 *             inventory and hold it in hand.
 *   TRAVEL  — walk to the partner faction's claim and meet its counterpart.
 *   TRADE   — with allies, the goods change hands as a gift. Otherwise the
 *             counterpart asks, we offer and raise, and they either accept,
 *             keep haggling, or refuse and we head home loaded.
 *   RETURN  — walk back to where the voyage started.
 *   UNLOAD  — put the goods back in the store.
 *
 * Multi-line exchanges share one Parley so lines do not pile up.
 */
public class CaravanGoal extends Goal {

    private final PlayerMimic npc;

    private static final int  LOT        = 24;             // largest lot carried; partner needs at least this much to spare
    private static final int  LOT_MIN    = 12;             // smallest lot carried
    private static final int  SURPLUS_MIN = 48;            // we must hold more than this before we trade it
    private static final int  NEED_MAX   = 12;             // at or below this we count as short of a good
    private static final double ARRIVED  = 4.0;            // arrival distance at a waypoint
    private static final double MEET     = 3.5;            // arrival distance when meeting the counterpart

    // A blocked route may be retried, but not forever.
    private static final int LEG_PATIENCE = 1200;          // ticks of walking allowed per leg
    private static final int COOLDOWN     = 1200;          // canUse checks to wait between voyages

    private enum Phase { LOAD, TRAVEL, TRADE, RETURN, UNLOAD }

    private int cooldown = 0;
    private Phase phase = Phase.LOAD;
    private int legTicks = 0;
    private BlockPos waypoint = null;

    private Faction home;
    private Faction partner;
    private PlayerMimic counterpart;   // who is minding THEIR side of the wares
    private Item selling;              // our surplus, traded outward
    private Item buying;               // their good, brought back home
    private int carried = 0;           // of selling
    private int bought = 0;            // of buying

    private Bargain haggle;            // live negotiation, while phase == TRADE
    private int myOffer = 0;           // what we currently offer (counts up)
    private int step = 1;              // how fast we relent
    private int talkTicks = 0;         // time between spoken beats

    // One shared timeline for multi-line exchanges.
    private final Parley talk = new Parley();
    private BlockPos startedAt = null; // where the voyage began; RETURN walks back here

    public CaravanGoal(PlayerMimic npc) {
        this.npc = npc;
        // The goal claims both movement and looking, so other goals that use either flag cannot
        // run alongside a voyage.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown counts down only on calls to this check, not on ticks.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        // Only merchants (or a debug caravan) trade, and only when the work
        // schedule allows it.
        if (npc.getRole() != MimicRole.MERCHANT && !npc.isDebugCaravan()) return false;
        if (!npc.isDebugCaravan() && !npc.workAllowed(7)) return false;

        FactionManager mgr = FactionManager.get(level);
        home = mgr.getFactionOf(npc.m_20148_());
        if (home == null || !home.hasClaim()) return false;

        partner = findPartner(mgr);
        if (partner == null) return false;

        selling = surplusOf(home);
        buying = shortageOf(home, partner);

        // Remember who will be standing on the far side — this is who we
        // hand the goods to.
        counterpart = findCounterpart(level, partner);
        // All three must be found before a voyage starts. home and partner stay set even when this
        // check fails.
        return selling != null && buying != null && counterpart != null;
    }

    /** One of THEIR mimics sitting inside THEIR claim: merchant, else leader, else anyone. */
    private PlayerMimic findCounterpart(ServerLevel level, Faction them) {
        BlockPos there = them.claimCenter();
        if (there == null) return null;
        // Candidates are searched within 64 blocks of the partner's claim centre on every axis.
        AABB box = new AABB(there).m_82400_(64.0);
        PlayerMimic merchant = null, leader = null, anyone = null;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, box,
                x -> x.m_6084_() && !x.isCaptive() && them.isMember(x.m_20148_()))) {
            // The first merchant found wins, then the first leader, then the first other live,
            // free member.
            if (m.getRole() == MimicRole.MERCHANT && merchant == null) merchant = m;
            else if (m.m_20148_().equals(them.getLeader()) && leader == null) leader = m;
            else if (anyone == null) anyone = m;
        }
        return merchant != null ? merchant : leader != null ? leader : anyone;
    }

    @Override
    public boolean m_8045_() {
        if (npc.isCaptive() || home == null || partner == null || cooldown > 0) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // The two factions became enemies mid-voyage — turn back.
        FactionManager mgr = FactionManager.get(level);
        // This is checked on every continue test. Turning back leads to stop, which returns the
        // cargo to the store.
        if (mgr.areEnemies(npc.m_20148_(), partner.getLeader())
                || home.isRival(partner.getId())) {
            IWOMod.LOGGER.info("[Caravan] {} turned back — {} and {} are at war now",
                    npc.getLogName(), home.getName(), partner.getName());
            return false;
        }
        return true;
    }

    private Faction findPartner(FactionManager mgr) {
        BlockPos here = home.claimCenter();
        Faction best = null;
        double bestDist = Double.MAX_VALUE;
        for (Faction f : mgr.getAllFactions()) {
            if (f.getId().equals(home.getId()) || !f.hasClaim()) continue;
            if (home.isRival(f.getId()) || f.isRival(home.getId())) continue;
            // Aggressive factions don't trade.
            if (f.isAggressive() || home.isAggressive()) continue;
            // Daily trade stays regional.
            double d = here.m_123331_(f.claimCenter());
            // The distance is squared and compared with 512 squared. Of the partners that qualify,
            // the closest wins.
            if (d > 512.0 * 512.0) continue;   // no partners beyond 512 blocks
            if (d < bestDist) { bestDist = d; best = f; }
        }
        return best;
    }

    /** Something we have a real surplus of that counts as a trade good. */
    private Item surplusOf(Faction f) {
        Item best = null;
        int bestN = SURPLUS_MIN;
        for (var e : f.materialsView().entrySet()) {
            Item item = BuiltInRegistries.f_257033_
                    .m_7745_(new ResourceLocation(e.getKey()));
            if (item == null) continue;
            // The count must be strictly above SURPLUS_MIN. On equal counts the first good seen is
            // kept.
            if (FactionGoods.isGood(item) && e.getValue() > bestN) {
                bestN = e.getValue(); best = item;
            }
        }
        return best;
    }

    /** Something we lack that the partner has plenty of. */
    private Item shortageOf(Faction us, Faction them) {
        Item best = null;
        int bestTheirs = LOT - 1;
        for (Item item : FactionGoods.all()) {
            // We count as short at NEED_MAX or fewer. Among those goods, the one the partner holds
            // most of is chosen.
            if (us.countMaterial(item) > NEED_MAX) continue;     // we aren't short
            int theirs = them.countMaterial(item);
            if (theirs < LOT) continue;                          // and they couldn't spare it
            if (theirs > bestTheirs) { bestTheirs = theirs; best = item; }
        }
        return best;
    }

    @Override
    public void m_8056_() {
        phase = Phase.LOAD;
        legTicks = 0;
        carried = 0;
        bought = 0;
        haggle = null;
        myOffer = 0;
        talkTicks = 0;
        talk.reset();
        // Remembered so the last leg comes back to this exact spot rather than the claim centre.
        startedAt = npc.m_20183_();
        waypoint = null;   // no destination until LOAD sets one
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        npc.clearTravelGoal();
        // Whatever we still hold goes back to the store.
        if (carried > 0 && selling != null && home != null) {
            npc.getInventory().consume(selling, carried);
            home.addMaterial(selling, carried);
        }
        if (bought > 0 && buying != null && home != null) {
            npc.getInventory().consume(buying, bought);
            home.addMaterial(buying, bought);
        }
        bought = 0;
        carried = 0;
        showCarried();
        waypoint = null;
        // Every stop, early or not, starts the wait before the next voyage.
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        // While heading to or trading with the counterpart, track where it
        // actually stands.
        if (counterpart != null && (phase == Phase.TRAVEL || phase == Phase.TRADE)) {
            if (!counterpart.m_6084_()) {
                // They died mid-walk — bring the stock home instead.
                IWOMod.LOGGER.info("[Caravan] {}'s counterpart is gone — coming home loaded",
                        npc.getLogName());
                phase = Phase.RETURN;
                waypoint = home.claimCenter();
                counterpart = null;
            } else {
                // Head for them and face them.
                waypoint = counterpart.m_20183_();
                npc.m_21563_().m_24960_(counterpart, 30.0f, 30.0f);
            }
        }

        // MEET applies whenever a counterpart is still known and we are walking, which includes
        // RETURN. It switches to ARRIVED once the counterpart is cleared after dying.
        double reach = (counterpart != null && phase != Phase.LOAD && phase != Phase.UNLOAD)
                ? MEET : ARRIVED;
        // Walk until the waypoint is in reach; give up after too long.
        if (waypoint != null && !npc.m_20183_().m_123314_(waypoint, reach)) {
            if (npc.m_21573_().m_26571_()) {
                npc.m_21573_().m_26519_(
                        waypoint.m_123341_() + 0.5,
                        waypoint.m_123342_(),
                        waypoint.m_123343_() + 0.5, 1.0);
            }
            // legTicks counts only ticks spent out of reach and is reset on every arrival, so each
            // leg gets its own 1200 ticks. Giving up clears the waypoint, so UNLOAD runs on the
            // next tick wherever we stand.
            if (++legTicks > LEG_PATIENCE) {
                IWOMod.LOGGER.info("[Caravan] {} could not reach {} — trip abandoned",
                        npc.getLogName(), waypoint);
                waypoint = null;
                phase = Phase.UNLOAD;   // unload what we hold
            }
            return;
        }
        legTicks = 0;

        switch (phase) {
            case LOAD    -> load(level);
            case TRAVEL  -> { phase = Phase.TRADE; talkTicks = 0; }
            case TRADE   -> trade(level);
            // Arriving at the home claim only starts the last leg. UNLOAD walks on to startedAt
            // and empties the cargo there.
            case RETURN  -> { phase = Phase.UNLOAD; waypoint = startedAt; }
            case UNLOAD  -> unload(level);
        }
    }

    // ── Phases ──────────────────────────────────────────────────────────────

    private void load(ServerLevel level) {
        // The lot is 12 plus a number from 0 to 12, so 12 to 24 items.
        int lot = LOT_MIN + npc.m_217043_().m_188503_(LOT - LOT_MIN + 1);
        // The store can hold less than at selection time, so the take is capped at what is there.
        // A failed take skips the voyage and goes straight to unloading.
        int take = Math.min(lot, home.countMaterial(selling));
        if (take <= 0 || !home.takeMaterial(selling, take)) { phase = Phase.UNLOAD; return; }
        carried = take;
        npc.getInventory().add(selling, take);
        // The hand shows at most one full stack, while the inventory holds the whole count.
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(selling, Math.min(64, take)));
        FactionManager.get(level).markDirty();
        npc.speak(Component.m_237110_("speech.insanitywithothers.caravangoal.loading", carried, name(selling), partner.getName()));
        IWOMod.LOGGER.info("[Caravan] {} loaded {} x{} of {}'s surplus, bound for {}",
                npc.getLogName(), name(selling), carried, home.getName(), partner.getName());
        phase = Phase.TRAVEL;
        waypoint = partner.claimCenter();
        npc.setTravelGoal(waypoint);
    }

    private void trade(ServerLevel level) {
        // The counterpart faces us as we talk.
        if (counterpart != null) counterpart.m_21563_().m_24960_(npc, 30f, 30f);

        // ── ALLIED: a gift, not a transaction ──
        // After a short pause our goods are handed over and theirs given back.
        if (home.isAlly(partner.getId())) {
            // The gift happens on the 40th tick after arrival. Only the first tick speaks, because
            // TRAVEL reset talkTicks to 0.
            if (++talkTicks < 40) {
                if (talkTicks == 1) npc.speak(Component.m_237110_("speech.insanitywithothers.caravangoal.gift", partner.getName()));
                return;
            }
            gift(level);
            phase = Phase.RETURN;
            waypoint = home.claimCenter();
            return;
        }

        // ── NEUTRAL: bargain ──
        if (haggle == null) {
            RandomSource rng = npc.m_217043_();
            // Opening ask, scaled to the load.
            int ask = Math.max(4, (int) Math.round(carried * (0.7 + rng.m_188500_() * 0.6)));
            // Floor, a fraction of the ask.
            int floor = Math.max(2, (int) Math.round(ask * (0.35 + rng.m_188500_() * 0.3)));
            haggle = new Bargain(ask, floor, 2 + rng.m_188503_(3));
            // One caravan in five opens well under the floor.
            boolean chancer = rng.m_188503_(5) == 0;
            // A chancer offers 60% of the floor, rounded down. For example, floor 10 gives an
            // offer of 6, and floor 1 still gives 1.
            myOffer = chancer ? Math.max(1, (int) (floor * 0.6))
                               : Math.max(1, (int) Math.round(floor * (1.0 + rng.m_188500_() * 0.3)));
            // How much our offer rises per round.
            step = Math.max(1, (ask - myOffer) / (2 + rng.m_188503_(3)));
            npc.speak(Component.m_237110_("speech.insanitywithothers.caravangoal.open_offer", partner.getName(), carried, name(selling), name(buying)));
            return;
        }
        // Never run the next beat over a line that has not finished being said.
        if (npc.isStillTalking() || (counterpart != null && counterpart.isStillTalking())) return;
        // Beats are at least 40 ticks apart, and that count starts only after neither side is
        // still speaking.
        if (++talkTicks < 40) return;     // a conversation has a tempo
        talkTicks = 0;

        Bargain.Result r = haggle.offer(myOffer);
        switch (r) {
            case REFUSED, ANGERED -> {
                // No deal: each side says its last word, then we head home loaded.
                if (!talk.say(0, counterpart, Component.m_237110_("speech.insanitywithothers.caravangoal.insulted", haggle.ask()))) return;
                if (!talk.say(1, npc, Component.m_237110_("speech.insanitywithothers.caravangoal.keep_ours", name(selling)))) return;
                IWOMod.LOGGER.info("[Caravan] {} haggled too hard with {} — no deal, coming home loaded",
                        npc.getLogName(), partner.getName());
                phase = Phase.RETURN;
                waypoint = home.claimCenter();
            }
            case HAGGLING -> {
                // Their counter-ask is their answer to OUR offer.
                say(counterpart, Component.m_237110_("speech.insanitywithothers.caravangoal.counter_ask", haggle.ask(), name(selling), name(buying)));
                myOffer += step;
                npc.speak(Component.m_237110_("speech.insanitywithothers.caravangoal.my_offer", myOffer, name(selling)));
            }
            case DEAL -> {
                int price = haggle.ask();
                say(counterpart, Component.m_237110_("speech.insanitywithothers.caravangoal.deal_done", price));
                settle(level, price);
                phase = Phase.RETURN;
                waypoint = home.claimCenter();
            }
        }
    }

    /** Allies: our whole cargo is given away and up to a lot of their good is given back. */
    private void gift(ServerLevel level) {
        int given = carried;
        npc.getInventory().consume(selling, given);
        partner.addMaterial(selling, given);
        carried = 0;
        // The return gift is capped at one full lot and at what the partner holds.
        int back = Math.min(LOT, partner.countMaterial(buying));
        if (back > 0 && partner.takeMaterial(buying, back)) {
            bought = back;
            npc.getInventory().add(buying, back);
        }
        showCarried();
        FactionManager.get(level).markDirty();
        say(counterpart, Component.m_237110_("speech.insanitywithothers.caravangoal.ally_thanks", bought, name(buying)));
        IWOMod.LOGGER.info("[Caravan] {} GAVE {} x{} to its ally {} and was given {} x{} in return",
                npc.getLogName(), name(selling), given, partner.getName(), name(buying), bought);
    }

    /** Speak on another mimic's behalf, if they are present to do it. */
    private static void say(PlayerMimic who, Component line) {
        if (who != null) who.speak(line);
    }

    private void settle(ServerLevel level, int price) {
        // Pay at most what we carry.
        int paid = Math.min(price, carried);
        npc.getInventory().consume(selling, paid);
        partner.addMaterial(selling, paid);
        carried -= paid;
        // Take back up to a lot of their good.
        int got = Math.min(LOT, partner.countMaterial(buying));
        // bought stays 0 when the partner cannot give, and the message then reports zero received.
        if (got > 0 && partner.takeMaterial(buying, got)) {
            bought = got;
            npc.getInventory().add(buying, got);
        }
        showCarried();
        FactionManager.get(level).markDirty();
        npc.speak(Component.m_237110_("speech.insanitywithothers.caravangoal.settled", paid, name(selling), bought, name(buying)));
        IWOMod.LOGGER.info("[Caravan] {} traded {} x{} to {} for {} x{} — heading home",
                npc.getLogName(), name(selling), paid, partner.getName(), name(buying), bought);
    }

    private void unload(ServerLevel level) {
        // Abandoned trips land here too: whatever is still held goes back to
        // the store.
        if (carried > 0) {
            npc.getInventory().consume(selling, carried);
            home.addMaterial(selling, carried);
            carried = 0;
        }
        if (bought > 0) {
            npc.getInventory().consume(buying, bought);
            home.addMaterial(buying, bought);
            npc.speak(Component.m_237110_("speech.insanitywithothers.caravangoal.home_with", bought, name(buying), home.getName()));
            IWOMod.LOGGER.info("[Caravan] {} delivered {} x{} into {}'s store",
                    npc.getLogName(), name(buying), bought, home.getName());
            bought = 0;
        }
        FactionManager.get(level).markDirty();
        showCarried();
        waypoint = null;
        phase = Phase.LOAD;
        cooldown = COOLDOWN;    // breathe before the next voyage
    }

    private void showCarried() {
        // Bought goods take precedence in the hand display. With nothing held, the hand is
        // emptied.
        ItemStack held = bought > 0 && buying != null
                ? new ItemStack(buying, Math.min(64, bought))
                : (carried > 0 && selling != null ? new ItemStack(selling, Math.min(64, carried)) : ItemStack.f_41583_);
        npc.m_8061_(EquipmentSlot.MAINHAND, held);
    }

    private static String name(Item item) {
        // Turns a registry path into readable words, for example "iron_ingot" into "iron ingot".
        return BuiltInRegistries.f_257033_.m_7981_(item).m_135815_().replace('_', ' ');
    }
}

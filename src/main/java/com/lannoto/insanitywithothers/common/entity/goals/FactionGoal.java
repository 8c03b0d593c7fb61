package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Runs every {@link #CHECK_INTERVAL} ticks and:
 * <ul>
 *   <li>Joins a nearby friend's faction if one is found.</li>
 *   <li>Founds a new faction if enough friends (or acquaintances) are nearby.
 *       Only {@link SocialTemperament#FACTION_SEEKER} mimics will found factions.</li>
 *   <li>While in a faction: recruits nearby eligible friends and manages diplomacy.</li>
 * </ul>
 */
public class FactionGoal extends Goal {

    private static final int    CHECK_INTERVAL = 200;  // every 10 seconds
    private static final double TOWN_RADIUS    = 96.0;

    private final PlayerMimic npc;
    private int cooldown = 0;

    public FactionGoal(PlayerMimic npc) {
        this.npc = npc;
        // No flags are claimed, so this goal never blocks movement or look goals and can run
        // alongside them.
        m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // Loners are turned away before the cooldown, so their cooldown never counts down.
        if (npc.getTemperament() == SocialTemperament.LONER) return false;
        // The cooldown only counts down on calls that get this far. With CHECK_INTERVAL 200, a run
        // happens roughly once every 201 calls.
        if (cooldown > 0) { cooldown--; return false; }
        // The cooldown is re-armed before the level check, so a non-server level also waits a full
        // interval.
        cooldown = CHECK_INTERVAL;
        return npc.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() { return false; }

    /** Take a seat on the council of a council-led faction, if there is one free. */
    private void takeASeat(Faction f) {
        // Monarchies, full councils and the leader never take a seat.
        if (f.isMonarchy() || f.councilVacancies() <= 0 || f.isLeader(npc.m_20148_())) return;
        // Military members of a faction larger than three leave the seat to others.
        if (npc.isMilitary() && f.size() > 3) return;
        // If addCouncillor returns false, the mimic says nothing and nothing is logged.
        if (f.addCouncillor(npc.m_20148_())) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.factiongoal.0"));
            IWOMod.LOGGER.info("[Faction] {} takes a seat on {}'s council", npc.getBaseName(), f.getName());
        }
    }

    /** The monarch wears the crown. */
    private void wearTheCrown(Faction f) {
        if (!f.isMonarchy() || !f.isLeader(npc.m_20148_())) return;
        ItemStack head = npc.m_6844_(EquipmentSlot.HEAD);
        // This returns early so an existing head item is not replaced again every interval.
        if (head.m_150930_(Items.f_42476_)) return; // already crowned
        npc.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42476_));
        IWOMod.LOGGER.info("[Faction] {} takes the crown of {}", npc.getBaseName(), f.getName());
    }

    @Override
    public void m_8056_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        FactionManager mgr = FactionManager.get(level);

        List<PlayerMimic> friends = findNearbyFriends();
        Faction myFaction = mgr.getFactionOf(npc.m_20148_());

        if (myFaction != null) {
            // Both helpers run only for an existing faction. A faction joined or founded later in
            // this run waits for the next interval.
            wearTheCrown(myFaction); // a monarch putting power on — no-op otherwise
            takeASeat(myFaction);    // an advisor's seat on the council — no-op otherwise
        }

        // ── No faction yet ───────────────────────────────────────────────────
        if (myFaction == null) {
            // Try to join a friend's faction first.
            for (PlayerMimic friend : friends) {
                // The first friend in query order who has a faction decides which faction is
                // joined.
                Faction f = mgr.getFactionOf(friend.m_20148_());
                if (f != null) {
                    mgr.addToFaction(f.getId(), npc.m_20148_());
                    IWOMod.LOGGER.info("[PlayerMimic] Joined faction '{}'", f.getName());
                    // Returning here skips recruiting and diplomacy for this run.
                    return;
                }
            }

            // Only faction seekers found new factions.
            if (npc.getTemperament() != SocialTemperament.FACTION_SEEKER) return;

            // Need at least 2 co-founders nearby.
            List<PlayerMimic> coFounders = friends;
            // The acquaintance fallback is used only with at least 4 acquaintances, so 2 or 3
            // acquaintances still found nothing.
            if (coFounders.size() < 2) {
                // Also look for anyone we've met who isn't hostile.
                List<PlayerMimic> acquaintances = findNearbyAcquaintances();
                if (acquaintances.size() >= 4) coFounders = acquaintances;
            }
            // There can still be fewer than 2 co-founders here, for example 1 friend and 3
            // acquaintances.
            if (coFounders.size() < 2) return;

            // Determine faction stance from personality.
            Faction.Stance stance = stanceForPersonality(npc.getPersonality());
            // The founder is passed to createFaction; co-founders are added below.
            Faction newF = mgr.createFaction(npc.m_20148_(), stance, new Random());
            if (npc.getHousePos() != null) {
                newF.setHome(npc.getHousePos().m_123341_(),
                             npc.getHousePos().m_123342_(),
                             npc.getHousePos().m_123343_());
            }
            // Auto-recruit co-founders.
            for (PlayerMimic member : coFounders) {
                // Acquaintances may already belong to another faction, so they are skipped rather
                // than moved.
                if (!mgr.isInFaction(member.m_20148_())) {
                    mgr.addToFaction(newF.getId(), member.m_20148_());
                }
            }
            // A single markDirty covers the home change and every recruit.
            mgr.markDirty();
            IWOMod.LOGGER.info("[PlayerMimic] Founded faction '{}' ({} stance) with {} members",
                               newF.getName(), stance, newF.size());
            return;
        }

        // ── Already in a faction ─────────────────────────────────────────────
        // Recruit eligible nearby friends.
        for (PlayerMimic friend : friends) {
            if (mgr.isInFaction(friend.m_20148_())) continue;
            // Only recruit faction seekers or dangerous group-dweller types.
            SocialTemperament ft = friend.getTemperament();
            boolean willing = ft == SocialTemperament.FACTION_SEEKER
                           || (ft == SocialTemperament.GROUP_DWELLER && friend.getDangerLevel() >= 40);
            if (!willing) continue;
            mgr.addToFaction(myFaction.getId(), friend.m_20148_());
            IWOMod.LOGGER.info("[PlayerMimic] Recruited {} into '{}'",
                               friend.getLogName(), myFaction.getName());
        }

        // If this mimic is the leader and has a house, it becomes the faction's home.
        if (npc.m_20148_().equals(myFaction.getLeader())
                && npc.getHousePos() != null) {
            // The leader resets the home on every run, following any move of its house.
            myFaction.setHome(npc.getHousePos().m_123341_(),
                              npc.getHousePos().m_123342_(),
                              npc.getHousePos().m_123343_());
            mgr.markDirty();
        }

        // ── Diplomacy ────────────────────────────────────────────────────────
        updateDiplomacy(level, mgr, myFaction);
    }

    @SuppressWarnings("null")
    private void updateDiplomacy(ServerLevel level, FactionManager mgr, Faction myFaction) {
        // Diplomacy uses a fixed 16-block box, much smaller than TOWN_RADIUS.
        List<PlayerMimic> others = npc.m_9236_().m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(16.0),
                m -> m != npc && m.m_6084_());
        for (PlayerMimic other : others) {
            Faction theirF = mgr.getFactionOf(other.m_20148_());
            // Factionless mimics and members of this mimic's own faction are ignored.
            if (theirF == null || theirF.getId().equals(myFaction.getId())) continue;
            // This mimic's own score with one individual drives diplomacy for the whole faction.
            int relation = npc.getRelations().getScore(other.m_20148_());
            // A score of -50 or lower means war, and 50 or higher means alliance. Scores strictly
            // between change nothing.
            if (relation <= -50 && !myFaction.isRival(theirF.getId())) {
                mgr.declareWar(myFaction.getId(), theirF.getId());
                IWOMod.LOGGER.info("[PlayerMimic] WAR declared: '{}' vs '{}'",
                                   myFaction.getName(), theirF.getName());
            } else if (relation >= 50 && !myFaction.isAlly(theirF.getId())
                    && !myFaction.isAggressive()) {
                mgr.declareAlliance(myFaction.getId(), theirF.getId());
                IWOMod.LOGGER.info("[PlayerMimic] ALLIANCE formed: '{}' + '{}'",
                                   myFaction.getName(), theirF.getName());
            }
        }
    }

    /** Find nearby mimics already met with relation score ≥ 0 (not hostile). */
    private List<PlayerMimic> findNearbyAcquaintances() {
        List<PlayerMimic> nearby = npc.m_9236_().m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(TOWN_RADIUS),
                m -> m != npc && m.m_6084_());
        List<PlayerMimic> out = new ArrayList<>();
        for (PlayerMimic m : nearby) {
            if (npc.getRelations().hasMet(m.m_20148_()) && npc.getRelations().getScore(m.m_20148_()) >= 0) out.add(m);
        }
        return out;
    }

    /** Find nearby mimics that are recognised as friends. */
    private List<PlayerMimic> findNearbyFriends() {
        List<PlayerMimic> nearby = npc.m_9236_().m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(TOWN_RADIUS),
                m -> m != npc && m.m_6084_());
        List<PlayerMimic> friends = new ArrayList<>();
        for (PlayerMimic m : nearby) {
            if (npc.getRelations().isFriend(m.m_20148_())) friends.add(m);
        }
        return friends;
    }

    /** Map personality to faction stance. */
    private Faction.Stance stanceForPersonality(int personality) {
        // Any value other than 0 or 1, negatives included, gives AGGRESSIVE.
        return switch (personality) {
            case 0  -> Faction.Stance.PEACEFUL;
            case 1  -> Faction.Stance.DEFENSIVE;
            default -> Faction.Stance.AGGRESSIVE;
        };
    }
}

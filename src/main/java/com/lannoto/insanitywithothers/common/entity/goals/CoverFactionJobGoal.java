package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Backfills a faction trade that is missing or short-handed by handing it to
 * this mimic as a <i>secondary</i> job. The mimic only takes a gap it is the
 * roster's best candidate for, and only after that has been seen on
 * {@link #CONFIRM_SURVEYS} consecutive surveys. Its main job is left as it is.
 */
public class CoverFactionJobGoal extends Goal {

    private final PlayerMimic npc;

    /** Ticks between surveys of the faction's rota. */
    private static final int CHECK_INTERVAL = 200;

    /**
     * A fill is committed on the strength of this many SEPARATE surveys of the
     * rota agreeing, not on one, so a gap that only shows up briefly is ignored.
     */
    private static final int CONFIRM_SURVEYS = 2;

    private int cooldown = 0;

    /** The gap whose winner this mimic is, seen on the last survey (NONE = not ours). */
    private FactionJob pending = FactionJob.NONE;
    private int pendingSeen = 0;

    public CoverFactionJobGoal(PlayerMimic npc) {
        this.npc = npc;
        // With no flags this goal never competes with movement or look goals for control.
        m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // Each call counts the cooldown down, so a survey runs on every 201st call. The cooldown
        // is reset before any early return, so a mimic that fails the checks below still waits a
        // full interval.
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = CHECK_INTERVAL;

        if (npc.isCaptive()) return false;
        // One secondary trade at a time.
        if (npc.getSecondaryJob() != FactionJob.NONE) return false;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;

        Faction faction = FactionManager.get(sl).getFactionOf(npc.m_20148_());
        // This also rejects a null result, because instanceof is false for null.
        if (!(faction instanceof Faction)) return false;

        List<PlayerMimic> members = FactionRoster.members(sl, faction);
        // Too small a faction to keep a rota.
        if (members.size() < 3) return false;

        Map<FactionJob, List<PlayerMimic>> shift = FactionRoster.censusOf(members);
        List<FactionJob> gaps = FactionRoster.gapsOf(shift, members.size());
        // A survey with no gaps clears the pending match, so confirmations must come from
        // consecutive surveys.
        if (gaps.isEmpty()) { pending = FactionJob.NONE; pendingSeen = 0; return false; }

        // Only take a gap this mimic is the best candidate for, so the members
        // don't all rush into the same one.
        FactionJob mine = null;
        for (FactionJob g : gaps) {
            // The match is by identity. The mimic takes the first gap in gapsOf order that it
            // wins, so it never claims two gaps at once.
            if (FactionRoster.bestCandidate(members, shift, g) == npc) { mine = g; break; }
        }
        if (mine == null) { pending = FactionJob.NONE; pendingSeen = 0; return false; }

        // First sighting commits nothing — see CONFIRM_SURVEYS.
        if (mine != pending) { pending = mine; pendingSeen = 1; return false; }
        return ++pendingSeen >= CONFIRM_SURVEYS;
    }

    @Override
    public void m_8056_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        Faction faction = FactionManager.get(sl).getFactionOf(npc.m_20148_());
        if (!(faction instanceof Faction) || pending == FactionJob.NONE) return;

        // Read BEFORE the take, so the log can say whether nobody was doing
        // this trade at all or the rota was only being topped up.
        Map<FactionJob, List<PlayerMimic>> shift = FactionRoster.censusOf(FactionRoster.members(sl, faction));
        // The census may have no key at all for a trade nobody works, so a missing key counts as
        // unmanned.
        boolean unmanned = shift.getOrDefault(pending, List.of()).isEmpty();

        npc.setSecondaryJob(pending);
        // Soldiering needs a military class.
        if (pending == FactionJob.SOLDIER && !npc.isMilitary()) npc.setMilitaryClass(MilitaryClass.WARRIOR);
        // Announce the new trade.
        MutableComponent phrase = switch (pending) {
            case FARMER    -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.farmer");
            case MINER     -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.miner");
            case BUILDER   -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.builder");
            case PORTER    -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.porter");
            // The smith's line names the faction.
            case SMITH     -> Component.m_237110_(
                "speech.insanitywithothers.coverfactionjobgoal.smith", new Object[]{faction.getName()});
            case HUNTER    -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.hunter");
            case ALCHEMIST -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.alchemist");
            case SOLDIER   -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.soldier");
            // Trades not listed above share one generic line.
            default        -> Component.m_237115_("speech.insanitywithothers.coverfactionjobgoal.other");
        };
        npc.speak(phrase);
        IWOMod.LOGGER.info(
            "[RoleCover] {} ({}) took SECONDARY job {} for {} — its day job is still {}{}",
            npc.m_19879_(), npc.getLogName(), pending, faction.getName(), npc.getRole(),
            unmanned
                ? (pending.essential() ? "  ⚠ NOBODY was doing this ESSENTIAL trade" : "  (nobody was doing it)")
                : "  (topping the rota up)");
        // Clearing both fields makes any later fill need a fresh run of surveys.
        pending = FactionJob.NONE;
        pendingSeen = 0;
    }

    /** One-shot: the secondary job is a swap of a FIELD, not a thing to keep doing. */
    @Override
    public boolean m_8045_() { return false; }
}

package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * How many days each faction has gone WITHOUT a player nearby, and the work of
 * catching those days up once a player is back.
 *
 * One counter per faction, not per holding.
 */
//
// WHAT COUNTS AS "NOT THERE"
// ==========================
// A faction counts as watched while any player in the level is within
// RaidTrigger.simulatedRadius() of one of its holdings.

public class Absence extends SavedData {

    private static final String NAME = "iwo_absence";

    /** Last game-tick each faction was observed by a player. */
    private final Map<UUID, Long> lastSeen = new HashMap<>();

    public static Absence get(ServerLevel level) {
        // Stored per level, so each dimension keeps its own faction clocks.
        return level.m_8895_().m_164861_(Absence::load, Absence::new, NAME);
    }

    /**
     * Whole days since the faction was last seen plus any days still owed,
     * capped at ABSENCE_MAX_DAYS. Advances the clock by the whole days counted
     * and returns at most DAYS_PER_ROUND of them; the rest stays owed.
     *
     * Returns 0 for a faction seen within the last day, and for one seen for
     * the first time with nothing owed.
     */
    public int daysAway(ServerLevel level, UUID faction) {
        long now = level.m_46467_();
        Long seen = lastSeen.get(faction);

        int banked = owed.getOrDefault(faction, 0);
        // Marks dirty on every call, whether or not anything changes.
        m_77762_();
        // Integer division drops part days. Seen at 10000 and now at 60000 gives 2 days, and the
        // stamp moves to 58000, so the 2000 leftover ticks count toward the next day.
        long gap = seen == null ? 0 : (now - seen) / Absence.TICKS_PER_DAY;
        // With no whole day passed, or on a first sighting, the stamp jumps to now.
        lastSeen.put(faction, seen != null && gap > 0 ? seen + gap * Absence.TICKS_PER_DAY : now);
        if (gap < 0) gap = 0; // the game time went backwards: count nothing

        // Cap the catch-up at the configured maximum.
        long total = Math.min(gap + banked, MimicConfig.ABSENCE_MAX_DAYS.get());
        if (total <= 0) { owed.remove(faction); return 0; }

        // Work the backlog off in rounds of at most DAYS_PER_ROUND days; the
        // remainder is kept in owed and worked through on later scans.
        int slice = (int) Math.min(total, DAYS_PER_ROUND);
        // A total of 130 hands out 60 and owes 70. Later scans hand out 60, then 10.
        int left = (int) (total - slice);
        if (left > 0) {
            owed.put(faction, left);
            IWOMod.LOGGER.info(
                "[Absence] {} of {} day(s) worked through this round — {} still owed and it will keep catching up while you are here",
                slice, total, left);
        } else owed.remove(faction);
        return slice;
    }

    /** Most days handed out by a single call to daysAway. */
    private static final int DAYS_PER_ROUND = 60;

    /**
     * Days away plus days owed, capped at ABSENCE_MAX_DAYS, without moving the
     * clock or drawing down what is owed.
     */
    public int peekDaysAway(ServerLevel level, UUID faction) {
        Long seen = lastSeen.get(faction);
        long gap = seen == null ? 0 : (level.m_46467_() - seen) / Absence.TICKS_PER_DAY;
        if (gap < 0) gap = 0;
        // Reads only. Neither lastSeen nor owed changes.
        long total = gap + owed.getOrDefault(faction, 0);
        return total <= 0 ? 0 : (int) Math.min(total, MimicConfig.ABSENCE_MAX_DAYS.get());
    }

    /**
     * Stamp the faction as being looked at RIGHT NOW, but only if it was
     * already seen within the last day.
     */
    public void touch(ServerLevel level, UUID faction) {
        Long seen = lastSeen.get(faction);
        if (seen == null) return; // never met it; the first daysAway() stamps it anyway
        long now = level.m_46467_();
        // A faction a day or more away keeps its old stamp, so daysAway still counts the whole
        // gap.
        if (now - seen < 0 || now - seen >= Absence.TICKS_PER_DAY) return; // a day or more away: keep counting
        lastSeen.put(faction, now);
        m_77762_();
    }

    /** Sets the faction's last sighting to the given number of days ago and clears what it is owed. */
    public void rewind(ServerLevel level, UUID faction, int days) {
        // The int is widened to long before multiplying. A negative count stamps a future tick,
        // which daysAway treats as 0 days.
        lastSeen.put(faction, level.m_46467_() - days * Absence.TICKS_PER_DAY);
        owed.remove(faction);
        m_77762_();
    }

    /** Game ticks in one day. */
    public static final long TICKS_PER_DAY = 24000L;

    /** Back pay NOT yet worked, per faction, in game-days. */
    private final Map<UUID, Integer> owed = new HashMap<>();

    /** Ticks between scans in each dimension. */
    private static final int SCAN_TICKS = 200;
    /**
     * Not saved. After a restart the first merge stores -1, so each dimension scans on its first
     * tick.
     */
    private static final Map<ResourceLocation, Integer> COUNTDOWN = new HashMap<>();

    public static void tick(ServerLevel level) {
        int left = COUNTDOWN.merge(level.m_46472_().m_135782_(), -1, Integer::sum);
        if (left > 0) return;
        // Reset before the early returns, so a level with no players still waits the full 200
        // ticks.
        COUNTDOWN.put(level.m_46472_().m_135782_(), SCAN_TICKS);

        // Nothing to catch up in a level with no players.
        if (level.m_6907_().isEmpty()) return;

        // A maximum of zero or less switches the catch-up off.
        if (MimicConfig.ABSENCE_MAX_DAYS.get() <= 0) return;

        FactionManager mgr = FactionManager.get(level);
        Absence clock = Absence.get(level);
        double reach = RaidTrigger.simulatedRadius(level);

        for (Faction faction : mgr.getAllFactions()) {
            if (!faction.hasHome()) continue;
            // Only factions with a player in reach of one of their holdings are caught up.
            boolean near = false;
            for (Faction.Holding town : faction.allHoldings()) {
                for (ServerPlayer player : level.m_6907_()) {
                    double dx = player.m_20185_() - town.x();
                    double dz = player.m_20189_() - town.z();
                    // Horizontal distance only, measured to the holding's x and z as given,
                    // compared squared.
                    if (dx * dx + dz * dz <= reach * reach) { near = true; break; }
                }
                if (near) break;
            }
            if (!near) continue;

            // Only factions in reach are asked. Distant ones keep their old stamp and build up
            // days until a player comes near.
            int days = clock.daysAway(level, faction.getId());
            if (days <= 0) continue; // seen recently
            IWOMod.LOGGER.info(
                "[Absence] {} was unwatched for {} day(s) — working out what happened", faction.getName(), days);

            AbsentLabour.catchUp(level, faction, days);
            AbsentMining.catchUp(level, faction, days);
            AbsentTimber.catchUp(level, faction, days);
            AbsentLabour.recruit(level, faction, days);
            AbsentBuilding.catchUp(level, faction, days);
            AbsentStores.catchUp(level, faction, days);

            AbsentSociety.catchUp(level, faction, days);
            AbsentDiplomacy.catchUp(level, faction, days);
            AbsentWar.catchUp(level, faction, days);

            // The members gain their experience for the days away too.
            for (PlayerMimic worker : FactionRoster.members(level, faction)) {
                // Each member gets the same capped, sliced day count as the faction passes.
                MimicXp.absentDays(worker, days);
            }
        }

        // Runs on every scan, even when no faction was caught up.
        loners(level, reach);
    }

    /**
     * Catches up individual mimics near each player, using each mimic's own
     * last-seen tick rather than a faction clock.
     */
    private static void loners(ServerLevel level, double reach) {
        long now = level.m_46467_();
        int cap = MimicConfig.ABSENCE_MAX_DAYS.get();
        // Members of homed factions take their experience from the faction pass in tick().
        Set<PlayerMimic> members = new HashSet<>();
        for (Faction f : FactionManager.get(level).getAllFactions()) {
            if (!f.hasHome()) continue;
            for (PlayerMimic m : FactionRoster.members(level, f)) members.add(m);
        }
        for (ServerPlayer player : level.m_6907_()) {
            for (var mimic : level.m_6443_(PlayerMimic.class,
                    player.m_20191_().m_82400_(reach), LivingEntity::m_6084_)) {
                long seen = mimic.getLastSeenTick();
                // A negative tick marks a mimic that has never been seen.
                if (seen < 0) { mimic.setLastSeenTick(now); continue; } // a first sighting owes nothing
                // Capped at ABSENCE_MAX_DAYS but not sliced by DAYS_PER_ROUND. A negative gap
                // counts as 0.
                int days = (int) Math.min(cap, Math.max(0, (now - seen) / Absence.TICKS_PER_DAY));
                if (days <= 0) { mimic.setLastSeenTick(now); continue; }
                // The stamp moves only when housing succeeds. Otherwise the days stay and are
                // tried again on the next scan. Once stamped, a mimic near a second player shows 0
                // days.
                if (AbsentHousing.catchUp(level, mimic, days)) {
                    AbsentLarder.catchUp(level, mimic, days);
                    if (!members.contains(mimic)) MimicXp.absentDays(mimic, days);
                    mimic.setLastSeenTick(now);
                }
            }
        }
    }

    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> e : lastSeen.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("F", e.getKey());
            t.m_128356_("T", e.getValue());
            list.add(t);
        }
        tag.m_128365_("Seen", list);
        ListTag debt = new ListTag();
        for (Map.Entry<UUID, Integer> e : owed.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("F", e.getKey());
            t.m_128405_("O", e.getValue());
            debt.add(t);
        }
        tag.m_128365_("Owed", debt);
        return tag;
    }

    public static Absence load(CompoundTag tag) {
        Absence absence = new Absence();
        ListTag list = tag.m_128437_("Seen", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Entries without T are skipped. A missing O below reads as 0.
            if (t.m_128441_("T")) absence.lastSeen.put(t.m_128342_("F"), t.m_128454_("T"));
        }
        ListTag debt = tag.m_128437_("Owed", 10);
        for (int i = 0; i < debt.size(); i++) {
            CompoundTag t = debt.m_128728_(i);
            absence.owed.put(t.m_128342_("F"), t.m_128451_("O"));
        }
        return absence;
    }
}

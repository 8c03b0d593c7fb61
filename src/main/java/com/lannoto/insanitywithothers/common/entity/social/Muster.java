package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Picks which members of a faction march out (to raid or defend) and which
 * stay home to hold the town.
 */
public final class Muster {

    /**
     * The party size limit for a faction that is not aggressive.
     */
    public static final int HARD_CAP = 6;
    /**
     * An attack needs at least this many fighters; below it, pick refuses with a reason.
     */
    public static final int MIN_TO_RAID = 2;

    private Muster() {}

    /** Can this Mimic put up a fight — by military training, or by role. */
    private static boolean canFight(PlayerMimic m) {
        return m.isMilitary() || m.getRole().canFight();
    }

    /** Chunk radius read around each holding's centre. */
    private static final int TOWN_CHUNKS = 4;

    /** Reads every unloaded chunk around the faction's holdings through the
     *  level's loader so members there can be counted. The chunks are not
     *  held open afterwards. */
    static void touchTownChunks(ServerLevel level, Faction f) {
        int loaded = 0;
        for (Faction.Holding town : f.allHoldings()) {
            BlockPos c = town.centre();
            // An arithmetic shift by 4 floors to the 16-block chunk, so -1 maps to chunk -1, not
            // 0.
            int cx = c.m_123341_() >> 4, cz = c.m_123343_() >> 4;
            // With radius 4 this visits a 9 by 9 square, 81 chunks per holding.
            for (int dx = -TOWN_CHUNKS; dx <= TOWN_CHUNKS; dx++)
                for (int dz = -TOWN_CHUNKS; dz <= TOWN_CHUNKS; dz++) {
                    // Only chunks that are not already loaded are read and counted.
                    if (!level.m_7232_(cx + dx, cz + dz)) { level.m_6325_(cx + dx, cz + dz); loaded++; }
                }
        }
        if (loaded > 0)
            IWOMod.LOGGER.info("[Muster] read {} chunk(s) of {} to see who is home — not held open",
                    loaded, f.getName());
    }

    /** The marching party and those who stay behind as garrison. */
    public record Party(List<PlayerMimic> marching, List<PlayerMimic> garrison,
                         String refusal, int present, int trained, int parked) {
        public boolean any() { return !marching.isEmpty(); }
        public int size() { return marching.size(); }
        // present/trained/parked are diagnostic: how many members were loaded,
        // how many were trained (military), and how many a debug pin is
        // benching — so a refusal can name its own reason.
    }

    /** Parked by a debug solo pin other than "raid". */
    private static boolean parkedAwayFromRaiding(PlayerMimic m) {
        String pin = m.getDebugSoloGoal();
        // No pin, or a "raid" pin, leaves the Mimic available.
        return pin != null && !"raid".equals(pin);
    }

    /**
     * Who steps forward. Fighters first (military before the rest); an
     * aggressive faction adds its civilians too and may send everyone, any
     * other faction at most half its fighters.
     */
    public static Party pick(ServerLevel level, Faction f, boolean attacking) {
        return pick(level, f, attacking, false);
    }

    /** {@code reachOutOfRange}: first read the chunks around the faction's
     *  holdings so members out of range are counted too. */
    public static Party pick(ServerLevel level, Faction f, boolean attacking, boolean reachOutOfRange) {
        List<PlayerMimic> fighters = new ArrayList<>();
        List<PlayerMimic> civilians = new ArrayList<>();
        int trained = 0, parked = 0;
        // Chunks are read before the roster is taken, so members in those chunks can appear in it.
        if (reachOutOfRange && f.hasHome()) touchTownChunks(level, f);
        List<PlayerMimic> roster = FactionRoster.members(level, f);
        int present = roster.size();
        for (PlayerMimic m : roster) {
            // The leader is skipped before any counting, so it is never counted as trained or
            // parked.
            if (f.isLeader(m.m_20148_())) continue;                    // the leader never marches
            // Dead, captive and downed members are excluded before the trained count.
            if (!m.m_6084_() || m.isCaptive() || m.isDowned()) continue;
            // Already busy raiding, rescuing or sent against someone.
            if (m.isRaidingNow() || m.isRescuingNow() || m.getSentAgainst() != null) continue;
            if (m.isMilitary()) trained++;
            // Parked members are counted as trained above but never join either list.
            if (parkedAwayFromRaiding(m)) { parked++; continue; }
            (canFight(m) ? fighters : civilians).add(m);
        }
        // A stable sort, so roster order is kept within the military group and within the rest.
        fighters.sort((a, b) -> Boolean.compare(b.isMilitary(), a.isMilitary()));   // military first
        boolean host = f.isAggressive();
        if (host) { fighters.addAll(civilians); civilians.clear(); }   // aggressive factions send everyone
        // Without aggression, half the fighters rounded down may leave; for example, 5 gives 2 and
        // 1 gives 0.
        int mayLeave = host ? fighters.size() : fighters.size() / 2;
        // Only attacks are refused for too few fighters; a defence continues with whatever is
        // available.
        if (attacking && fighters.size() < MIN_TO_RAID) {
            // The reasons are checked in order: nobody loaded, then parked members, then too few
            // fighters.
            String why = present == 0
                    ? "nobody of theirs is loaded \u2014 the town is out of range, or empty"
                    : parked > 0
                        ? parked + " of " + present
                            + " are PARKED by a debug solo pin and cannot raid \u2014"
                            + " run the setup command with \"live\""
                    : "only " + fighters.size() + " of " + present + " at home can fight"
                        + " (" + trained + " trained)"
                        + " \u2014 none to spare";
            return new Party(List.of(), fighters, why, present, trained, parked);
        }
        // For a defence, this branch is reached only with 0 or 1 fighters available.
        if (mayLeave == 0 && !attacking) {
            // No fighters can be spared: up to two civilians volunteer.
            List<PlayerMimic> volunteers = civilians.subList(0, Math.min(2, civilians.size()));
            // The sublist is copied so the party list does not share storage with civilians.
            return new Party(new ArrayList<>(volunteers), fighters,
                volunteers.isEmpty() ? "nobody at home who could be spared" : null, present, trained, parked);
        }
        // Cap the party: 12 for an aggressive faction, otherwise 6.
        int take = Math.min(mayLeave, host ? 12 : HARD_CAP);
        // Fighters are sorted military first, so trained members march before the others; for
        // example, 15 fighters in an aggressive faction send 12.
        List<PlayerMimic> marching = new ArrayList<>(fighters.subList(0, take));
        // Fighters beyond the cap, or beyond half when not aggressive, stay as garrison.
        List<PlayerMimic> staying = new ArrayList<>(fighters.subList(take, fighters.size()));
        staying.addAll(civilians);   // the civilians stay to tend the home
        IWOMod.LOGGER.info("[Muster] {} sends {} of {} who can fight ({} trained, {} present){} \u2014 {} stay(s) to hold the town",
                f.getName(), marching.size(), fighters.size(), trained, present, take < mayLeave ? " (capped at 6)" : "", staying.size());
        return new Party(marching, staying, null, present, trained, parked);
    }
}

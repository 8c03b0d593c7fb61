package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Randomised, personality- and role-weighted choices made while building.
 */
public final class BuildDecisions {

    private BuildDecisions() {}

    public enum ShortageResponse { SETTLE, GATHER, WAIT }

    /**
     * How this mimic copes when materials run short: settle, gather more,
     * or wait. Picked at random from a pool weighted by personality and role.
     */
    public static ShortageResponse chooseShortageResponse(PlayerMimic npc) {
        // Each pool entry is equally likely, so repeated entries act as weights. With personality
        // 0 and no role bonus, SETTLE wins 2 in 3 and GATHER 1 in 3.
        RandomSource rng = npc.m_217043_();
        List<ShortageResponse> pool = new ArrayList<>();
        // Any personality other than 0 or 1, including negatives, uses the default pool. Every
        // branch adds at least three entries, so the pool is never empty when drawn from.
        switch (npc.getPersonality()) {
            case 0 -> { pool.add(ShortageResponse.SETTLE); pool.add(ShortageResponse.SETTLE); pool.add(ShortageResponse.GATHER); }
            case 1 -> { pool.add(ShortageResponse.GATHER); pool.add(ShortageResponse.GATHER); pool.add(ShortageResponse.SETTLE); pool.add(ShortageResponse.WAIT); }
            default -> { pool.add(ShortageResponse.WAIT); pool.add(ShortageResponse.WAIT); pool.add(ShortageResponse.GATHER); pool.add(ShortageResponse.SETTLE); }
        }
        MimicRole role = npc.getRole();
        if (role != null) {
            // Role bonuses stack, since one role can match several checks. For example, a BUILDER
            // whose role also lives outside adds two GATHER entries.
            if (role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.MERCHANT) {
                pool.add(ShortageResponse.WAIT); pool.add(ShortageResponse.WAIT);
            }
            if (role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.BUILDER
                    || role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.FARMER) {
                pool.add(ShortageResponse.GATHER);
            }
            if (role.livesOutside()) {
                pool.add(ShortageResponse.GATHER);
            }
            if (role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LAZY) {
                pool.add(ShortageResponse.SETTLE);
                pool.add(ShortageResponse.WAIT);
            }
        }
        return pool.get(rng.m_188503_(pool.size()));
    }

    /**
     * Whether this mimic would rather move elsewhere. Loners, outdoor roles
     * and a poor current home raise the chance; group-minded temperaments,
     * builders and a decent home lower it. Clamped to 2%..95%.
     */
    public static boolean prefersRelocate(PlayerMimic npc) {
        // Probability is 0.3 + 0.15 × weight. Weight 0 gives 30%. A loner with an outdoor role and
        // a poor home (2+2+5=9) clamps to 95%, and a faction seeker builder with a decent home
        // (−2−2−1=−5) clamps to 2%.
        int weight = 0;
        SocialTemperament temp = npc.getTemperament();
        if (temp == SocialTemperament.LONER) weight += 2;
        else if (temp == SocialTemperament.GROUP_DWELLER) weight -= 1;
        else if (temp == SocialTemperament.FACTION_SEEKER) weight -= 2;
        MimicRole role = npc.getRole();
        if (role != null) {
            if (role.livesOutside()) weight += 2;
            if (role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.BUILDER) weight -= 2;
        }
        // Home quality counts only when a house is set and the mimic is in a server level.
        // Otherwise the home term adds nothing.
        if (npc.getHousePos() != null && npc.m_9236_() instanceof ServerLevel sl) {
            int here = SettleScorer.homeQuality(sl, npc);
            // A score of exactly zero counts as decent.
            if (here < 0) weight += 5; // poor home: strong push to move
            else weight -= 1;
        }
        float p = Math.max(0.02f, Math.min(0.95f, 0.3f + weight * 0.15f));
        return npc.m_217043_().m_188501_() < p;
    }

    /** Whether this mimic fills a window opening with dirt; likelier for higher personality values. */
    public static boolean fillWindowWithDirt(PlayerMimic npc) {
        // Personality values above 1, and any other value besides 0 and 1, get the 60% chance.
        float chance = switch (npc.getPersonality()) {
            case 0 -> 0.15f;
            case 1 -> 0.35f;
            default -> 0.60f;
        };
        return npc.m_217043_().m_188501_() < chance;
    }
}

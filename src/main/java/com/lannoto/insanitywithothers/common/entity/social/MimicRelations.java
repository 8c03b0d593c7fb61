package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * A mimic's memory of its fellows: one score each, seeded by how the two
 * personalities first met and adjusted by later events.
 */
public class MimicRelations {
    /**
     * Both thresholds are inclusive: a score of exactly 50 is a friend and -50 is an enemy.
     */
    public static final int FRIEND_THRESHOLD = 50;
    public static final int ENEMY_THRESHOLD = -50;
    public static final int MAX_SCORE = 100;
    public static final int MIN_SCORE = -100;

    /** Owner, may be null. Used to apply trait-driven modifiers at
     *  {@link #adjust} time. */
    private final PlayerMimic owner;

    /** Does this mimic count anyone as a Friend (score ≥ 50)? */
    public boolean hasAnyFriend() {
        for (int s : scores.values()) if (s >= FRIEND_THRESHOLD) return true;
        return false;
    }

    /** Relations without an owner, so no trait modifiers apply. */
    public MimicRelations()                { this(null); }

    public MimicRelations(PlayerMimic owner) {
        this.owner = owner;
    }

    /**
     * An entry here is what hasMet checks. getScore returns 0 for anyone without one.
     */
    private final Map<UUID, Integer> scores = new HashMap<>();

    /** The opening chemistry roll per acquaintance. */
    private final Map<UUID, Integer> chemistry = new HashMap<>();

    public int getScore(UUID other) {
        return scores.getOrDefault(other, 0);
    }

    public void setScore(UUID other, int value) {
        scores.put(other, clamp(value));
    }

    /**
     * The first-impression seed must come before the addition so the delta lands on top of it.
     * Example: an impression of 30 plus an unscaled +10 gives 40. Only gains are scaled; losses
     * pass through unchanged.
     */
    public void adjust(UUID other, int delta) {
        // A trait-given first impression seeds the score on first contact
        if (owner != null && !scores.containsKey(other)) {
            int firstImpression = owner.traitFirstImpression();
            if (firstImpression != 0) scores.put(other, clamp(firstImpression));
        }
        // Positive gains are scaled by the owner's traits
        int d = delta;
        if (owner != null && d > 0) d = owner.traitScaleMimicGain(d);
        // Gains from another mimic are further scaled by its role; only on the
        // server, where the other entity can be looked up.
        if (owner != null && d > 0 && owner.m_9236_() instanceof net.minecraft.server.level.ServerLevel rsl) {
            // On the client, or when the other entity isn't loaded or isn't a PlayerMimic, only
            // the trait scaling applies.
            net.minecraft.world.entity.Entity e = rsl.m_8791_(other);
            if (e instanceof PlayerMimic them) {
                d = owner.traitScaleAuthorityGain(d, them.getRole());
            }
        }
        // The score is clamped on every call, so 95 + 10 gives 100. Even a delta of 0 creates an
        // entry, which makes hasMet true.
        scores.put(other, clamp(getScore(other) + d));
    }

    public boolean isFriend(UUID other)    { return getScore(other) >= FRIEND_THRESHOLD; }
    public boolean isEnemy(UUID other)     { return getScore(other) <= ENEMY_THRESHOLD;  }

    /**
     * Seed the opening bond: a bias from how close the personalities are
     * plus a chemistry roll, so identical souls needn't agree and
     * opposites needn't clash.
     */
    public int computeInitialScore(int myPersonality, int theirPersonality, UUID other, int chemRoll) {
        // Example: personalities 0 and 2 with a chemRoll of 10 give -15 + 10 = -5. This replaces
        // any existing score. The return value is the unclamped sum, while the stored score is
        // clamped: 20 + 90 returns 110 and stores 100.
        int diff = Math.abs(myPersonality - theirPersonality);
        int affinity = switch (diff) {
            case 0  -> 20;   // Same outlook: instant kinship
            case 1  -> 0;
            default -> -15;  // Far apart: instant distrust
        };
        // ...then the wild card
        chemistry.put(other, chemRoll);
        int initial = affinity + chemRoll;
        setScore(other, initial);
        return initial;
    }

    public boolean hasMet(UUID other) { return scores.containsKey(other); }

    public int chemistryWith(UUID other) { return chemistry.getOrDefault(other, 0); }

    /** Direct map access. */
    public Map<UUID, Integer> getAllScores() { return scores; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        // Chemistry is written only for UUIDs that have a score. A missing roll is written as 0,
        // which chemistryWith reads the same way.
        for (java.util.Map.Entry<UUID, Integer> e : scores.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("UUID", e.getKey());
            entry.m_128405_("Score", e.getValue());
            entry.m_128405_("Chem", chemistry.getOrDefault(e.getKey(), 0));
            list.add(entry);
        }
        tag.m_128365_("Relations", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Both maps are replaced. A tag without Relations leaves them empty.
        scores.clear(); chemistry.clear();
        if (!tag.m_128441_("Relations")) return;
        net.minecraft.nbt.ListTag list = tag.m_128437_("Relations", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            UUID u = e.m_128342_("UUID");
            // Scores are taken as stored, without clamping.
            scores.put(u, e.m_128451_("Score"));
            if (e.m_128441_("Chem")) chemistry.put(u, e.m_128451_("Chem"));
        }
    }

    private static int clamp(int v) { return Math.max(MIN_SCORE, Math.min(MAX_SCORE, v)); }
}

package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * "Burn my house, I burn YOU." When a player LIGHTS a fire near one of an NPC's
 * buildings, that NPC remembers who started it — and fire that spreads afterwards
 * is charged to the arsonist at the house offence rate.
 *
 * <p>Deliberately small: one record + a few static methods. It needs no NBT —
 * the memory is short-lived and kept in memory only.
 */
public final class ArsonWatch {

    /** How close to an NPC's home a fire has to be caught by their memory. */
    private static final double NEAR = 12.0D;
    /** How far from the tracked fire we look for new fire blocks. */
    private static final int SPREAD = 8;
    /** How long (game ticks) an NPC remembers a fire began near it. */
    private static final int MEMORY = 6000;
    /** How often tick() is meant to run, in game ticks — it does a block scan. */
    public static final int SAMPLE_TICKS = 20;

    private ArsonWatch() {}

    /**
     * The one NPC set to take this fire personally, its arsonist, when the fire
     * started, the fire blocks already charged (so one spreading fire isn't
     * counted twice), and whether the grievance was filed. Pure session data.
     */
    private record Blaze(UUID by, String byName, UUID owner, BlockPos at, long lit, Set<Long> charged,
            boolean[] filed) {}
    /**
     * Keyed by the owner's UUID, so each NPC watches at most one fire at a time. A later fire near
     * the same owner either joins the first watch or replaces it once the memory has lapsed.
     */
    private static final Map<UUID, Blaze> BURNING = new HashMap<>();

    /**
     * A player just set a fire at {@code where}. If it's close enough to an NPC's
     * home or pen, that NPC is now watching it: anything it burns from here on is
     * charged to {@code who}. Does NOT file the grievance — that happens on the
     * first real loss.
     */
    public static boolean lit(ServerLevel level, BlockPos where, Player who) {
        if (level == null || where == null || who == null || who.m_5833_()) return false;
        PlayerMimic owner = ownerNear(level, where);
        if (owner == null) return false;
        Blaze already = BURNING.get(owner.m_20148_());
        // A fire lit while the owner still remembers an earlier one keeps the first arsonist and
        // start time. Only after MEMORY ticks does a new fire start a fresh watch. It returns true
        // either way, since the spot is still watched.
        if (already != null && level.m_46467_() - already.lit() <= MEMORY) return true;
        BURNING.put(owner.m_20148_(), new Blaze(who.m_20148_(), who.m_7755_().getString(),
            owner.m_20148_(), where.m_7949_(), level.m_46467_(), new HashSet<>(),
            new boolean[] { false }));
        IWOMod.LOGGER.info("[Arson] {} lit a fire at {} — {} lives here",
            who.m_7755_().getString(), where.m_123344_(), owner.getBaseName());
        return true;
    }

    /**
     * Periodic: for every watched fire, charge the arsonist for each fire block
     * found around it that wasn't counted before (the {@code charged} set), and
     * deduct it from the owner's feeling toward the arsonist.
     */
    public static void tick(ServerLevel level) {
        if (BURNING.isEmpty()) return;
        long now = level.m_46467_();
        // Lapsed watches are dropped first, so they are neither scanned nor charged. With MEMORY =
        // 6000 and SAMPLE_TICKS = 20, one fire gets up to 300 scans.
        BURNING.entrySet().removeIf(e -> now - e.getValue().lit() > MEMORY);
        for (Blaze b : BURNING.values()) {
            Player who = level.m_46003_(b.by());     // may be offline — still count
            // find the owner near the fire
            PlayerMimic owner = null;
            for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                    new AABB(b.at()).m_82400_(48.0D), LivingEntity::m_6084_)) {
                if (m.m_20148_().equals(b.owner())) { owner = m; break; }
            }
            // If the owner isn't found within 48 blocks of the fire, this round is skipped, but
            // the watch is kept until it expires.
            if (owner == null) continue;
            int caught = 0;
            // The box runs from 2 below to SPREAD above and SPREAD to each side. That is 17 × 11 ×
            // 17 = 3179 block reads per watched fire, hence the SAMPLE_TICKS pacing.
            for (BlockPos p : BlockPos.m_121940_(b.at().m_7918_(-SPREAD, -2, -SPREAD),
                    b.at().m_7918_(SPREAD, SPREAD, SPREAD))) {
                if (!level.m_8055_(p).m_60713_(Blocks.f_50083_)) continue;
                // Positions are packed to a long. Set.add returns false for a block already
                // charged, so a block that keeps burning across samples is billed only once.
                if (b.charged().add(p.m_121878_())) caught++;
            }
            if (caught == 0) continue;
            // The cost is the per-block offence delta times the count of new blocks. For example,
            // a delta of -3 over 4 new blocks gives -12, and the bill below is 12.
            int cost = Offence.HOUSE_BLOCK.delta(owner.getPersonality(), owner.getHouseTier()) * caught;
            // This is called even when who is null. Only the grievance and the log line below are
            // skipped for an absent player.
            owner.adjustPlayerRelationship(who, cost);
            if (who != null) {
                int bill = Math.abs(cost);
                if (!b.filed()[0]) {                       // lodge the complaint once, on the first true loss
                    // The flag lives in a one-element array because record fields are final.
                    // Setting its element updates the watch held in the map.
                    b.filed()[0] = true;
                    Grievance.file(level, owner, who, Grievance.Kind.PROPERTY, b.at(),
                        new Grievance.Demand(null, 0, bill));
                } else {
                    Grievance.owe(level, owner, who, bill);  // the burning goes on — the tab keeps going
                }
                IWOMod.LOGGER.info("[Arson] {} lost {} block(s) of its house to {}'s fire ({}, rel={})",
                    owner.getBaseName(), caught, b.byName(), cost,
                    owner.getPlayerRelationship(who));
            }
        }
    }

    /** The NPC whose property is at {@code pos} (home or pen within {@link #NEAR}). */
    private static PlayerMimic ownerNear(ServerLevel level, BlockPos pos) {
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(pos).m_82400_(NEAR), LivingEntity::m_6084_)) {
            // Home is checked before pen, and the first mimic in query order with either within
            // NEAR wins. Distances are compared squared: NEAR * NEAR = 144.
            if (m.hasHouse() && m.getHousePos() != null
                    && m.getHousePos().m_123331_(pos) <= NEAR * NEAR) return m;
            if (m.hasPen() && m.getPenPos() != null
                    && m.getPenPos().m_123331_(pos) <= NEAR * NEAR) return m;
        }
        return null;
    }

    /** Forget the fire watched for this owner. */
    public static void out(UUID owner) {
        if (owner != null) BURNING.remove(owner);
    }
}

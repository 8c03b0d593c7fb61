package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Offence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "insanitywithothers")
public final class InnStayHandler {

    private InnStayHandler() {
    }

    /** How far from the bed innkeepers are searched for. */
    private static final double KEEPER_RANGE = 64.0;

    /** Where each player lay down, so the night can be settled at wake-up. */
    private static final Map<UUID, BlockPos> LAY_DOWN_AT = new HashMap<>();

    @SubscribeEvent
    public static void onLieDown(PlayerSleepInBedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only attempts with no result yet are remembered, so a refused sleep leaves no entry.
        if (event.getResultStatus() != null) return; // the sleep attempt already has an outcome
        BlockPos bed = event.getPos();
        if (bed != null) LAY_DOWN_AT.put(p.m_20148_(), bed.m_7949_());
        IWOMod.LOGGER.info("[Inn] {} lay down at {}", p.m_36316_().getName(),
                bed == null ? "nowhere?" : bed.m_123344_());
    }

    @SubscribeEvent
    public static void onWakeUp(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Removing the entry at wake-up keeps the map to one position per player. A later lie-down
        // overwrites any entry that is never removed.
        BlockPos bed = LAY_DOWN_AT.remove(p.m_20148_());
        // Fallback for when onLieDown stored nothing, for example because the event had no
        // position or already had a result.
        if (bed == null) bed = p.m_21257_().orElse(null);
        if (bed == null || !(p.m_9236_() instanceof ServerLevel sl)) {

            IWOMod.LOGGER.info("[Inn] {} woke with no bed remembered — nothing to settle",
                    p.m_36316_().getName());
            return;
        }
        settleNightAt(sl, p, bed);
    }

    /**
     * Settle {@code p}'s night at {@code bed} against any innkeeper room close
     * to it.
     *
     * @return {@code true} if {@code bed} was one of an innkeeper's rooms.
     */
    public static boolean settleNightAt(ServerLevel sl, ServerPlayer p, BlockPos bed) {
        String who = p.m_36316_().getName();
        // Counted only for the log line when no room matches.
        int keepers = 0, myRooms = 0;
        BlockPos nearestMine = null;
        double nearestDist = Double.MAX_VALUE;
        for (PlayerMimic m : sl.m_45976_(PlayerMimic.class,
                new AABB(bed).m_82400_(KEEPER_RANGE))) {
            if (!m.isInnkeeper()) continue;
            keepers++;
            for (BlockPos foot : m.innBeds()) {
                // Counts rooms let to this player at any distance. It is only used in the no-match
                // log line.
                if (p.m_20148_().equals(m.roomTenant(foot))) myRooms++;
                // Squared distance from this room's bed to where the player slept.
                double d = foot.m_123331_(bed);
                // Tracked before the distance filter, across every inn bed of every keeper in
                // range, so the log can report the closest one even when it is far away.
                if (d < nearestDist) {
                    nearestDist = d;
                    nearestMine = foot;
                }
                // The threshold is on squared distance, so about 1.58 blocks. A foot at (0,0,0)
                // matches a bed at (1,0,1), where d is 2, but not one at (1,1,1), where d is 3.
                if (d > 2.5) continue; // too far to be this room
                UUID tenant = m.roomTenant(foot);
                // The first bed within range decides the outcome; entity and bed iteration order
                // picks between close rooms.
                if (p.m_20148_().equals(tenant)) {
                    sleptIn(p, m, foot);
                    return true;
                }
                if (tenant == null) {
                    // Sleeping in an empty room books it, unpaid.
                    squatted(p, m, foot);
                    return true;
                }
                // The room is let to someone else.
                sleptInOccupiedRoom(p, m, foot);
                return true;
            }
        }
        IWOMod.LOGGER.info("[Inn] {} slept at {} — not a let room. {} innkeeper(s) in range, {} room(s) let to them{}",
                who, bed.m_123344_(), keepers, myRooms,
                nearestMine == null ? "" : "; nearest of theirs is " + nearestMine.m_123344_()
                        + " (" + String.format("%.1f", Math.sqrt(nearestDist)) + " blocks away)");
        return false;
    }

    /**
     * The player slept in an empty room without asking: the room is let to
     * them, the night is noted as unpaid and they are told the rent.
     */
    public static void squatted(ServerPlayer p, PlayerMimic keeper, BlockPos room) {
        keeper.rentRoomToPlayer(p.m_20148_(), room);
        keeper.noteSleptUnpaid(room);
        p.m_5661_(Component.m_237110_(
                "chat.insanitywithothers.inn.squatted",
                keeper.getBaseName(), keeper.getRoomRent()), false);
        IWOMod.LOGGER.info("[Inn] {} took the empty room at {} without asking — {} is owed {}",
                p.m_36316_().getName(), room.m_123344_(), keeper.getBaseName(), keeper.getRoomRent());
    }

    /**
     * The player slept in a room let to someone else: the keeper's opinion of
     * the player drops, the grudge is shared with the keeper's faction, and the
     * player is told.
     */
    public static void sleptInOccupiedRoom(ServerPlayer p, PlayerMimic keeper, BlockPos room) {
        int cost = Offence.UNPAID_RENT
                .cost(keeper.getPersonality());
        // The same negative amount is applied to the keeper and passed on to the faction share.
        keeper.adjustPlayerRelationship(p, -cost);
        // The faction share is skipped when the player is not in a ServerLevel.
        if (p.m_9236_() instanceof ServerLevel sl) {
            PlayerGrudgeHandler.shareWithFaction(sl, keeper, p, -cost);
        }
        p.m_5661_(Component.m_237110_(
                "chat.insanitywithothers.inn.occupied_room",
                keeper.getBaseName(), cost), false);
        IWOMod.LOGGER.info("[Inn] {} slept in somebody else's room at {} — {} takes it badly (-{})",
                p.m_36316_().getName(), room.m_123344_(), keeper.getBaseName(), cost);
    }

    /**
     * The player slept in their own room: spend a paid night if any are left,
     * otherwise note the night as unpaid and tell them the rent.
     */
    public static void sleptIn(ServerPlayer p, PlayerMimic keeper, BlockPos room) {
        int left = keeper.nightsLeft(room);
        // left is the count before spending, so the player is told left - 1. Three paid nights
        // become two.
        if (left > 0) {
            keeper.spendNight(room);
            p.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.inn.night_spent",
                    keeper.getBaseName(), left - 1), false);
            IWOMod.LOGGER.info("[Inn] {} slept a PAID night at {} — {} left",
                    p.m_36316_().getName(), room.m_123344_(), left - 1);
            return;
        }
        // Zero or a negative count is treated as an unpaid night.
        keeper.noteSleptUnpaid(room);
        p.m_5661_(Component.m_237110_(
                "chat.insanitywithothers.inn.slept_unpaid",
                keeper.getBaseName(), keeper.getRoomRent()), false);
        IWOMod.LOGGER.info("[Inn] {} slept UNPAID at {} — {} is owed {}",
                p.m_36316_().getName(), room.m_123344_(), keeper.getBaseName(), keeper.getRoomRent());
    }
}

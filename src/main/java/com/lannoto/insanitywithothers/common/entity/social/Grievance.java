package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * What a mimic has counted against a player.
 *
 * <p>Each mimic holds at most one note per player; notes fade once they are
 * older than {@link #MEMORY}.</p>
 */
public final class Grievance {

    private Grievance() {}

    /**
     * What was wrong.
     *
     * <p>Declared in escalating order: filing again keeps the worse of the old
     * and the new kind.</p>
     */
    public enum Kind {
        /** Something of theirs, killed. */
        ANIMAL,
        /** Sleeping in their bed. */
        BED,
        /** Something of theirs, taken. */
        THEFT,
        /** A crop destroyed. */
        CROP,
        /** Damage to their property. */
        PROPERTY,

        /** Struck them, and caught in the act. */
        HURT,
        /** Violence seen. */
        VIOLENCE,

        /** Killed one of them. */
        KILLING,
        /** Trapped one of them. */
        TRAPPED,

        /** Wronged one of their own. */
        KIN_WRONGED

    }

    /**
     * One thing counted against one player, with the demand that will settle
     * it, if one was set.
     */
    public record Note(Kind kind, UUID culprit, String culpritName,
                       BlockPos where, long at, int count, Demand demand) {
        public Note(Kind kind, UUID culprit, String culpritName,
                    BlockPos where, long at, int count) {
            this(kind, culprit, culpritName, where, at, count, null);
        }
    }

    /** What the mimic wants to settle a grievance: an item, how many, and a price. */
    public record Demand(Item item, int count, int price) {}

    /** How long an unspoken grievance is held, in game ticks. */
    public static final int MEMORY = 1200;

    /** By mimic, what it holds against each culprit. */
    private static final Map<UUID, Map<UUID, Note>> SEEN = new HashMap<>();

    /** Noticed something, noted it down, with no demand. */
    public static void file(ServerLevel level, PlayerMimic wronged, Player culprit,
                            Kind kind, BlockPos where) {
        file(level, wronged, culprit, kind, where, null);
    }

    /**
     * Notes a grievance, keeping the worse kind, counting it and adding the
     * demand to an earlier one for the same item.
     *
     * <p>{@code demand} may be null, in which case any earlier demand is kept.</p>
     */
    public static void file(ServerLevel level, PlayerMimic wronged, Player culprit,
                            Kind kind, BlockPos where, Demand demand) {
        if (level == null || wronged == null || culprit == null){
            return;
        }
        // Spectators are never blamed.
        if (culprit.m_5833_()){
            return;
        }

        // Pruning first means a faded note cannot be escalated or counted on. An offence after the
        // fade starts again at count 1.
        prune(level);
        Map<UUID, Note> mine = SEEN.computeIfAbsent(wronged.m_20148_(), k -> new HashMap<>());
        Note was = mine.get(culprit.m_20148_());
        // This relies on the declaration order of Kind: adding or moving a constant changes which
        // kind is kept. On an equal kind the new one is used.
        Kind now = (was == null || was.kind().ordinal() <= kind.ordinal())
                ? kind : was.kind();
        // The count rises on every filing, even when the new kind is milder than the one kept.
        int n = was == null ? 1 : was.count() + 1;
        Demand old = was == null ? null : was.demand();
        Demand keep;
        if (demand == null) {
            keep = old;
        } else if (old == null || old.item() != demand.item()) {
            keep = demand;
        } else {
            keep = new Demand(demand.item(), old.count() + demand.count(),
                    old.price() + demand.price());
        }
        mine.put(culprit.m_20148_(), new Note(now, culprit.m_20148_(),
                culprit.m_7755_().getString(),
                where == null ? culprit.m_20183_() : where.m_7949_(),
                level.m_46467_(), n, keep));
        IWOMod.LOGGER.info("[Caught] {} saw {} at {} ({} time(s), rel={})",
                wronged.getBaseName(), culprit.m_7755_().getString(),
                now.name().toLowerCase(), n, wronged.getPlayerRelationship(culprit));
    }

    /** Raises the price of a grievance already held against the player. */
    public static void owe(ServerLevel level, PlayerMimic wronged, Player culprit, int morePrice) {
        if (level == null || wronged == null || culprit == null || morePrice <= 0){
            return;
        }

        Map<UUID, Note> mine = SEEN.get(wronged.m_20148_());
        if (mine == null){
            return;
        }

        Note was = against(level, wronged, culprit.m_20148_());
        if (was == null){
            return;
        }

        Demand old = was.demand();
        // With no earlier demand this makes a price-only demand with a null item. A later filed
        // demand for any item replaces it, price and all.
        Demand more = old == null
                ? new Demand(null, 0, morePrice)
                : new Demand(old.item(), old.count(), old.price() + morePrice);

        mine.put(culprit.m_20148_(), new Note(was.kind(), was.culprit(),
                was.culpritName(), was.where(),
                level.m_46467_(), was.count(), more));

    }

    /**
     * The grievance held against one player, if it is still standing.
     *
     * <p>Fades with time like the rest.</p>
     */
    public static Note against(ServerLevel level, PlayerMimic wronged, UUID culprit) {
        Map<UUID, Note> mine = SEEN.get(wronged.m_20148_());
        if (mine == null){
            return null;
        }

        Note n = mine.get(culprit);
        if (n == null){
            return null;
        }

        // Strictly greater, so a note exactly MEMORY ticks old still stands.
        if (level.m_46467_() - n.at() > MEMORY) {
            mine.remove(culprit);
            return null;
        }
        return n;
    }

    /** Every live grievance the mimic holds, newest first. */
    public static List<Note> held(ServerLevel level, PlayerMimic wronged) {
        Map<UUID, Note> mine = SEEN.get(wronged.m_20148_());
        if (mine == null || mine.isEmpty()){

            return List.of();
        }
        List<Note> live = new ArrayList<>();
        // Removing through the values view deletes from the map itself, and the live list is
        // gathered in the same pass.
        mine.values().removeIf(n -> {
            if (level.m_46467_() - n.at() > MEMORY) {
                IWOMod.LOGGER.info("[Caught] {} has let it go — {} was never confronted about the {}",
                        wronged.getBaseName(), n.culpritName(), n.kind().name().toLowerCase());
                return true;
            }
            live.add(n);
            return false;
        });
        live.sort((a, b) -> Long.compare(b.at(), a.at()));
        return live;
    }

    /** Forgets one grievance against one player. */
    public static void settle(PlayerMimic wronged, UUID culprit) {
        Map<UUID, Map<UUID, Note>> all = SEEN;
        Map<UUID, Note> mine = all.get(wronged.m_20148_());
        if (mine != null) {
            mine.remove(culprit);
        }
    }

    /** Drops every grievance the given mimic holds. */
    public static void forget(UUID wronged) {
        SEEN.remove(wronged);
    }

    private static void prune(ServerLevel level) {
        long now = level.m_46467_();
        SEEN.values().forEach(mine ->
                mine.values().removeIf(n -> now - n.at() > MEMORY));
        // Mimics left with no notes are dropped, so SEEN does not keep empty entries.
        SEEN.entrySet().removeIf(e -> e.getValue().isEmpty());
    }
}

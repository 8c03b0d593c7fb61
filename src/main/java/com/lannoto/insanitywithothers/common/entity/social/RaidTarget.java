package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Something a raid may be laid upon: a faction town or a player's base.
 * Puts the target's location, its defenders, and the rules of combat behind
 * one seam, so the raid machinery is blind to which of the two it is; and
 * survives a save.
 */
public interface RaidTarget {

    /** Where the party marches, or null if there is nothing to come to. */
    BlockPos where(ServerLevel level);

    /** Writes the target so {@link #load} can read it back. */
    CompoundTag save();

    /** Reads a target written by {@link #save}, or null if the tag holds none. */
    static RaidTarget load(CompoundTag tag) {
        // Both a string Kind and a UUID Id must be present. Any other Kind also yields null.
        if (!tag.m_128441_("Kind") || !tag.m_128403_("Id")) return null;
        return switch (tag.m_128461_("Kind")) {
            case "town" -> new Town(tag.m_128342_("Id"),
                    tag.m_128403_("Town") ? tag.m_128342_("Town") : tag.m_128342_("Id"));
            case "player" -> new PlayerBase(tag.m_128342_("Id"));
            default -> null;
        };
    }

    /** A name for the target. */
    String name(ServerLevel level);

    /** Is there anything still stood to defend? */
    boolean stillThere(ServerLevel level);

    /** Who stands in the way. */
    List<LivingEntity> defenders(ServerLevel level);

    /** Is this one of its own? */
    boolean owns(ServerLevel level, UUID who);

    /** Is this one of its chiefs? */
    boolean isChief(ServerLevel level, UUID who);

    /** The target's village plan, if it has one. */
    @Nullable
    VillagePlan plan(ServerLevel level);

    /** Records a scar: a block changed in the raid, and what it was before. */
    void scar(ServerLevel level, BlockPos where, BlockState was);

    /** Can the target be taken? Only towns can. */
    boolean capturable();

    /** How far off the target they stand, once there? */
    int standOff();

    /** How many blocks to press the sack, once the door is open? */
    int sackBudget();

    // ── Faction town ────────────────────────────────────────────────────────

    /** One town of a faction, not the whole faction. */
    record Town(UUID factionId, UUID townId) implements RaidTarget {

        /**
         * The seat's holding id is the faction id, so this targets the seat.
         */
        public Town(UUID factionId) { this(factionId, factionId); }

        /** A random town of {@code f}, or its seat. */
        public static Town pick(ServerLevel level, Faction f) {
            List<Faction.Holding> towns = f.allHoldings();
            // A faction with no holdings is still targeted at its seat. town() then resolves to
            // null unless such a holding appears.
            if (towns.isEmpty()) return new Town(f.getId());
            // A uniformly random holding.
            Faction.Holding chosen = towns.get(level.m_213780_().m_188503_(towns.size()));
            return new Town(f.getId(), chosen.id());
        }

        @Override public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Kind", "town");
            t.m_128362_("Id", factionId);
            t.m_128362_("Town", townId); // may be the seat — older saves have none
            return t;
        }

        /** The town they marched on — or, if it is gone, the faction's seat. */
        private Faction.Holding town(ServerLevel level) {
            Faction f = FactionManager.get(level).getFaction(factionId);
            if (f == null) return null;
            for (Faction.Holding h : f.allHoldings()) if (h.id().equals(townId)) return h;
            // The town is gone: fall back to the seat.
            for (Faction.Holding h : f.allHoldings()) if (h.id().equals(factionId)) return h;
            return null;
        }

        @Override public BlockPos where(ServerLevel level) {
            Faction.Holding h = town(level);
            return h == null ? null : h.centre();
        }

        @Override public String name(ServerLevel level) {
            Faction f = FactionManager.get(level).getFaction(factionId);
            if (f == null) return "the town";
            Faction.Holding h = town(level);
            return h == null || h.id().equals(factionId) ? f.getName() // the seat IS the faction
                    : f.getName() + "'s town " + h.name();
        }

        @Override public boolean stillThere(ServerLevel level) {
            Faction f = FactionManager.get(level).getFaction(factionId);
            // All four must hold. A faction that still exists but has lost both the town and its
            // seat is not there.
            return f != null && !f.isRuined() && f.hasHome() && town(level) != null;
        }

        @Override public List<LivingEntity> defenders(ServerLevel level) {
            BlockPos at = where(level);
            if (at == null) return List.of();
            // The centre block inflated by 48 on every side gives a box 97 blocks across. The list
            // is copied so callers can't change it.
            return List.copyOf(level.m_6443_(PlayerMimic.class,
                    new AABB(at).m_82400_(48.0), m -> m.m_6084_() && owns(level, m.m_20148_())));
        }

        @Override public boolean owns(ServerLevel level, UUID who) {
            // Membership is checked by faction, so a member from any of the faction's towns
            // defends this one.
            Faction f = FactionManager.get(level).getFactionOf(who);
            return f != null && f.getId().equals(factionId);
        }

        @Override public boolean isChief(ServerLevel level, UUID who) {
            Faction f = FactionManager.get(level).getFaction(factionId);
            return f != null && f.isLeader(who);
        }

        @Override public VillagePlan plan(ServerLevel level) {
            // Looked up by the town marched on, not the one town() falls back to.
            return FactionManager.get(level).getVillagePlan(townId);
        }

        @Override public void scar(ServerLevel level, BlockPos where, BlockState was) {
            Faction f = FactionManager.get(level).getFaction(factionId);
            if (f == null) return;
            f.addScar(where, was);
            // Marks the manager so the scar is written with the save.
            FactionManager.get(level).markDirty();
        }
        @Override public boolean capturable() { return true; }
        /**
         * Towns keep the party 14 blocks off and allow 8 sack blocks. Player bases use 2 and 30.
         */
        @Override public int standOff() { return 14; }
        @Override public int sackBudget() { return 8; }
    }

    // ── Player base ─────────────────────────────────────────────────────────

    /** A player's own base — fought for, never taken. */
    record PlayerBase(UUID playerId) implements RaidTarget {

        @Override public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Kind", "player");
            t.m_128362_("Id", playerId);
            return t;
        }

        @Override public BlockPos where(ServerLevel level) {
            // The player is found only in this level. Elsewhere the base has no location, so
            // stillThere is false.
            if (level.m_46003_(playerId) instanceof ServerPlayer p)
                return PlayerHome.of(level, p);
            return null;
        }

        @Override public String name(ServerLevel level) {
            Player p = level.m_46003_(playerId);
            return p == null ? "the outsider" : p.m_7755_().getString();
        }

        @Override public boolean stillThere(ServerLevel level) {
            // The base stands as long as the player has a home here.
            return where(level) != null;
        }

        @Override public List<LivingEntity> defenders(ServerLevel level) {
            BlockPos at = where(level);
            if (at == null) return List.of();
            // The player answers a raid on his home, and so do the mimics he employs.
            List<LivingEntity> out = new ArrayList<>();
            Player p = level.m_46003_(playerId);
            // The player counts only while alive. Employed mimics count whether or not he is
            // present.
            if (p != null && p.m_6084_()) out.add(p);
            out.addAll(level.m_6443_(PlayerMimic.class,
                    new AABB(at).m_82400_(48.0),
                    m -> m.m_6084_() && playerId.equals(m.getEmployerId())));
            return out;
        }

        @Override public boolean owns(ServerLevel level, UUID who) {
            if (playerId.equals(who)) return true; // the outsider defends his own
            // A mimic counts only while it is loaded in this level.
            Entity e = level.m_8791_(who);
            return e instanceof PlayerMimic m && playerId.equals(m.getEmployerId());
        }

        @Override public boolean isChief(ServerLevel level, UUID who) {
            return playerId.equals(who);
        }

        @Override public VillagePlan plan(ServerLevel level) {
            return null; // a player's base has no village plan
        }

        /** A player's base is fought for, never taken — nothing to scar. */
        @Override public void scar(ServerLevel level, BlockPos where, BlockState was) { }
        @Override public boolean capturable() { return false; }
        @Override public int standOff() { return 2; }
        @Override public int sackBudget() { return 30; }
    }
}

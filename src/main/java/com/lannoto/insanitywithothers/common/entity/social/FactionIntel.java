/*
 * Keeps, for each spying faction, one snapshot report per target faction and turns a report into
 * simple judgements. take builds a Report by walking the target's roster and reading its wall,
 * towers, expedition and stores, stamping it with the level's game time; file stores it under spy
 * and then target, get and allFor read it back, and isStale ages it against that stamp. forget
 * drops a faction from both sides of the nested map, save and load write and read the whole map as
 * NBT lists, and describe turns one report into a line of text.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.UUID;

/**
 * What one faction knows about another: head-counts and structural facts
 * (wall, towers, whether a party is out, stores), as taken at one moment.
 */
public class FactionIntel {

    /** How old a report can get before it's too stale to act on. */
    public static final long STALE_AFTER = 72000L;  // 3 days

    /** One report on one village. */
    public static class Report {
        /**
         * take gives each member exactly one of these four fighter counts or none, so fighters()
         * counts nobody twice.
         */
        public int members, warriors, archers, shamans, watchmen;
        public int wallGrade, towers;
        public boolean expeditionOut;
        public String expeditionKind = "";
        public int wealth;            // summed materials — "how rich"
        /**
         * The level's game time when the report was taken; isStale measures age from it.
         */
        public long learnedAt;

        /** At most one fighter and no wall. */
        public boolean looksWeak() {
            // Example: one warrior and no wall is weak; since take gives any walled village a
            // grade of at least 1, a wall always rules this out.
            return fighters() <= 1 && wallGrade <= 0;
        }

        public int fighters() { return warriors + archers + shamans + watchmen; }

        /** A party is out and they count two fighters or fewer. */
        public boolean caughtOut() {
            return expeditionOut && fighters() <= 2;
        }

        /**
         * Rough difficulty of taking this village: fighters, twice the wall
         * grade, and towers, less two while a party is out.
         */
        public int howHard() {
            // Example: 3 fighters, wall grade 2, 1 tower and a party out gives 3 + 4 + 1 - 2 = 6;
            // 1 fighter, no wall and a party out gives -1, clamped to 0.
            int hard = fighters() + wallGrade * 2 + towers;
            if (expeditionOut) hard -= 2;
            return Math.max(0, hard);
        }
    }

    /** spy → (target → report). */
    private final java.util.Map<UUID, java.util.Map<UUID, Report>> byFaction = new java.util.HashMap<>();

    public Report get(UUID spyingFaction, UUID target) {
        java.util.Map<UUID, Report> m = byFaction.get(spyingFaction);
        return m == null ? null : m.get(target);
    }

    public java.util.Map<UUID, Report> allFor(UUID spyingFaction) {
        // An unknown spy gets an empty map that cannot be added to; a known spy gets its stored
        // map itself, not a copy.
        return byFaction.getOrDefault(spyingFaction, java.util.Collections.emptyMap());
    }

    /** Too stale to act on? See {@link #STALE_AFTER}. */
    public boolean isStale(Report r, long now) {
        // A null report counts as stale, so callers need no separate null check; with 72000 as the
        // limit, a report from tick 1000 is still fresh at 73000 and stale at 73001.
        return r == null || (now - r.learnedAt) > STALE_AFTER;
    }

    public void file(UUID spyingFaction, UUID target, Report r) {
        // Filing again for the same spy and target replaces the earlier report.
        byFaction.computeIfAbsent(spyingFaction, k -> new java.util.HashMap<>()).put(target, r);
    }

    /** Drops a faction both as spy and as target. */
    public void forget(UUID faction) {
        byFaction.remove(faction);
        // Also removes the faction as a target from every other spy's map; a spy left with no
        // targets keeps an empty map.
        for (var m : byFaction.values()) m.remove(faction);
    }

    /** Count what's standing there. */
    public static Report take(net.minecraft.server.level.ServerLevel level, Faction target) {
        Report r = new Report();
        // Stamped before the null check, so even the empty report for a null target carries a
        // time.
        r.learnedAt = level.m_46467_();
        if (target == null) return r;
        for (PlayerMimic m : FactionRoster.members(level, target)) {
            r.members++;
            switch (m.getMilitaryClass()) {
                case WARRIOR -> r.warriors++;
                case ARCHER  -> r.archers++;
                case SHAMAN  -> r.shamans++;
                // Members with no fighting class count as watchmen only if their role can fight.
                default -> { if (m.getRole() != null && m.getRole().canFight()) r.watchmen++; }
            }
            // Any member out raiding or on an expedition marks the village as having a party out,
            // even when the faction itself reports no expedition.
            if (m.isRaidingNow() || m.isOnExpedition()) r.expeditionOut = true;
        }
        // A walled faction reports at least grade 1 even when its stored grade is 0 or less.
        r.wallGrade = target.hasWall() ? Math.max(1, target.getWallGrade()) : 0;
        r.towers = target.getTowers().size();
        if (target.hasExpedition()) {
            r.expeditionOut = true;
            r.expeditionKind = target.getExpeditionKind();
        }
        // Wealth is the plain sum of every material count, with no weighting by kind.
        for (int n : target.materialsView().values()) r.wealth += n;
        return r;
    }

    /* ============================================================
       Persistence.
       ============================================================ */

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag spies = new net.minecraft.nbt.ListTag();
        for (var se : byFaction.entrySet()) {
            // Each spy becomes one compound holding its UUID and a list of its targets, one
            // compound per report.
            net.minecraft.nbt.CompoundTag s = new net.minecraft.nbt.CompoundTag();
            s.m_128362_("Spy", se.getKey());
            net.minecraft.nbt.ListTag targets = new net.minecraft.nbt.ListTag();
            for (var te : se.getValue().entrySet()) {
                Report r = te.getValue();
                net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
                t.m_128362_("Target", te.getKey());
                t.m_128405_("Members", r.members);
                t.m_128405_("Warriors", r.warriors);
                t.m_128405_("Archers", r.archers);
                t.m_128405_("Shamans", r.shamans);
                t.m_128405_("Watchmen", r.watchmen);
                t.m_128405_("Wall", r.wallGrade);
                t.m_128405_("Towers", r.towers);
                t.m_128379_("Away", r.expeditionOut);
                t.m_128359_("AwayKind", r.expeditionKind);
                t.m_128405_("Wealth", r.wealth);
                t.m_128356_("At", r.learnedAt);
                targets.add(t);
            }
            s.m_128365_("Targets", targets);
            spies.add(s);
        }
        tag.m_128365_("Intel", spies);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        // Cleared first so loading replaces what was held rather than merging into it.
        byFaction.clear();
        // Type 10 asks for a list of compound tags; a missing key reads as an empty list, leaving
        // no intel.
        net.minecraft.nbt.ListTag spies = tag.m_128437_("Intel", 10);
        for (int i = 0; i < spies.size(); i++) {
            net.minecraft.nbt.CompoundTag s = spies.m_128728_(i);
            java.util.Map<UUID, Report> m = new java.util.HashMap<>();
            net.minecraft.nbt.ListTag targets = s.m_128437_("Targets", 10);
            for (int j = 0; j < targets.size(); j++) {
                net.minecraft.nbt.CompoundTag t = targets.m_128728_(j);
                Report r = new Report();
                r.members = t.m_128451_("Members");
                r.warriors = t.m_128451_("Warriors");
                r.archers = t.m_128451_("Archers");
                r.shamans = t.m_128451_("Shamans");
                r.watchmen = t.m_128451_("Watchmen");
                r.wallGrade = t.m_128451_("Wall");
                r.towers = t.m_128451_("Towers");
                r.expeditionOut = t.m_128471_("Away");
                r.expeditionKind = t.m_128461_("AwayKind");
                r.wealth = t.m_128451_("Wealth");
                r.learnedAt = t.m_128454_("At");
                // Keys read here match those written by save, so a report round-trips field for
                // field.
                m.put(t.m_128342_("Target"), r);
            }
            byFaction.put(s.m_128342_("Spy"), m);
        }
    }

    /** A one-line summary of a report. */
    public static String describe(Report r) {
        if (r == null) return "nothing at all";
        java.util.List<String> bits = new java.util.ArrayList<>();
        bits.add(r.members + " people");
        // Example: 3 members with 1 warrior and no wall read "3 people, 1 under arms (1W/0A/0S/0
        // watch), no wall, stores 40, ⚠ WEAK" when wealth is 40.
        bits.add(r.fighters() + " under arms (" + r.warriors + "W/" + r.archers + "A/" + r.shamans + "S/" + r.watchmen + " watch)");
        // Towers are mentioned only alongside a wall.
        bits.add(r.wallGrade <= 0 ? "no wall" : "wall grade " + r.wallGrade
                + (r.towers > 0 ? " + " + r.towers + " tower(s)" : ""));
        if (r.expeditionOut) bits.add("SOMETHING IS OUT" + (r.expeditionKind.isEmpty() ? "" : " (" + r.expeditionKind + ")"));
        bits.add("stores " + r.wealth);
        if (r.looksWeak()) bits.add("⚠ WEAK");
        return String.join(", ", bits);
    }
}

package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * ===========================================================================
 *
 *  ~ M I M I C   D I A R Y ~
 *
 * ===========================================================================
 *
 * Persistent, per-(player, mimic) knowledge of a {@link PlayerMimic}'s
 * preferences. The diary never changes the preferences themselves; it only
 * records which of them the player has learned.
 *
 * Knowledge is earned through relationship, counted by magnitude, so a strong
 * grudge teaches as much as a strong liking: every {@link #POINTS_PER_FACT}
 * points of relationship is one step, and steps grant a growing number of
 * previously-unknown facts (see {@link #factsEarnedAt}).
 *
 * "Knows well" (|relationship| at least {@link #KNOWN_WELL}) is a read-only query.
 */
public class MimicDiary extends SavedData {

    private static final String DATA_NAME = "iwo_mimic_diary";

    public static final int KNOWN_WELL = 60;
    public static final int POINTS_PER_FACT = 30;

    /**
     * Cumulative fact allowance at a relationship of magnitude {@code |relationship|}.
     * Later steps earn more: 1 fact each for the first two steps, 2 for the next two, 3 after that.
     */
    public static int factsEarnedAt(int relationship) {
        // Magnitude is taken first, so a grudge earns as much as liking. Example: relationship -95
        // gives 95 / 30 = 3 steps, worth 1 + 1 + 2 = 4 facts; 150 gives 5 steps, worth 1 + 1 + 2 +
        // 2 + 3 = 9.
        int steps = Math.abs(relationship) / POINTS_PER_FACT;
        int total = 0;
        for (int s = 1; s <= steps; s++) total += s <= 2 ? 1 : (s <= 4 ? 2 : 3);
        return total;
    }

    /** The learnable facts. Order is irrelevant; this is also the SavedData key space. */
    public enum Fact {
        GREETING,
        LIKED_GIFT,
        LIKED_FOOD,
        DISLIKED_FOOD,
        ANIMAL_HARM,
        SOLITUDE,
        CROWDS,
        ENEMIES_NEARBY,
        FOREIGN_FACTIONS,
        HOMELESSNESS,
        LANGUAGE
    }

    /** player uuid → mimic uuid → facts known */
    private final Map<UUID, Map<UUID, List<Fact>>> byPlayer = new HashMap<>();
    /** mimic uuid → last-seen prefs, so the diary can answer when the mimic isn't loaded */
    private final Map<UUID, CompoundTag> lastSeenPrefs = new HashMap<>();

    public static MimicDiary get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(MimicDiary::load, MimicDiary::new, DATA_NAME);
    }

    // ================================================================== query
    public List<Fact> known(UUID player, UUID mimic) {
        Map<UUID, List<Fact>> mine = byPlayer.get(player);
        if (mine == null) return List.of();
        List<Fact> facts = mine.get(mimic);
        // Returns a copy, so callers can't change the stored list.
        return facts == null ? List.of() : List.copyOf(facts);
    }

    public boolean knows(UUID player, UUID mimic, Fact fact) {
        Map<UUID, List<Fact>> mine = byPlayer.get(player);
        if (mine == null) return false;
        List<Fact> facts = mine.get(mimic);
        return facts != null && facts.contains(fact);
    }

    /** True once the player's relationship with this mimic is deep either way. */
    public static boolean knowsWell(PlayerMimic mimic, UUID player) {
        return Math.abs(mimic.getPlayerRelationship(player)) >= KNOWN_WELL;
    }

    // ===================================================================== learn
    /** Record one fact. @return whether it was newly learned. */
    public boolean learn(UUID player, UUID mimic, Fact fact) {
        List<Fact> facts = byPlayer.computeIfAbsent(player, p -> new HashMap<>())
                .computeIfAbsent(mimic, m -> new ArrayList<>());
        // This check keeps each list free of duplicates, which known().size() relies on in
        // catchUp.
        if (facts.contains(fact)) return false;
        facts.add(fact);
        m_77762_();
        return true;
    }

    /**
     * Reveal ONE random fact the mimic has a real view on and the player doesn't
     * already know. Returns it, or null if there's nothing new to find (every real
     * opinion already known, or none exist).
     */
    @Nullable
    public Fact discoverOne(ServerPlayer player, PlayerMimic mimic) {
        MimicPreferences prefs = mimic.getPreferences();
        if (prefs == null) return null;
        List<Fact> candidates = new ArrayList<>();
        // GREETING and LIKED_GIFT always qualify, so the list is empty only once those two are
        // known.
        for (Fact f : Fact.values()) {
            if (knows(player.m_20148_(), mimic.m_20148_(), f)) continue;
            if (hasOpinionOn(prefs, f)) candidates.add(f);
        }
        if (candidates.isEmpty()) return null;
        // Uniform pick among unknown facts that have an opinion, so the reveal order differs
        // between players.
        Fact picked = candidates.get(player.m_217043_().m_188503_(candidates.size()));
        learn(player.m_20148_(), mimic.m_20148_(), picked);
        // Refreshing the snapshot here lets preferencesFor answer later, after the mimic has been
        // unloaded.
        snapshot(mimic); // keep the latest prefs on record
        IWOMod.LOGGER.info("[Diary] {} learned that {} has views on {}", player.m_7755_().getString(), mimic.getBaseName(), picked);
        return picked;
    }

    /** Does this mimic hold a definite (not neutral-by-absence) view for {@code f}? */
    public static boolean hasOpinionOn(MimicPreferences prefs, Fact f) {
        return switch (f) {
            // These two count for every mimic, whatever its preferences hold.
            case GREETING, LIKED_GIFT -> true; // always counted
            case LIKED_FOOD -> prefs.likedFood() != null;
            case DISLIKED_FOOD -> prefs.dislikedFood() != null;
            case ANIMAL_HARM -> opinionated(prefs, MimicPreferences.Subject.ANIMAL_HARM);
            case SOLITUDE -> opinionated(prefs, MimicPreferences.Subject.SOLITUDE);
            case CROWDS -> opinionated(prefs, MimicPreferences.Subject.CROWDS);
            case ENEMIES_NEARBY -> opinionated(prefs, MimicPreferences.Subject.ENEMIES_NEARBY);
            case FOREIGN_FACTIONS -> opinionated(prefs, MimicPreferences.Subject.FOREIGN_FACTIONS);
            case HOMELESSNESS -> opinionated(prefs, MimicPreferences.Subject.HOMELESSNESS);
            case LANGUAGE -> opinionated(prefs, MimicPreferences.Subject.LANGUAGE);
        };
    }

    private static boolean opinionated(MimicPreferences prefs, MimicPreferences.Subject s) {
        return prefs.likes(s) || prefs.dislikes(s);
    }

    /**
     * Reveal facts (earned-by-relationship only) up to what the current relationship
     * deserves. Returns the facts learned THIS call so a caller can narrate them.
     */
    public List<Fact> catchUp(ServerPlayer player, PlayerMimic mimic) {
        int deserved = factsEarnedAt(mimic.getPlayerRelationship(player));
        List<Fact> gained = new ArrayList<>();
        // discoverOne records each fact, so the known list already includes what was gained here
        while (known(player.m_20148_(), mimic.m_20148_()).size() < deserved) {
            Fact f = discoverOne(player, mimic);
            // Null means no unknown fact has an opinion behind it, so a higher relationship could
            // not help either.
            if (f == null) break;          // nothing more to give regardless of relationship
            gained.add(f);
        }
        return gained;
    }

    /** {@link #catchUp} plus a chat line for each new fact. */
    public static void catchUpAndTell(ServerPlayer player, PlayerMimic mimic) {
        // Only a ServerLevel holds the diary, so on any other level nothing happens.
        if (!(mimic.m_9236_() instanceof ServerLevel sl)) return;
        MimicDiary diary = get(sl);
        for (Fact found : diary.catchUp(player, mimic)) {
            player.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.diary.learned",
                    mimic.getBaseName(),
                    Component.m_237115_("diary.insanitywithothers." + found.name().toLowerCase())), false);
        }
    }

    // ================================================================== prefs cache
    /** Snapshot a mimic's live preferences so they remain knowable once it isn't loaded. */
    public void snapshot(PlayerMimic mimic) {
        MimicPreferences prefs = mimic.getPreferences();
        if (prefs == null) return;
        lastSeenPrefs.put(mimic.m_20148_(), prefs.save());
        m_77762_();
    }

    @Nullable
    public MimicPreferences preferencesFor(ServerLevel level, UUID mimic) {
        // A loaded mimic's live preferences take priority over the snapshot. The snapshot is used
        // only when the mimic isn't found or has no preferences.
        if (level.m_8791_(mimic) instanceof PlayerMimic live && live.getPreferences() != null) return live.getPreferences();
        CompoundTag saved = lastSeenPrefs.get(mimic);
        if (saved == null) return null;
        MimicPreferences p = new MimicPreferences();
        p.load(saved);
        return p;
    }

    /** Drop all knowledge of a mimic. */
    public void forget(UUID mimic) {
        boolean any = false;
        // Removes the mimic from every player's map. The player entries stay, even if now empty.
        for (Map<UUID, List<Fact>> mine : byPlayer.values()) any |= mine.remove(mimic) != null;
        any |= lastSeenPrefs.remove(mimic) != null;
        // The data is marked as changed only if something was actually removed.
        if (any) m_77762_();
    }

    // ============================================================ persistence
    public static MimicDiary load(CompoundTag tag) {
        MimicDiary d = new MimicDiary();
        ListTag players = tag.m_128437_("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag pt = players.m_128728_(i);
            UUID player = pt.m_128342_("Player");
            Map<UUID, List<Fact>> mine = new LinkedHashMap<>();
            ListTag mimics = pt.m_128437_("Mimics", 10);
            for (int j = 0; j < mimics.size(); j++) {
                CompoundTag mt = mimics.m_128728_(j);
                List<Fact> facts = new ArrayList<>();
                ListTag names = mt.m_128437_("Facts", 8);
                for (int k = 0; k < names.size(); k++) {
                    // Facts are stored by enum name, so reordering constants is harmless. A stored
                    // name that no longer matches a constant is dropped quietly, and the load
                    // still completes.
                    try { facts.add(Fact.valueOf(names.m_128778_(k))); } catch (IllegalArgumentException ignored) {}
                }
                mine.put(mt.m_128342_("Mimic"), facts);
            }
            d.byPlayer.put(player, mine);
        }
        ListTag prefs = tag.m_128437_("Prefs", 10);
        for (int i = 0; i < prefs.size(); i++) {
            CompoundTag pt = prefs.m_128728_(i);
            d.lastSeenPrefs.put(pt.m_128342_("Mimic"), pt.m_128469_("Prefs"));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (var pe : byPlayer.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.m_128362_("Player", pe.getKey());
            ListTag mimics = new ListTag();
            for (var me : pe.getValue().entrySet()) {
                // Pairs with no facts are left out of the save, and so are players whose mimic
                // list ends up empty. Those entries are simply absent after reload.
                if (me.getValue().isEmpty()) continue;
                CompoundTag mt = new CompoundTag();
                mt.m_128362_("Mimic", me.getKey());
                ListTag names = new ListTag();
                for (Fact f : me.getValue()) names.add(StringTag.m_129297_(f.name()));
                mt.m_128365_("Facts", names);
                mimics.add(mt);
            }
            if (mimics.isEmpty()) continue;
            pt.m_128365_("Mimics", mimics);
            players.add(pt);
        }
        tag.m_128365_("Players", players);
        ListTag prefs = new ListTag();
        for (var pe : lastSeenPrefs.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.m_128362_("Mimic", pe.getKey());
            pt.m_128365_("Prefs", pe.getValue());
            prefs.add(pt);
        }
        tag.m_128365_("Prefs", prefs);
        return tag;
    }
}

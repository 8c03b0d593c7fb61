/*
 * Builds a quest for a giver by drawing a quest type from a role-weighted pool and then passing
 * the new Quest to a per-type builder. That builder sets the target, title key, description text,
 * rewards and decline penalty. EXPLORE quests leave generate with no target position, so a caller
 * must afterwards call placeExploreTarget. It tries a foreign town claim first, then a nearby
 * structure, then a random ring point, and rewrites the description through describe. The target
 * ids and entities set here are what QuestManager later matches kills and held items against.
 */
package com.lannoto.insanitywithothers.common.entity.quest;

import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.LangText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Generates a quest appropriate to the quest-giver's role, with a real
 * objective and concrete, parameterized rewards. Titles and descriptions
 * are lang keys or {@link LangText} values.
 */
public final class QuestGenerator {
    /**
     * Only static helpers live here; the private constructor keeps the class from being
     * instantiated.
     */
    private QuestGenerator() {}

    /** @param atWar whether the giver's faction is at war (enables WAR quests) */
    public static Quest generate(UUID giverId, UUID factionId, String roleName, int personality,
                                 boolean atWar, UUID enemyFaction, String enemyName,
                                 UUID markId, String markName, RandomSource rng) {
        // atWar does two things: it puts WAR into some role pools, and it lets a WAR draw survive
        // the second check in chooseType.
        Quest.Type type = chooseType(roleName, atWar, rng);
        // With no one marked there is no one to assassinate.
        if (type == Quest.Type.ASSASSINATE && markId == null) type = Quest.Type.KILL_MOBS;
        Quest q = new Quest(type, giverId, factionId);
        // Each builder fills a different set of fields: only ASSASSINATE sets a target entity, and
        // only DELIVER_BOOK and WAR set a target faction.
        switch (type) {
            case FETCH_ITEM -> buildFetch(q, rng);
            case GATHER_FLOWERS -> buildFlowers(q, rng);
            case KILL_MOBS -> buildKillMobs(q, rng);
            case KILL_ANIMALS -> buildKillAnimals(q, rng);
            case ASSASSINATE -> buildAssassinate(q, markId, markName, rng);
            case DELIVER_BOOK -> buildDeliverBook(q, enemyFaction, enemyName, rng);
            case EXPLORE -> buildExplore(q, rng);
            case WAR -> buildWar(q, enemyFaction, rng);
            // Any other type is returned as the constructor left it, with no target, text or
            // rewards set here.
            default -> { }
        }
        return q;
    }

    private static Quest.Type chooseType(String role, boolean atWar, RandomSource rng) {
        // Repeated entries weight the draw; a Guard's pool holds KILL_MOBS in two of its four
        // slots, and the Healer pool has only three entries. WAR can enter a pool only through the
        // atWar ternaries, which put FETCH_ITEM there otherwise.
        Quest.Type[] pool = switch (role) {
            case "Guard", "Mercenary" -> new Quest.Type[]{Quest.Type.KILL_MOBS, Quest.Type.KILL_MOBS,
                    Quest.Type.ASSASSINATE, atWar ? Quest.Type.WAR : Quest.Type.FETCH_ITEM};
            case "Hunter" -> new Quest.Type[]{Quest.Type.KILL_ANIMALS, Quest.Type.KILL_ANIMALS,
                    Quest.Type.KILL_MOBS, Quest.Type.FETCH_ITEM};
            case "Farmer" -> new Quest.Type[]{Quest.Type.GATHER_FLOWERS, Quest.Type.FETCH_ITEM,
                    Quest.Type.FETCH_ITEM, Quest.Type.KILL_ANIMALS};
            case "Leader" -> new Quest.Type[]{Quest.Type.DELIVER_BOOK, atWar ? Quest.Type.WAR : Quest.Type.FETCH_ITEM,
                    Quest.Type.ASSASSINATE, Quest.Type.EXPLORE};
            case "Scholar" -> new Quest.Type[]{Quest.Type.DELIVER_BOOK, Quest.Type.EXPLORE,
                    Quest.Type.FETCH_ITEM, Quest.Type.GATHER_FLOWERS};
            case "Explorer" -> new Quest.Type[]{Quest.Type.EXPLORE, Quest.Type.EXPLORE,
                    Quest.Type.FETCH_ITEM, Quest.Type.DELIVER_BOOK};
            case "Healer" -> new Quest.Type[]{Quest.Type.GATHER_FLOWERS, Quest.Type.FETCH_ITEM,
                    Quest.Type.KILL_MOBS};
            // Any role name not listed above gets this general pool.
            default -> new Quest.Type[]{Quest.Type.FETCH_ITEM, Quest.Type.KILL_MOBS,
                    Quest.Type.GATHER_FLOWERS, Quest.Type.EXPLORE};
        };
        Quest.Type chosen = pool[rng.m_188503_(pool.length)];
        // This rejects WAR a second time, so no WAR quest is produced while atWar is false.
        if (chosen == Quest.Type.WAR && !atWar) chosen = Quest.Type.KILL_MOBS;
        return chosen;
    }

    /**
     * These ids become the fetch target id, which QuestManager.refreshFetchProgress later hands to
     * its inventory counter.
     */
    private static final String[] FETCH_ITEMS = {
            "minecraft:iron_ingot", "minecraft:coal", "minecraft:wheat", "minecraft:leather",
            "minecraft:oak_log", "minecraft:cobblestone", "minecraft:gold_ingot",
            "minecraft:bread", "minecraft:string"
    };

    /** Fallback explore distance: between EXPLORE_MIN and EXPLORE_MIN + EXPLORE_SPREAD blocks. */
    private static final int EXPLORE_MIN = 250;
    private static final int EXPLORE_SPREAD = 550;

    /**
     * Coins scale with the requested count. If the count draw adds 10, count is 18 and coins start
     * at 18 / 2 = 9 before their own draw is added; integer division drops the half for odd
     * counts.
     */
    private static void buildFetch(Quest q, RandomSource rng) {
        String item = FETCH_ITEMS[rng.m_188503_(FETCH_ITEMS.length)];
        int count = 8 + rng.m_188503_(24);
        q.setTarget(item, count);
        q.setTitle("quest.insanitywithothers.fetch.title");
        q.setDescription(LangText.of("quest.insanitywithothers.fetch.desc", count, LangText.item(item)));
        int coins = count / 2 + rng.m_188503_(6);
        q.setRewards(coins, rng.m_188503_(3) == 0 ? "minecraft:emerald" : "", 1, 10);
        q.setDeclinePenalty(4);
    }

    /**
     * The coin reward starts at the flower count, so a 9-flower quest pays at least 9.
     */
    private static void buildFlowers(Quest q, RandomSource rng) {
        String[] flowers = {"minecraft:poppy", "minecraft:dandelion", "minecraft:cornflower",
                "minecraft:oxeye_daisy", "minecraft:allium"};
        String flower = flowers[rng.m_188503_(flowers.length)];
        int count = 5 + rng.m_188503_(10);
        q.setTarget(flower, count);
        q.setTitle("quest.insanitywithothers.flowers.title");
        q.setDescription(LangText.of("quest.insanitywithothers.flowers.desc", count, LangText.item(flower)));
        q.setRewards(count + rng.m_188503_(5), "", 0, 8);
        q.setDeclinePenalty(2);
    }

    /**
     * The target id is the entity type string, which QuestManager.onKill compares to the killed
     * entity's id for KILL_MOBS and KILL_ANIMALS.
     */
    private static void buildKillMobs(Quest q, RandomSource rng) {
        String[] mobs = {"minecraft:zombie", "minecraft:skeleton", "minecraft:spider", "minecraft:creeper"};
        String mob = mobs[rng.m_188503_(mobs.length)];
        int count = 5 + rng.m_188503_(10);
        q.setTarget(mob, count);
        q.setTitle("quest.insanitywithothers.kill_mobs.title");
        q.setDescription(LangText.of("quest.insanitywithothers.kill_mobs.desc", count, LangText.entity(mob)));
        q.setRewards(count + rng.m_188503_(8), rng.m_188503_(2) == 0 ? "minecraft:iron_ingot" : "", 2, 15);
        q.setDeclinePenalty(5);
    }

    /**
     * This has the same shape as buildKillMobs but uses farm animals and a smaller base count, and
     * always names cooked beef as the reward item.
     */
    private static void buildKillAnimals(Quest q, RandomSource rng) {
        String[] animals = {"minecraft:cow", "minecraft:pig", "minecraft:chicken", "minecraft:sheep"};
        String animal = animals[rng.m_188503_(animals.length)];
        int count = 4 + rng.m_188503_(8);
        q.setTarget(animal, count);
        q.setTitle("quest.insanitywithothers.hunt.title");
        q.setDescription(LangText.of("quest.insanitywithothers.hunt.desc", count, LangText.entity(animal)));
        q.setRewards(count + rng.m_188503_(4), "minecraft:cooked_beef", 4, 10);
        q.setDeclinePenalty(3);
    }

    /**
     * generate only reaches this builder with a non-null markId. QuestManager.onKill matches the
     * victim against that UUID instead of a type id.
     */
    private static void buildAssassinate(Quest q, UUID markId, String markName, RandomSource rng) {
        // No target id and a count of 1: the objective is the one kill of the marked mimic.
        q.setTarget("", 1);
        q.setTargetEntity(markId);
        q.setTitle("quest.insanitywithothers.assassinate.title");
        q.setDescription(LangText.of("quest.insanitywithothers.assassinate.desc", markName));
        q.setRewards(20 + rng.m_188503_(30), rng.m_188503_(2) == 0 ? "minecraft:diamond" : "", 1, 25);
        q.setDeclinePenalty(8);
    }

    /**
     * The book id is also the inventory key that refreshFetchProgress counts. enemyFaction is
     * stored as given.
     */
    private static void buildDeliverBook(Quest q, UUID enemyFaction, String enemyName, RandomSource rng) {
        q.setTarget("minecraft:written_book", 1);
        q.setTargetFaction(enemyFaction);
        q.setTitle("quest.insanitywithothers.deliver_book.title");
        // With no other faction the book goes back to the giver.
        q.setDescription(enemyName != null ? LangText.of("quest.insanitywithothers.deliver_book.desc", enemyName)
                : "quest.insanitywithothers.deliver_book.desc_giver");
        q.setRewards(15 + rng.m_188503_(15), "", 0, 15);
        q.setDeclinePenalty(5);
    }

    /**
     * This sets only placeholder text and no position; placeExploreTarget must run afterwards to
     * place a target and replace the description.
     */
    private static void buildExplore(Quest q, RandomSource rng) {
        q.setTarget("", 1);
        q.setTitle("quest.insanitywithothers.explore.title");
        q.setDescription("quest.insanitywithothers.explore.desc");
        q.setRewards(12 + rng.m_188503_(18), rng.m_188503_(3) == 0 ? "minecraft:map" : "", 1, 12);
        q.setDeclinePenalty(3);
    }

    /**
     * Explore targets pick a real place near the giver — a random foreign
     * town claim in range, else a nearby landmark. Without a level, or when
     * neither is found, it falls back to a random point within walking range.
     */
    public static void placeExploreTarget(Quest q, BlockPos from, RandomSource rng) {
        // Passing a null level skips the town and structure searches, so this variant always ends
        // at a ring point.
        placeExploreTarget(q, null, from, rng);
    }

    public static void placeExploreTarget(Quest q, ServerLevel level,
                                          BlockPos from, RandomSource rng) {
        // A stored target of 0L is read as unset. Calling this again on an already placed quest
        // therefore never moves its target.
        if (q.getType() != Quest.Type.EXPLORE || q.getTargetPos() != 0L) return;
        if (level != null) {
            // Prefer a foreign town claim within walking range.
            FactionManager mgr = FactionManager.get(level);
            // The two lists are filled together, so one index picks both a claim centre and its
            // faction name.
            List<BlockPos> towns = new ArrayList<>();
            List<String> townNames = new ArrayList<>();
            for (Faction f : mgr.getAllFactions()) {
                // The giver's own faction is skipped, so a town target is always foreign.
                if (f.getId().equals(q.getFactionId())) continue;
                BlockPos c = f.claimCenter();
                if (c == null) continue;
                // Only towns between 120 and 3000 blocks away.
                double d = Math.sqrt(c.m_123331_(from));
                if (d < 120 || d > 3000) continue;
                towns.add(c);
                townNames.add(f.getName());
            }
            if (!towns.isEmpty()) {
                int pick = rng.m_188503_(towns.size());
                describe(q, towns.get(pick), from, townNames.get(pick), null);
                return;
            }
            // A world feature nearby.
            Found found = findStructure(level, from, rng);
            // Structures are tried only when no town qualified, and the ring fallback runs only
            // when this lookup also returns null.
            if (found != null) {
                describe(q, found.pos, from, null, found.name);
                return;
            }
        }
        // Fallback: a random point in a ring around the origin.
        double angle = rng.m_188500_() * Math.PI * 2;
        // Example: if the draw adds 100, dist is 350; at angle 0 the target lies 350 blocks from
        // the origin along the cosine axis with no sine offset.
        int dist = EXPLORE_MIN + rng.m_188503_(EXPLORE_SPREAD);
        // In the new BlockPos the cosine term goes into X and the sine term into Z, while Y gets
        // no offset from the origin.
        BlockPos target = new BlockPos(from.m_123341_() + (int) Math.round(Math.cos(angle) * dist),
                from.m_123342_(), from.m_123343_() + (int) Math.round(Math.sin(angle) * dist));
        describe(q, target, from, null, null);
    }

    /** A discovered world feature: where it is and what to call it. */
    private record Found(BlockPos pos, String name) {}

    /**
     * A world feature more than 100 blocks away, trying two random kinds.
     * A failed lookup just counts as none found.
     */
    private static Found findStructure(ServerLevel level,
                                       BlockPos from, RandomSource rng) {
        // Each kind pairs a structure tag with the lang key that is shown as the place name.
        record Kind(TagKey<Structure> tag,
                    String name) {}
        Kind[] kinds = {
                new Kind(StructureTags.f_215889_,
                        "quest.insanitywithothers.place.village"),
                new Kind(StructureTags.f_215890_,
                        "quest.insanitywithothers.place.mineshaft"),
                new Kind(StructureTags.f_215892_,
                        "quest.insanitywithothers.place.ruined_portal"),
                new Kind(StructureTags.f_215886_,
                        "quest.insanitywithothers.place.buried_ruin"),
        };
        // Each attempt draws a kind independently, so the same kind can be tried twice and at most
        // two lookups run.
        for (int attempt = 0; attempt < 2; attempt++) {
            Kind k = kinds[rng.m_188503_(kinds.length)];
            try {
                BlockPos at = level.m_215011_(k.tag(), from, 24, false);
                // A null result, or one not beyond the 100 * 100 threshold, falls through to the
                // next attempt.
                if (at != null && at.m_123331_(from) > 100 * 100) return new Found(at, k.name());
            } catch (Exception ignored) {
                // Lookup failed for this kind — try again.
            }
        }
        // Null sends placeExploreTarget on to the ring fallback.
        return null;
    }

    /** Fill in the target position and a descriptive objective line. */
    private static void describe(Quest q, BlockPos target, BlockPos from,
                                 String town, String placeKey) {
        // placeExploreTarget and QuestManager.serverTick both read a stored 0L as no target yet.
        q.setTargetPos(target.m_121878_());
        // The int cast truncates the distance, so 350.9 is shown as 350.
        int dist = (int) Math.sqrt(target.m_123331_(from));
        // A town name takes priority over a place key. With neither, the travel line shows only
        // coordinates and distance.
        q.setDescription(town != null
                ? LangText.of("quest.insanitywithothers.explore.find_town",
                town, target.m_123341_(), target.m_123343_(), dist)
                : placeKey != null
                ? LangText.of("quest.insanitywithothers.explore.find",
                LangText.key(placeKey), target.m_123341_(), target.m_123343_(), dist)
                : LangText.of("quest.insanitywithothers.explore.travel",
                target.m_123341_(), target.m_123343_(), dist));
    }

    /**
     * QuestManager.onKill counts WAR kills from its wasEnemyFactionMimic flag, not by comparing
     * the faction_enemy id set below.
     */
    private static void buildWar(Quest q, UUID enemyFaction, RandomSource rng) {
        int count = 3 + rng.m_188503_(4);
        q.setTarget("faction_enemy", count);
        q.setTargetFaction(enemyFaction);
        q.setTitle("quest.insanitywithothers.war.title");
        q.setDescription(LangText.of("quest.insanitywithothers.war.desc", count));
        // Unlike most builders, the reward item here always names an item: a diamond or a gold
        // ingot.
        q.setRewards(30 + rng.m_188503_(40), rng.m_188503_(2) == 0 ? "minecraft:diamond" : "minecraft:gold_ingot", 3, 35);
        q.setDeclinePenalty(10);
        q.setRewardCompanion(rng.m_188503_(4) == 0); // sometimes a comrade-in-arms
    }
}

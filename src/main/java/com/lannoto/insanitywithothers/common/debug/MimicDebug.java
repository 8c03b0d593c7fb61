/*
 * Holds the debug switches for Mimic testing in static fields and provides the helpers that turn
 * text into values for them. Gameplay code reads the switches through isSpawningPaused, biomeIs
 * and feature, and each returns the normal behavior until a value is set. Because the state is
 * static, a switch set once applies to every caller until it is changed or cleared. createGoal
 * maps a text key to a new goal bound to one Mimic for solo runs, and equipCreativeKit tops up a
 * Mimic's inventory. The other methods parse tiers, roofs, buildings and goal keys, and build
 * lowercase suggestion lists and comma-joined readouts from the same enums and catalog.
 */
package com.lannoto.insanitywithothers.common.debug;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.goals.AlchemistGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ApproachTestGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ArmorSmithGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BardGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BreedPennedAnimalsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BuildAnimalPenGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BuildHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CalmMadMimicGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CaravanGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ChopTreeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ClaimMountGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CombatGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ConfrontPlayerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CookPotGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CoverFactionJobGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CraftMilitaryKitGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CraftWoodenGearGoal;
import com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal;
import com.lannoto.insanitywithothers.common.entity.goals.DineGoal;
import com.lannoto.insanitywithothers.common.entity.goals.EatAndStoreGoal;
import com.lannoto.insanitywithothers.common.entity.goals.EveningOutGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ExpeditionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ExploreGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FarmCropsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FetchLivestockGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FishGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FortifyGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GaolerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GarrisonGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GatherKitMaterialsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GiftGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GuardGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GuardPostGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredBuildGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HuntAnimalsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.InnkeeperGoal;
import com.lannoto.insanitywithothers.common.entity.goals.KitchenGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MerchantStallGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MimicCraftGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MineGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MutinyGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PatrolTerritoryGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PavePathGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PickupItemsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PlantTreeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PortalTravelGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PorterGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PrisonerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RaidGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RebuildFactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RecruitGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RepairHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RescueGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RoleBehaviorGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ScholarGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SeekHealerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SentryGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ServeTableGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ShadowVisitorGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ShoppingGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SleepGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SmeltAndCraftGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SocialGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SpyGoal;
import com.lannoto.insanitywithothers.common.entity.goals.StablePairGoal;
import com.lannoto.insanitywithothers.common.entity.goals.StableReturnGoal;
import com.lannoto.insanitywithothers.common.entity.goals.StockStableGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TakeRoomGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TendStableGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ThiefGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TreatWoundedGoal;
import com.lannoto.insanitywithothers.common.entity.goals.UpgradeHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.VillageBuildGoal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The control points for testing Mimic behaviors: spawning pause, biome forcing, house feature
 * overrides, solo goals and a creative kit. Every hook defaults to inert until something is set here.
 */
public final class MimicDebug {

    /** What a test build should be: a parsed tier, the roof style it wears (or {@code null} for any),
     *  and where to raise it. */
    public record BuildRequest(HouseTier tier, HouseDesign.RoofStyle roof, BlockPos origin) { }

    /**
     * The class holds only static state and helpers, so a private constructor keeps it from being
     * instantiated.
     */
    private MimicDebug() { }

    /** Stock of every harvestable kind in creative mode — effectively infinite. */
    public static final int CREATIVE_STOCK = 100_000;

    // --- 1. Spawning --------------------------------------------------------------------------------------
    private static boolean spawningPaused = false;

    /** True while settler spawning is paused. */
    public static boolean isSpawningPaused() { return spawningPaused; }

    /**
     * The flag stays as set until the next call, and callers reading isSpawningPaused see the
     * change at once because there is only one shared copy.
     */
    public static void setSpawningPaused(boolean paused) { spawningPaused = paused; }

    /**
     * Whether a Mimic is under test — creative materials, a solo goal, or a pinned build.
     */
    public static boolean isUnderTest(PlayerMimic mimic) {
        // Any one of the three per-Mimic debug settings is enough to count it as under test; all
        // three must be unset (creative off, solo goal null, build null) for this to return false.
        return mimic.isDebugCreative() || mimic.getDebugSoloGoal() != null || mimic.getDebugBuild() != null;
    }

    /** The broad biome kinds that can be forced. */
    public enum BiomeKind { DESERT, COLD, FOREST, SWAMP, JUNGLE, PLAINS }

    // --- 2. Biome forcing ---------------------------------------------------------------------------------
    private static BiomeKind biomeOverride = null;

    /** Pin (or clear, with {@code null}) the forced biome kind. */
    public static void setBiomeOverride(BiomeKind kind) { biomeOverride = kind; }

    /**
     * A null return means no biome is forced, which is the same state biomeIs reports as null.
     */
    public static BiomeKind getBiomeOverride() { return biomeOverride; }

    /** The forced answer to a biome question: {@code true}/{@code false} while an override is in force, or
     *  {@code null} — meaning defer to the real biome — when it is not. */
    public static Boolean biomeIs(BiomeKind kind) {
        // The result has three states. With no override it returns null so the caller falls back
        // to the real biome. With DESERT forced, biomeIs(DESERT) returns true and biomeIs(COLD)
        // returns false, so every other kind reads as absent while one is pinned.
        return biomeOverride == null ? null : biomeOverride == kind;
    }

    /** Parse a biome name ({@code desert}, {@code swamp}, ...), or {@code null} for unknown. The name
     *  {@code default} is not a {@link BiomeKind} and also yields {@code null}. */
    public static BiomeKind parseBiome(String s) {
        // A null input is rejected before trim, which would otherwise throw.
        if (s == null) return null;
        for (BiomeKind k : BiomeKind.values()) {
            // The input is trimmed and matched case-insensitively against enum names, so " Swamp "
            // resolves to SWAMP. Nothing else is normalized, so spelling must match the enum name
            // exactly.
            if (k.name().equalsIgnoreCase(s.trim())) return k;
        }
        // Unknown names and "default" both end here. Passing that null to setBiomeOverride clears
        // the override, which is how "default" works as a reset.
        return null;
    }

    /**
     * A new list is built on each call, so callers may change it freely.
     */
    public static List<String> biomeNames() {
        List<String> out = new ArrayList<>();
        // "default" comes first in the suggestions even though it is not an enum constant.
        // parseBiome turns it into null, the clearing value.
        out.add("default");
        // Enum names are lowercased for display, and parseBiome's case-insensitive match accepts
        // them back unchanged.
        for (BiomeKind k : BiomeKind.values()) out.add(k.name().toLowerCase());
        return out;
    }

    // --- 3. Worldgen override -----------------------------------------------------------------------------
    public enum Feature { SECOND_FLOOR, ANNEX, ROOMS }

    // Forced feature states; an absent entry means the rolled value is used.
    private static final EnumMap<Feature, Boolean> FEATURE_OVERRIDES = new EnumMap<>(Feature.class);

    /** Force {@code f} on/off, or clear it with {@code null}. */
    public static void setFeature(Feature f, Boolean on) {
        // A null argument removes the entry instead of storing null, so the map only ever holds
        // true or false. An absent entry is the only way the rolled value is used.
        if (on == null) FEATURE_OVERRIDES.remove(f);
        else FEATURE_OVERRIDES.put(f, on);
    }

    /** {@code rolled}'s own coin flip, unless {@code f} is forced. */
    public static boolean feature(Feature f, boolean rolled) { return FEATURE_OVERRIDES.getOrDefault(f, rolled); }

    /** "default", "forced ON", or "forced OFF" — for the console readout. */
    public static String featureState(Feature f) {
        // get returns null both for a cleared entry and for one never set, and both read as
        // "default".
        Boolean v = FEATURE_OVERRIDES.get(f);
        // The nested ternary checks null first, so the Boolean is only unboxed once it is known to
        // be present.
        return v == null ? "default" : v ? "forced ON" : "forced OFF";
    }

    /**
     * Returns null for null or unrecognised text, which the caller has to handle. Several
     * spellings map to the same feature.
     */
    public static Feature parseFeature(String s) {
        if (s == null) return null;
        // Hyphens and underscores are removed and the text is lowercased before matching, so
        // "Second-Floor", "second_floor" and "SECONDFLOOR" all become "secondfloor" and resolve to
        // SECOND_FLOOR.
        return switch (s.trim().replace("-", "").replace("_", "").toLowerCase()) {
            case "secondfloor", "twofloor", "floors", "upstairs" -> Feature.SECOND_FLOOR;
            case "annex", "extension" -> Feature.ANNEX;
            case "rooms", "partitions" -> Feature.ROOMS;
            // Anything not listed, including the empty string left after trimming spaces, gives
            // null.
            default -> null;
        };
    }

    /**
     * Each of these suggestions parses back to its own Feature through parseFeature. The list is
     * immutable, so callers must copy it before adding to it.
     */
    public static List<String> featureNames() { return List.of("secondfloor", "annex", "rooms"); }

    // --- 5. Solo goal execution ---------------------------------------------------------------------------

    /** The goal keys offered for solo runs. */
    public static final String[] GOAL_KEYS = {
        "none", "build", "upgrade", "repair", "cook", "hiredbuild", "villagebuild", "pen", "breed",
        "stable", "mine", "chop", "farm", "plant", "hunt", "fish", "pickup", "craft", "smelt", "gear",
        "craftkit", "gather", "calm", "smith", "alchemy", "social", "gift", "explore", "trade", "pave",
        "thief", "raid", "rescue", "combat", "sleep", "eat", "guard", "sentry", "patrol", "garrison",
        "fortify", "expedition", "cover", "deposit", "caravan", "rebuild", "role",
        "recruit", "prisoner", "mutiny", "gaoler",
        "approach", "porter",
        "shop", "dine", "serve", "kitchen", "post", "confront", "innkeeper", "takeroom" };

    /**
     * A fresh goal by key — or {@code null} for "none" and unknown keys.
     */
    public static Goal createGoal(String key, PlayerMimic npc) {
        // A null key returns early because the switch below would throw on it.
        if (key == null) return null;
        // Matching uses the lowercased key without trimming, so surrounding spaces make it
        // unknown. Every call builds a new goal instance for the given Mimic. The switch also
        // accepts keys absent from GOAL_KEYS, such as tend, claim, treat, portal, shadow, spy,
        // bard, scholar and evening, and isGoalKey reports false for those.
        return switch (key.toLowerCase()) {
            // "none" returns null on purpose, the same result as an unknown key, so callers cannot
            // tell the two apart from the return value alone.
            case "none" -> null;
            case "build" -> new BuildHouseGoal(npc);
            case "upgrade" -> new UpgradeHouseGoal(npc);
            case "repair" -> new RepairHouseGoal(npc);
            case "cook" -> new CookPotGoal(npc);
            case "hiredbuild" -> new HiredBuildGoal(npc);
            case "villagebuild" -> new VillageBuildGoal(npc);
            case "pen" -> new BuildAnimalPenGoal(npc);
            case "breed" -> new BreedPennedAnimalsGoal(npc);
            case "stable" -> new StockStableGoal(npc);
            case "tend" -> new TendStableGoal(npc);
            case "claim" -> new ClaimMountGoal(npc);
            case "putback" -> new StableReturnGoal(npc);
            case "turnout" -> new StablePairGoal(npc);
            case "fetch" -> new FetchLivestockGoal(npc);
            case "mine" -> new MineGoal(npc);
            case "chop" -> new ChopTreeGoal(npc);
            case "farm" -> new FarmCropsGoal(npc);
            case "plant" -> new PlantTreeGoal(npc);
            case "hunt" -> new HuntAnimalsGoal(npc);
            case "fish" -> new FishGoal(npc);
            case "pickup" -> new PickupItemsGoal(npc);
            case "craft" -> new MimicCraftGoal(npc);
            case "smelt" -> new SmeltAndCraftGoal(npc);
            case "gear" -> new CraftWoodenGearGoal(npc);
            case "craftkit" -> new CraftMilitaryKitGoal(npc);
            case "gather" -> new GatherKitMaterialsGoal(npc);
            case "calm" -> new CalmMadMimicGoal(npc);
            case "smith" -> new ArmorSmithGoal(npc);
            case "alchemy" -> new AlchemistGoal(npc);
            case "treat" -> new TreatWoundedGoal(npc);
            case "infirmary" -> new SeekHealerGoal(npc);
            case "portal" -> new PortalTravelGoal(npc);
            case "social" -> new SocialGoal(npc);
            case "gift" -> new GiftGoal(npc);
            case "explore" -> new ExploreGoal(npc);
            case "trade" -> new MerchantStallGoal(npc);
            case "pave" -> new PavePathGoal(npc);
            case "thief" -> new ThiefGoal(npc);
            case "raid" -> new RaidGoal(npc);
            case "rescue" -> new RescueGoal(npc);
            case "combat" -> new CombatGoal(npc);
            case "sleep" -> new SleepGoal(npc);
            case "eat" -> new EatAndStoreGoal(npc);
            case "guard" -> new GuardGoal(npc);
            case "sentry" -> new SentryGoal(npc);
            case "recruit" -> new RecruitGoal(npc);
            case "prisoner" -> new PrisonerGoal(npc);
            case "mutiny" -> new MutinyGoal(npc);
            case "gaoler" -> new GaolerGoal(npc);
            case "patrol" -> new PatrolTerritoryGoal(npc);
            case "garrison" -> new GarrisonGoal(npc);
            case "fortify" -> new FortifyGoal(npc);
            case "expedition" -> new ExpeditionGoal(npc);
            case "cover" -> new CoverFactionJobGoal(npc);
            case "deposit" -> new DepositToStoreGoal(npc);
            case "caravan" -> new CaravanGoal(npc);
            case "rebuild" -> new RebuildFactionGoal(npc);
            case "role" -> new RoleBehaviorGoal(npc);
            case "porter" -> new PorterGoal(npc);
            case "shop" -> new ShoppingGoal(npc);
            case "dine" -> new DineGoal(npc);
            case "serve" -> new ServeTableGoal(npc);
            case "kitchen" -> new KitchenGoal(npc);
            case "post" -> new GuardPostGoal(npc);
            case "confront" -> new ConfrontPlayerGoal(npc);
            case "innkeeper" -> new InnkeeperGoal(npc);
            case "takeroom" -> new TakeRoomGoal(npc);
            case "shadow" -> new ShadowVisitorGoal(npc);
            case "approach" -> new ApproachTestGoal(npc);
            case "spy" -> new SpyGoal(npc);
            case "bard" -> new BardGoal(npc);
            case "scholar" -> new ScholarGoal(npc);
            case "evening" -> new EveningOutGoal(npc);
            default -> null;
        };
    }

    /** True when {@code key} is one of {@link #GOAL_KEYS}. */
    public static boolean isGoalKey(String key) {
        // Null counts as no key instead of being passed to equalsIgnoreCase.
        if (key == null) return false;
        // This is a linear, case-insensitive scan over GOAL_KEYS only, so it does not accept "off"
        // from goalNames or the extra keys createGoal handles.
        for (String k : GOAL_KEYS) if (k.equalsIgnoreCase(key)) return true;
        return false;
    }

    // --- 6. Creative mode ----------------------------------------------------------------------------------
    /** Tops up the Mimic's inventory with a fixed kit of tools and materials. */
    public static void equipCreativeKit(PlayerMimic npc) {
        // Each entry names an item and a target count: five at 1, four at 64, three at 32, one at
        // 16 and two more at 1. A Mimic that already holds enough of an item gets nothing more, so
        // calling this again is cheap and never stacks past the target.
        giveIfMissing(npc, Items.f_42390_, 1);
        giveIfMissing(npc, Items.f_42391_, 1);
        giveIfMissing(npc, Items.f_42389_, 1);
        giveIfMissing(npc, Items.f_42388_, 1);
        giveIfMissing(npc, Items.f_42392_, 1);
        giveIfMissing(npc, Items.f_41837_, 64);
        giveIfMissing(npc, Items.f_42647_, 64);
        giveIfMissing(npc, Items.f_42594_, 64);
        giveIfMissing(npc, Items.f_42329_, 64);
        giveIfMissing(npc, Items.f_41904_, 32);
        giveIfMissing(npc, Items.f_42027_, 32);
        giveIfMissing(npc, Items.f_42000_, 32);
        giveIfMissing(npc, Items.f_42406_, 16);
        giveIfMissing(npc, Items.f_41960_, 1);
        giveIfMissing(npc, Items.f_41962_, 1);
    }

    /**
     * Raises the held count of one item up to amount without ever lowering it. It does nothing
     * when the Mimic has no inventory.
     */
    private static void giveIfMissing(PlayerMimic npc, Item item, int amount) {
        if (npc.getInventory() == null) return;
        // A Mimic already at or above the target is left as is, which also rules out a zero or
        // negative amount being added.
        if (npc.getInventory().count(item) >= amount) return;
        // Only the shortfall is added. Holding 40 of an item with a target of 64 adds 64 - 40 =
        // 24. Whether all of it fits is up to the inventory's add.
        npc.getInventory().add(item, amount - npc.getInventory().count(item));
    }

    // --- name → value parsing -----------------------------------------------------------------------------
    public static HouseTier parseTier(String s) {
        // Null, empty and whitespace-only input give null before any parsing is tried.
        if (s == null || s.isBlank()) return null;
        String v = s.trim();
        try {
            // Numeric input is tried first. "2" selects the tier whose level field is 2, and a
            // number matching no tier's level returns null without trying names.
            int level = Integer.parseInt(v);
            for (HouseTier t : HouseTier.values()) if (t.level == level) return t;
            return null;
        } catch (NumberFormatException e) { /* fall through to names */ }
        for (HouseTier t : HouseTier.values()) if (t.name().equalsIgnoreCase(v)) return t;
        return null;
    }

    /** Parses a roof style by name, or {@code null} for "any"/"random"/unknown. */
    public static HouseDesign.RoofStyle parseRoof(String s) {
        // Blank input counts as "any" and gives null, the same as an explicit "any".
        if (s == null || s.isBlank()) return null;
        // Hyphens become underscores so hyphenated input can match underscored enum names. The
        // original case is kept because matching below ignores case.
        String v = s.trim().replace('-', '_');
        // "any" and "random" return null on purpose. BuildRequest reads a null roof as any style.
        if (v.equalsIgnoreCase("any") || v.equalsIgnoreCase("random")) return null;
        for (HouseDesign.RoofStyle r : HouseDesign.RoofStyle.values()) if (r.name().equalsIgnoreCase(v)) return r;
        return null;
    }

    // --- suggestion sources (lowercased) ------------------------------------------------------------------
    public static List<String> tierNames() {
        // These are tier enum names lowercased in declaration order, and parseTier's name match
        // accepts them back.
        List<String> out = new ArrayList<>();
        for (HouseTier t : HouseTier.values()) out.add(t.name().toLowerCase());
        return out;
    }

    /**
     * "any" is listed first even though it is not an enum constant; parseRoof turns it into null.
     */
    public static List<String> roofNames() {
        List<String> out = new ArrayList<>();
        out.add("any");
        for (HouseDesign.RoofStyle r : HouseDesign.RoofStyle.values()) out.add(r.name().toLowerCase());
        return out;
    }

    /** The goal keys ({@link #GOAL_KEYS} plus "off"). */
    public static List<String> goalNames() {
        // The list is copied from the array so "off" can be appended without touching GOAL_KEYS.
        // "off" is not a createGoal key and gives null there.
        List<String> out = new ArrayList<>(Arrays.asList(GOAL_KEYS));
        out.add("off");
        return out;
    }

    /** Tier names first, then building names. */
    public static List<String> buildableNames() {
        // Tier names come before building names. A name in both would appear twice, because the
        // lists are joined without removing duplicates.
        List<String> out = new ArrayList<>(tierNames());
        out.addAll(buildingNames());
        return out;
    }

    /** The {@link BuildCatalog} building keys, prefix-stripped and lowercased. */
    public static List<String> buildingNames() {
        List<String> out = new ArrayList<>();
        // Only catalog options whose key starts with the "building:" prefix are kept. Other option
        // kinds are skipped.
        for (BuildCatalog.Option o : BuildCatalog.options()) {
            if (o.key().startsWith("building:")) {
                // The prefix is removed and the rest lowercased, so a key such as building:Abc_Def
                // is offered as abc_def.
                out.add(o.key().substring("building:".length()).toLowerCase());
            }
        }
        return out;
    }

    /** A building name → its catalog key ({@code building:<name>}); {@code null} for unknown. */
    public static String buildingKey(String name) {
        // Null input gives null before it is trimmed.
        if (name == null) return null;
        // The name is trimmed and hyphens become underscores, so abc-def matches the suffix
        // abc_def. The catalog's own key is returned in its original case, not the user's text.
        String v = name.trim().replace('-', '_');
        for (BuildCatalog.Option o : BuildCatalog.options()) {
            if (o.key().startsWith("building:")
                    && o.key().substring("building:".length()).equalsIgnoreCase(v)) return o.key();
        }
        // Unknown names and names matching only options without the prefix both give null.
        return null;
    }

    // --- comma-separated readouts -------------------------------------------------------------------------
    public static String buildingList() { return String.join(", ", buildingNames()); }

    /**
     * The result matches String.join(", ", tierNames()). The comma is added before every name
     * except the first.
     */
    public static String tierList() {
        StringBuilder sb = new StringBuilder();
        for (HouseTier t : HouseTier.values()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(t.name().toLowerCase());
        }
        return sb.toString();
    }

    /**
     * The builder starts with "any", so every roof name is added after a comma, matching the order
     * in roofNames.
     */
    public static String roofList() {
        StringBuilder sb = new StringBuilder("any");
        for (HouseDesign.RoofStyle r : HouseDesign.RoofStyle.values()) {
            sb.append(", ").append(r.name().toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Only the GOAL_KEYS entries are joined, so "off" and the extra keys createGoal accepts do not
     * appear in this readout.
     */
    public static String goalList() { return String.join(", ", GOAL_KEYS); }
}

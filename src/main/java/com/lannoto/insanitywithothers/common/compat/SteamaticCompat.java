/*
 * Maps a fixed table of firearm item ids and procedure class names to resolved items and static
 * firing methods, so that soldiers can be handed guns, aim, track rounds and fire them. init fills
 * BY_ITEM and the per-kind lists first, then builds the assembly recipes, which depend on those
 * lists. Every query method reads these shared static collections and treats an empty BY_ITEM as
 * "no firearms active". Rounds are counted in a separate stack tag, while the chamber methods set
 * the double-valued holding and Loaded tags. A gun whose procedure throws during fire is removed
 * from every collection, and later lookups treat its stack as a plain item.
 */
package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Steamatic: Locomotion firearms.
 *
 * <p>The mod is not a dependency. Every item is resolved by id and every firing procedure by
 * class name at runtime, so a renamed entry only drops that one firearm; the rest keep working
 * and nothing is referenced at compile time.</p>
 *
 * <p>Each procedure's static {@code execute} method is looked up once in {@link #init}; only
 * firearms whose procedure resolved are handed out, and {@link #fire} just invokes it.</p>
 */
public final class SteamaticCompat
{
    /**
     * Used both as the namespace for item and tag lookups and as the label in every log line.
     */
    public static final String MOD = "steamatic_locomotion";
    private static final String TAG_HOLDING = "holding";
    private static final String TAG_LOADED = "Loaded";

    private SteamaticCompat() {}

    public enum Kind { SIDEARM, LONG_ARM }

    /** One listed firearm. */
    public record Gun(Item item, String id, Kind kind, int cooldown, int magazine,
                      int reloadTicks, boolean scatter, boolean playerOnly, Method fire) {}

    // ---- The table ----------------------------------------------------------------------

    /** id, kind, cooldown ticks, magazine rounds, reload ticks, scatter?, player-only?, shooting procedure */
    private static final Object[][] TABLE = {
        /*  id                        kind            cd  mag   rel  scatter player  procedure */
        { "derringer_2",              Kind.SIDEARM,    4,  2,    40, false,  false, "DerringerrightclockProcedure" },
        { "volcanic_pistol_2",        Kind.SIDEARM,    9,  12,   70, false,  false, "VolcanicpistolrightclickProcedure" },
        { "imperial_pistol_2",        Kind.SIDEARM,    7,  8,    55, false,  false, "ImperialpistolonitemuseProcedure" },
        { "revolver_2",               Kind.SIDEARM,   13,  6,    60, false,  false, "PercussionRevolverRightclickedProcedure" },
        { "howdah_2",                 Kind.SIDEARM,    5,  4,    50, false,  false, "HowdahrightclickProcedure" },
        { "flintlock_pistol",         Kind.SIDEARM,   25,  1,    70, false,  false, "FlintlockpistoluseProcedure" },
        { "hand_cannon_2",            Kind.SIDEARM,   41,  1,    90, false,  false, "AtriflerightclickProcedure" },
        { "machine_pistol",           Kind.SIDEARM,    2,  20,   65, false,  false, "SmgWhileUsingProcedure" },
        { "imperial_rifle_2",         Kind.LONG_ARM,  13,  5,    60, false,  false, "ImperialRifleRightClickProcedure" },
        { "imperial_rifle_scoped",    Kind.LONG_ARM,  13,  5,    60, false,  false, "ImperialRifleRightClickProcedure" },
        { "repeating_rifle_2",        Kind.LONG_ARM,  13,  8,    60, false,  false, "RepriflerightclickProcedure" },
        { "percussion_rifle",         Kind.LONG_ARM,  25,  1,    70, false,  false, "PercussionRifleUseProcedure" },
        { "magnum_rifle_2",           Kind.LONG_ARM,  25,  4,    75, false,  false, "MagnumrifleUseProcedure" },
        { "shotgun_2",                Kind.LONG_ARM,   3,  2,    50, true,   false, "ShotgunrightclickedProcedure" },
        { "combat_shotgun_2",         Kind.LONG_ARM,  17,  6,    65, true,   false, "CombatshotgunrightclicProcedure" },
        { "blunderbuss_2",            Kind.LONG_ARM,  31,  1,    75, true,   false, "BlunderbussrightclickProcedure" },
        { "autoloading_rifle_2",      Kind.LONG_ARM,   4,  10,   60, false,  false, "AutorifleUsingProcedure" },
        { "sub_machine_gun_2",        Kind.LONG_ARM,   3,  30,   70, false,  false, "SmgusingProcedure" },
        { "light_machine_gun_2",      Kind.LONG_ARM,   3,  50,   100, false,  false, "LightmachinegunUsingProcedure" },
        { "flamethrower_2",           Kind.LONG_ARM,   2,  40,   90, false,  false, "FlamethrowerUsingProcedure" },
        { "harpoon_gun_2",            Kind.LONG_ARM,  15,  1,    40, false,  true,  "HarpoonGunUseProcedure" },
        { "congreve_rocket_launcher", Kind.LONG_ARM,  25,  1,    100, false,  true,  "CongreveLauncherUseProcedure" },
    };

    /**
     * Insertion order follows TABLE order for rows that resolved, and each entry's Gun carries the
     * same Item as its key.
     */
    private static final java.util.Map<Item, Gun> BY_ITEM = new java.util.LinkedHashMap<>();
    /**
     * List position is the rank used by bestIn, so guns listed later in TABLE are preferred over
     * earlier ones of the same kind.
     */
    private static final List<Gun> SIDEARMS = new ArrayList<>();
    private static final List<Gun> LONG_ARMS = new ArrayList<>();
    /**
     * Holds the scatter guns of both kinds, kept in TABLE order for bestScatterIn.
     */
    private static final List<Gun> SCATTER = new ArrayList<>();

    /**
     * Can be called again; it rebuilds the gun collections from scratch rather than adding to
     * them.
     */
    public static void init()
    {
        // Cleared first so that a repeated init cannot leave duplicates or stale guns in the
        // lists.
        BY_ITEM.clear();
        SIDEARMS.clear();
        LONG_ARMS.clear();
        SCATTER.clear();

        var missingItem = 0;
        var missingProc = 0;

        // Each row is read by position: 0 id, 1 kind, 2 cooldown, 3 magazine, 4 reload, 5 scatter,
        // 6 player-only, 7 procedure class name.
        for (var row : TABLE)
        {
            var kind = (Kind) row[1];
            var item = ModCompat.item(MOD, (String) row[0]);

            // A row is skipped as soon as its item is missing, so its procedure is never looked up
            // and only missingItem counts it.
            if (item == null)
            {
                missingItem++;
                continue;
            }

            // Procedures may be shared; imperial_rifle_2 and imperial_rifle_scoped both resolve
            // the same class and method here.
            var fire = firingMethod((String) row[7]);

            if (fire == null)
            {
                missingProc++;
                continue;
            }

            // The boxed Integer and Boolean casts match the literals in TABLE; a row with a
            // different value type would throw ClassCastException and stop init.
            var gun = new Gun(item, (String) row[0], kind, (Integer) row[2], (Integer) row[3],
                              (Integer) row[4], (Boolean) row[5], (Boolean) row[6], fire);

            // A gun goes into exactly one of SIDEARMS or LONG_ARMS according to its kind, and may
            // also go into SCATTER.
            BY_ITEM.put(item, gun);
            (kind == Kind.SIDEARM ? SIDEARMS : LONG_ARMS).add(gun);

            if (gun.scatter())
                SCATTER.add(gun);
        }

        // When nothing resolved, init returns before resolveAssembly runs, so no recipe lookup is
        // attempted.
        if (BY_ITEM.isEmpty())
        {
            IWOMod.LOGGER.warn("[Compat] {} is loaded but none of its {} firearms resolved "
                + "({} unknown item(s), {} unknown procedure(s)) — soldiers keep their bows",
                MOD, TABLE.length, missingItem, missingProc);
            return;
        }

        // resolved before logging so the part count is known
        resolveAssembly();

        IWOMod.LOGGER.info("[Compat] {} - {} sidearm(s) for archers, {} long arm(s) for crossbowmen, {} "
            + "assemblable from parts{}",
            MOD, SIDEARMS.size(), LONG_ARMS.size(), PARTS.size(),
            missingItem + missingProc > 0
                ? " (" + missingItem + " item(s) and " + missingProc + " procedure(s) not found — "
                    + "the mod may have renamed them)" : "");
    }

    /** The procedure's firing method, if it both exists and is static; null otherwise. */
    private static Method firingMethod(String simpleName)
    {
        try
        {
            // The simple name from the table is appended to a fixed package, for example
            // "ShotgunrightclickedProcedure" becomes
            // steamaticlocomotion.procedures.ShotgunrightclickedProcedure.
            var owner = Class.forName("steamaticlocomotion.procedures." + simpleName);
            var m = owner.getMethod("execute", LevelAccessor.class, double.class, double.class,
                                    double.class, Entity.class, ItemStack.class);
            // Class.getMethod finds public methods only; a non-static match is rejected because
            // fire invokes it with a null receiver.
            return java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? m : null;
        }
        catch (ClassNotFoundException | NoSuchMethodException e)
        {
            // Either failure is reported as null, so init counts it under missing procedures and
            // the row is skipped.
            return null;
        }
    }

    // ---- Assembly -----------------------------------------------------------------------

    /** gun id, then pairs of part id and count; ids prefixed "minecraft:" are vanilla items */
    private static final Object[][] ASSEMBLY = {
        { "derringer_2",       "small_barrel", 2, "small_firearm_mechanism", 1, "grip", 1, "minecraft:iron_nugget", 2 },
        { "volcanic_pistol_2", "small_barrel", 1, "small_firearm_mechanism", 1, "grip", 1, "minecraft:iron_nugget", 1,
                               "brass_ingot", 1 },
        { "imperial_pistol_2", "small_barrel", 1, "small_firearm_mechanism", 1, "imperial_pistol_magazine", 1,
                               "grip", 1, "cog", 1, "minecraft:iron_nugget", 1 },
        { "revolver_2",        "small_barrel", 1, "small_firearm_mechanism", 1, "revolver_cylinder", 1, "grip", 1,
                               "brass_ingot", 1, "minecraft:iron_nugget", 1 },
        { "howdah_2",          "small_barrel", 4, "small_firearm_mechanism", 1, "grip", 1, "minecraft:iron_nugget", 4,
                               "firearm_handguard", 1 },
        { "hand_cannon_2",     "cannonbarrel", 1, "firearm_mechanism", 1, "firearm_handguard", 3, "grip", 2,
                               "suspension_spring", 3, "steel_ingot", 6, "minecraft:blaze_powder", 1 },
        { "imperial_rifle_2",  "large_barrel", 1, "firearm_mechanism", 1, "firearm_handguard", 1, "grip", 1,
                               "firearm_stock", 1, "minecraft:copper_ingot", 1 },
        { "repeating_rifle_2", "large_barrel", 1, "firearm_mechanism", 1, "firearm_handguard", 1, "grip", 1,
                               "steel_ingot", 2, "minecraft:iron_nugget", 1, "firearm_stock", 1 },
        { "magnum_rifle_2",    "large_barrel", 1, "firearm_mechanism", 1, "firearm_stock", 1, "firearm_handguard", 1,
                               "grip", 1, "steel_ingot", 3 },
        { "shotgun_2",         "large_barrel", 2, "firearm_mechanism", 1, "firearm_handguard", 1, "minecraft:iron_nugget", 2,
                               "grip", 1 },
        { "combat_shotgun_2",  "large_barrel", 1, "firearm_mechanism", 1, "firearm_handguard", 1, "grip", 1, "cog", 2,
                               "steel_ingot", 2, "firearm_stock", 1 },
        { "blunderbuss_2",     "large_barrel", 1, "firearm_mechanism", 1, "firearm_handguard", 1, "grip", 1,
                               "minecraft:flint_and_steel", 1, "brass_ingot", 2 },
    };

    public record Part(Item item, int count) {}

    /**
     * Keyed by the gun Item; each value is an unmodifiable list in the recipe's order.
     */
    private static final Map<Item, List<Part>> PARTS = new LinkedHashMap<>();

    /** The assembly recipe for one firearm, or empty. */
    public static List<Part> partsFor(Item gun)
    {
        // An unknown gun yields an immutable empty list rather than null, so callers can iterate
        // without a check.
        var p = PARTS.get(gun);
        return p == null ? List.of() : p;
    }

    public static List<Item> assemblable()
    {
        // Returns a snapshot in ASSEMBLY order; later changes to PARTS, such as a gun being
        // disabled, are not reflected in it.
        return java.util.List.copyOf(PARTS.keySet());
    }

    /** Keeps only recipes whose firearm resolved and whose every part exists. */
    private static void resolveAssembly()
    {
        // Rebuilt from scratch, so a recipe whose gun has since dropped out of BY_ITEM is not
        // carried over.
        PARTS.clear();

        for (var row : ASSEMBLY)
        {
            var gun = ModCompat.item(MOD, (String) row[0]);

            // A recipe needs its gun to be in BY_ITEM, and being a known item is not enough; a gun
            // whose procedure failed gets no recipe.
            if (gun == null || !BY_ITEM.containsKey(gun))
                continue;

            var parts = new ArrayList<Part>();
            var whole = true;

            // After the id, entries come in id and count pairs at odd and even indexes; for
            // derringer_2 this reads (small_barrel, 2), (small_firearm_mechanism, 1), (grip, 1),
            // (minecraft:iron_nugget, 2).
            for (var i = 1; i < row.length; i += 2)
            {
                var id = (String) row[i];
                // A "minecraft:" prefix switches the namespace; "minecraft:iron_nugget" is looked
                // up as item "iron_nugget" in "minecraft", and other ids are looked up in the mod.
                var part = id.startsWith("minecraft:")
                    ? ModCompat.item("minecraft", id.substring("minecraft:".length()))
                    : ModCompat.item(MOD, id);

                // A single unknown part drops the whole recipe, so a partial list of parts is
                // never stored.
                if (part == null)
                {
                    whole = false;
                    break;
                }

                parts.add(new Part(part, (Integer) row[i + 1]));
            }

            if (whole)
                PARTS.put(gun, java.util.List.copyOf(parts));
        }
    }

    // ---- Matching -----------------------------------------------------------------------

    private static final TagKey<Item> BULLETS =
        ItemTags.create(new ResourceLocation(MOD, "bullets"));

    /** Base aim ticks before a shot. */
    private static final int AIM_BASE = 12;

    /** IWO's own round counter on the gun stack. */
    private static final String TAG_MAGAZINE = "iwo_rounds";

    /** True for any item in the mod's bullets tag, while any firearm is active. */
    public static boolean isCartridge(ItemStack stack)
        { return !stack.m_41619_() && !BY_ITEM.isEmpty() && stack.m_204117_(BULLETS); }

    /** Highest-ranked firearm of the given kind in the container; empty when it carries none. */
    public static ItemStack bestIn(net.minecraft.world.Container pack, Kind kind)
    {
        if (pack == null || BY_ITEM.isEmpty())
            return ItemStack.f_41583_;

        // The rank of a gun is its index in the list for the requested kind.
        var order = kind == Kind.SIDEARM ? SIDEARMS : LONG_ARMS;
        var best = ItemStack.f_41583_;
        // Starting at -1 means any non-player-only gun, which has index 0 or more, beats the empty
        // result.
        var bestRank = -1;

        // Among stacks of equal rank, the first slot wins because the comparison below is strict.
        for (var i = 0; i < pack.m_6643_(); i++)
        {
            var s = pack.m_8020_(i);
            var g = gunOf(s);

            if (g == null || g.kind() != kind)
                continue;

            // player-only guns rank below -1, so they are never picked
            var rank = g.playerOnly() ? -1 + order.indexOf(g) - order.size() : order.indexOf(g);
            // With every long arm resolved, LONG_ARMS holds 14 guns; harpoon_gun_2 sits at index
            // 12 and ranks -1 + 12 - 14 = -3, which is never above -1.
            if (rank > bestRank)
                { bestRank = rank; best = s; }
        }
        return best;
    }

    public static boolean active() { return !BY_ITEM.isEmpty(); }

    public static Gun gunOf(ItemStack stack)
    {
        // Returns null both for a non-firearm and when nothing resolved, which every query below
        // relies on.
        if (stack.m_41619_() || BY_ITEM.isEmpty())
            return null;

        return BY_ITEM.get(stack.m_41720_());
    }

    public static boolean isFirearm(ItemStack stack) { return gunOf(stack) != null; }

    public static List<Gun> sidearms() { return java.util.List.copyOf(SIDEARMS); }

    public static List<Gun> longArms() { return java.util.List.copyOf(LONG_ARMS); }

    /** Ticks to aim before firing: the base plus a quarter of the gun's cooldown. */
    public static int aimTicks(ItemStack stack)
    {
        var g = gunOf(stack);
        // Integer division drops the remainder: a revolver with cooldown 13 aims for 12 + 13 / 4 =
        // 15 ticks, and a stack that is not a gun aims for 12.
        return g == null ? AIM_BASE : AIM_BASE + g.cooldown() / 4;
    }

    public static boolean isScatter(ItemStack stack)
    {
        var g = gunOf(stack);
        return g != null && g.scatter();
    }

    public static List<Gun> scatterguns() { return List.copyOf(SCATTER); }

    /** Highest-ranked scatter-gun in the container; empty when it carries none. */
    public static ItemStack bestScatterIn(net.minecraft.world.Container pack)
    {
        if (pack == null || SCATTER.isEmpty())
            return ItemStack.f_41583_;

        var best = ItemStack.f_41583_;
        var bestRank = -1;

        for (var i = 0; i < pack.m_6643_(); i++)
        {
            var s = pack.m_8020_(i);
            var g = gunOf(s);

            if (g == null || !g.scatter())
                continue;

            // Ranking follows SCATTER order; with all three resolved, blunderbuss_2 beats
            // combat_shotgun_2, which beats shotgun_2. The player-only flag is not checked here.
            var rank = SCATTER.indexOf(g);

            if (rank > bestRank)
                { bestRank = rank; best = s; }
        }

        return best;
    }

    public static int magazineOf(ItemStack stack)
    {
        var g = gunOf(stack);
        // A stack that is not a known gun counts as a one-round magazine, so fillMagazine on it
        // writes 1.
        return g == null ? 1 : g.magazine();
    }

    public static int reloadTicks(ItemStack stack)
    {
        var g = gunOf(stack);
        // Falls back to 40 ticks for a stack that is not a known gun.
        return g == null ? 40 : g.reloadTicks();
    }

    /** Ticks between rounds. */
    public static int cycleTicks(ItemStack stack)
    {
        var g = gunOf(stack);
        // Clamped to at least 2 ticks: machine_pistol, with cooldown 2, cycles every 2 ticks; a
        // stack that is not a gun cycles every 10.
        return g == null ? 10 : Math.max(2, g.cooldown());
    }

    /** Rounds left in this gun by IWO's own counter; 0 when none is recorded. */
    public static int inMagazine(ItemStack stack)
    {
        if (stack.m_41619_() || !stack.m_41782_())
            return 0;

        CompoundTag tag = stack.m_41783_();
        // Reads only IWO's own counter and never the mod's Loaded flag, so the round count and the
        // chamber state are tracked separately.
        return tag == null ? 0 : tag.m_128451_(TAG_MAGAZINE);
    }

    /** Sets the round counter to a full magazine. */
    public static void fillMagazine(ItemStack stack)
    {
        if (!stack.m_41619_())
            stack.m_41784_().m_128405_(TAG_MAGAZINE, magazineOf(stack));
    }

    public static void spendRound(ItemStack stack)
    {
        if (stack.m_41619_())
            return;

        CompoundTag tag = stack.m_41784_();
        // Clamped at 0, so spending from an empty magazine leaves 0 rather than going negative.
        tag.m_128405_(TAG_MAGAZINE, Math.max(0, tag.m_128451_(TAG_MAGAZINE) - 1));
        // ready the next shot
        chamber(stack);
    }

    /** Reads the mod's own "Loaded" flag on the stack. */
    public static boolean isChambered(ItemStack stack)
    {
        if (stack.m_41619_() || !stack.m_41782_())
            return false;

        CompoundTag tag = stack.m_41783_();
        // Compares the double exactly with 1.0, which is the value chamber writes.
        return tag != null && tag.m_128459_(TAG_LOADED) == 1.0;
    }

    public static void chamber(ItemStack stack)
    {
        if (stack.m_41619_())
            return;

        CompoundTag tag = stack.m_41784_();
        // Both tags are written as doubles; isChambered reads Loaded back with an exact comparison
        // against 1.0.
        tag.m_128347_(TAG_HOLDING, 1.0);
        tag.m_128347_(TAG_LOADED, 1.0);
    }

    public static void unchamber(ItemStack stack)
    {
        if (stack.m_41619_() || !stack.m_41782_())
            return;

        CompoundTag tag = stack.m_41783_();

        if (tag == null)
            return;

        // Exits earlier when the stack has no tag, so unchambering never creates an empty tag just
        // to write zeros.
        tag.m_128347_(TAG_LOADED, 0.0);
        tag.m_128347_(TAG_HOLDING, 0.0);
    }

    // ---- Firing -------------------------------------------------------------------------

    /**
     * Fire the given weapon from the shooter.
     *
     * <p>Invokes the gun's static procedure with the shooter's level, position, the shooter and
     * the held stack. A gun whose procedure throws is disabled for the rest of the session.
     *
     * @return true if the procedure ran without throwing
     */
    public static boolean fire(Entity shooter, ItemStack gun)
    {
        var g = gunOf(gun);

        // A disabled gun no longer resolves through gunOf, so firing it again returns false
        // without invoking anything.
        if (g == null || shooter == null)
            return false;

        try
        {
            // The receiver is null because firingMethod accepted only static methods; the
            // arguments follow the order of the execute signature it looked up.
            g.fire().invoke(null, shooter.m_9236_(), shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(),
                            shooter, gun);
            return true;
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            IWOMod.LOGGER.error("[Compat] {} - {} threw while firing; disabling that gun",
                MOD, g.id(), e);
            // The gun is removed from every collection, including its recipe, so bestIn,
            // bestScatterIn, isFirearm and partsFor all stop offering it until init runs again.
            BY_ITEM.remove(g.item());
            SIDEARMS.remove(g);
            LONG_ARMS.remove(g);
            SCATTER.remove(g);
            PARTS.remove(g.item());
            return false;
        }
    }
}

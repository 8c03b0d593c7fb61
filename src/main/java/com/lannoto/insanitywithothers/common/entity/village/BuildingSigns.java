/*
 * Puts a named sign beside the door of each building that gets one. placeFor turns the site's
 * rotation and per-site size, both taken from BuildingGenerator for the origin, into a sign cell
 * and a facing. It places a sign there only when the cell allows it, then writes two lines: a name
 * and a label. nameFor picks the name from the type's pool (poolFor) by hashing the origin and the
 * type's ordinal, and labelFor supplies the kind's label. Both lines are cut by trim. The text
 * depends only on type and origin, so calling placeFor again for the same site writes the same
 * words.
 */
package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.IWOMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Building signage — a wall sign by each building's door, painted with a name
 * drawn from its type's pool and the plain label of its kind.
 *
 * The name is picked deterministically from the site, so a given building
 * reads the same after every reload.
 */
public final class BuildingSigns {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BuildingSigns() {}

    // ---- name pools, one per building type ----
    private static final String[] TAVERN = {
        "The Rusty Axe", "The Drunk Boar", "The Gilded Mug", "The Salty Hog",
        "The Broken Oar", "The Laughing Elk", "The Old Anvil", "The Bent Nail",
        "The Green Cask", "The Iron Tap", "The Crooked Keg", "The Foaming Jug",
        "The Red Stag", "The Toppled Cup", "The Barley Horn", "The Sour Barrel",
        "The Dented Pot", "The Loud Hearth", "The Split Log", "The Empty Chair",
        "The Third Round", "The Grey Goose", "The Long Night", "The Cellar Door" };
    /**
     * Pools may share entries: "The Long Table" is in COMMON_HOUSE, RESTAURANT and HUNTERS_LODGE,
     * so two kinds of building can carry the same name. Each pool is non-empty, which nameFor's
     * modulo needs.
     */
    private static final String[] INN = {
        "The Silver Key", "The Quiet Hearth", "The Last Lantern", "The Weary Foot",
        "The Traveller", "The Warm Bed", "The Soft Pillow", "The Locked Door",
        "The Late Candle", "The Kind Roof", "The Second Bed", "The Slow Dawn",
        "The Road's End", "The Open Sash", "The Dry Cloak", "The Still Room",
        "The Lamp & Key", "The Night Man" };
    private static final String[] MARKET = {
        "The Grand Stall", "Market Square", "The Full Purse", "The Copper Row",
        "Trader's Green", "The Long Row", "The Weigh Stone", "The Cheap End",
        "The Loud Awning", "The Coin Bench", "Barter Lane", "The Wicker Row",
        "The Fair Scale", "The Busy Step", "The Salt Table", "The Blue Awning",
        "The Fair Green" };
    private static final String[] BARRACKS = {
        "The Iron Watch", "The Shield Hall", "The Long Spear", "Garrison Hall",
        "The Standing Guard", "The Cold Muster", "The Watch House", "The Drill Yard",
        "The Oath Hall", "The Iron Row", "The Night Guard", "The Bare Bunk",
        "The Muster Yard", "The Grey Helm", "The Ready Gate" };
    private static final String[] LIBRARY = {
        "The Quiet Shelf", "Hall of Records", "The Ink Table", "The Old Page",
        "Scholar's Rest", "The Long Shelf", "The Dust Room", "The Copied Word",
        "The Reading Bay", "The Bound Leaf", "The Slow Study", "The Map Room",
        "The Lamp Desk", "The Quiet Hour", "The Ink & Quill" };
    private static final String[] SMITHY = {
        "The Hammer & Tongs", "The Red Forge", "Anvil House", "The Quenching Stone",
        "Ironmonger's", "The Black Forge", "The Hot Iron", "The Struck Bar",
        "The Coal Door", "The Bent Bar", "The Ringing Din", "The Nail & File",
        "The Grindstone", "The Ash Floor", "The Blue Steel" };
    private static final String[] ALCHEMIST = {
        "The Bubbling Flask", "The Green Vial", "Brewer's Rest", "The Quiet Still",
        "Herb & Ash", "The Sour Drop", "The Cold Retort", "The Salt Cellar",
        "The Slow Simmer", "The Mortar", "The Amber Jar", "The Bitter Root",
        "The Sealed Jar", "The Fume Room", "The Ash & Ember" };
    private static final String[] JAIL = {
        "The Iron Cells", "The Stockade", "The Long Wait", "Debtor's Hall",
        "The Cold Bench", "The Locked Room", "The Quiet Cell", "The Barred Sun",
        "The Short Rope", "The Grey Door", "The Waiting Row", "The Iron Ring" };
    private static final String[] TOWN_HALL = {
        "The Moot Hall", "Council House", "The High Table", "Charter Hall",
        "The Long Bench", "The Open Floor", "The Raised Hand", "The Common Word",
        "Ledger Hall", "The Bell Room", "The Wide Door", "Seal & Stamp",
        "The Spoken Word" };
    private static final String[] WAREHOUSE = {
        "The Full Barrel", "The Deep Store", "Dry Goods", "The Stock Hall",
        "The Cold Room", "The Stacked Box", "The Long Shelf", "The Tally Board",
        "The Dry Loft", "The Sack Floor", "The Iron Latch", "The Counted Bin",
        "The Back Store" };
    private static final String[] COMMON_HOUSE = {
        "The Long Table", "The Shared Roof", "Hearth House", "The Open Door",
        "The Wide Hearth", "The Shared Seat", "The Common Pot", "The Lit Window",
        "The Third Chair", "The Warm Corner", "The Open Roof", "The Late Fire" };

    private static final String[] BAKERY = {
        "The Warm Loaf", "The Golden Crust", "The Risen Bun", "The Flour Sack",
        "Hearth & Crumb", "The Morning Bake", "The Hot Stone", "The Flour Board",
        "The Split Loaf", "The Yeast Pot", "The Early Oven", "The Brown Crust",
        "The Dough Bench", "The Soft Middle", "The Bakers Step" };
    private static final String[] RESTAURANT = {
        "The Copper Pot", "The Full Plate", "The Roasting Spit", "Salt & Sage",
        "The Silver Spoon", "The Hungry Hart", "The Long Table", "The Blue Bowl",
        "Second Helping", "The Iron Pan", "The Steam Pot", "The Cut Loaf",
        "The Rich Broth", "The Corner Seat", "The Set Table", "The Slow Roast" };
    private static final String[] STABLES = {
        "The Iron Shoe", "Bridle & Bit", "The Paddock", "Hoofbeat Barn",
        "The Mare's Rest", "Saddle Row", "The Straw Floor", "The Long Trough",
        "The Quiet Stall", "The Bit & Rein", "The Grey Mare", "The Warm Byre",
        "The Shoeing Bar", "The Loose Box" };
    private static final String[] SAWMILL = {
        "The Whistling Saw", "Plank & Post", "The Timber Yard", "The Green Wood",
        "Sawdust Row", "The Joiner's Hand", "The Long Blade", "The Cut Log",
        "The Shavings", "The Rip & Cross", "The Stacked Cut", "The Wet Wood",
        "The Cold Saw", "The Split Block" };
    private static final String[] FISHING_PORT = {
        "The Wet Net", "Hook & Line", "The Quiet Jetty", "The Silver Catch",
        "Rod & Rope", "The Morning Tide", "The Long Pier", "The Salt Rope",
        "The Split Fin", "The Cold Haul", "The Drying Rack", "The Low Water",
        "The Bent Hook", "The Grey Gull" };
    private static final String[] FLORIST = {
        "The Glass Garden", "Seed & Sapling", "The Hundred Blooms", "The Quiet Bed",
        "Petal & Pot", "The Growing Room", "The Cut Stem", "The Long Bed",
        "The Green Bench", "The Wet Pot", "The Late Bloom", "The Rose Frame",
        "The Trellis", "The Slow Root" };
    private static final String[] BARN = {
        "The Full Loft", "Sheaf & Sack", "The Harvest Door", "Cart & Crop",
        "The Threshing Floor", "Bushel & Bale", "The Full Cart", "The Sheaf Stack",
        "The Grain Door", "The Long Rick", "The Dusty Loft", "The Weighed Bag",
        "The Cold Store", "The Autumn Bay" };
    private static final String[] HUNTERS_LODGE = {
        "The Antler & Hearth", "The Long Table", "Hunter's Rest", "The Quarry Horn",
        "The Warm Chimney", "The Trophy Hall", "The Hung Pelt", "The Cold Trail",
        "The Bent Bow", "The Salted Rack", "The Long Watch", "The Smoke Room",
        "The Set Snare", "The Quiet Hide" };
    private static final String[] MINE = {
        "The Deep Shaft", "Pickaxe Head", "The Ore Vein", "Bedrock Bottom",
        "The Old Adit", "Tallow & Tunnel", "The Wet Seam", "The Low Roof",
        "The Cold Face", "The Iron Cart", "The Long Drop", "The Broken Pick",
        "The Deep Cut", "The Lamp Hook" };
    private static final String[] CASTLE = {
        "Highkeep", "Ironhold", "The Grey Bastion", "Castle Thorn",
        "Kingsreach", "The Warden's Seat", "The Long Wall", "Stonewatch",
        "Greyhold", "The Iron Gate", "Northkeep", "Thornreach",
        "The High Wall", "Ravenhold", "The Old Motte", "Westhold" };
    /**
     * Fallback for every type without its own case in poolFor. Of the types that pass
     * hasNameplate, WATCHTOWER, GATE_HOUSE and PORTAL_HALL land here.
     */
    private static final String[] GENERIC = {
        "The Stone Rest", "The Old Post", "The Plain House", "The Plain Roof",
        "The Grey Door", "The Quiet Nook", "The Low Wall", "The Third House",
        "The Bare Step", "The Long Eave", "The Stone Sill" };

    /** The name pool for a type; types without one of their own share the
     *  generic pool. */
    private static String[] poolFor(BuildingType t) {
        // Any type not listed, including constants added to BuildingType later, falls to GENERIC
        // rather than failing.
        return switch (t) {
            case TAVERN             -> TAVERN;
            case INN                -> INN;
            case MARKET             -> MARKET;
            case BARRACKS           -> BARRACKS;
            case LIBRARY            -> LIBRARY;
            case SMITHY             -> SMITHY;
            case ALCHEMIST          -> ALCHEMIST;
            case JAIL               -> JAIL;
            case TOWN_HALL          -> TOWN_HALL;
            case STORAGE_WAREHOUSE  -> WAREHOUSE;
            case COMMON_HOUSE       -> COMMON_HOUSE;
            case BAKERY             -> BAKERY;
            case RESTAURANT         -> RESTAURANT;
            case STABLES            -> STABLES;
            case SAWMILL            -> SAWMILL;
            case FISHING_PORT       -> FISHING_PORT;
            case FLORIST            -> FLORIST;
            case BARN               -> BARN;
            case HUNTERS_LODGE      -> HUNTERS_LODGE;
            case MINE               -> MINE;
            case CASTLE             -> CASTLE;
            default                 -> GENERIC;
        };
    }

    /** Houses, plots, pens and walls get no sign. */
    public static boolean hasNameplate(BuildingType t) {
        // COMMON_HOUSE has a name pool but no sign, so its pool is reached only through a direct
        // nameFor call.
        return switch (t) {
            case COMMON_HOUSE, FARM_PLOT, ANIMAL_PEN_LARGE, TREE_FARM,
                 WALL_SEGMENT -> false;
            default -> true;
        };
    }

    /** Name for the sign's second line — a site-hashed pick from the type's
     *  pool, so the same site always gets the same name. */
    public static String nameFor(BuildingType t, BlockPos origin) {
        // Each coordinate and the ordinal is multiplied by its own large odd 64-bit constant. The
        // int operands are widened to long, and the overflow wraps. Mixing in the ordinal means
        // two types on one origin usually get different picks.
        String[] pool = poolFor(t);
        long h = origin.m_123341_() * 0x9E3779B97F4A7C15L
               ^ origin.m_123343_() * 0xC2B2AE3D27D4EB4FL
               ^ origin.m_123342_() * 0x165667B19E3779F1L
               ^ t.ordinal() * 0x27D4EB2F165667C5L;
        // Three rounds of shift-xor and multiply spread every input bit across the whole word, so
        // neighbouring origins land on unrelated indices.
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // floorMod keeps the index in [0, pool.length) even when h is negative. For example,
        // floorMod(-7, 24) is 17, where -7 % 24 would give -7 and throw.
        return pool[Math.floorMod(h, pool.length)];
    }

    /** Where a building's sign hangs: the cell beside the front-centre door,
     *  turned with the site's rotation. */
    private static BlockPos doorSignPos(BuildingType t, BlockPos origin) {
        // Rotation and size must come from the same per-origin lookups the generator uses, or the
        // sign would miss the door of a building whose footprint varied.
        Rotation rot = BuildingGenerator.rotationFor(origin);
        int[] sz = BuildingGenerator.sizeFor(origin, t);
        int w = sz[0], d = sz[1];
        // The local x of w / 2 + 1 sits one column past the middle. For w = 15 that is x = 8,
        // beside x = 7. The offset is then turned with the footprint's w and d so it follows the
        // rotated building.
        BlockPos off = BuildingGenerator.rotateOffset(w / 2 + 1, 1, d, w, d, rot);
        return origin.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
    }

    public static void placeFor(ServerLevel level, BuildingType type, BlockPos origin) {
        if (!hasNameplate(type)) return;
        // The facing is SOUTH turned by the site's rotation, so the sign turns with the building.
        Direction facing = BuildingGenerator.rotationFor(origin).m_55954_(Direction.SOUTH);
        BlockPos signPos = doorSignPos(type, origin);
        // The cell one step against the facing is the one the sign backs onto.
        BlockPos wall = signPos.m_121945_(facing.m_122424_());

        // Needs a block behind it to hang from.
        if (level.m_8055_(wall).m_60795_()) return;
        // A sign entity already in place is kept and only has its text rewritten, so repeated
        // calls relabel the sign rather than stack blocks.
        if (!(level.m_7702_(signPos) instanceof SignBlockEntity)) {
            BlockState cur = level.m_8055_(signPos);
            if (!cur.m_60795_() && !cur.m_247087_()) return;   // never overwrite a block that can't be replaced
            // The new sign's facing property is set to the computed facing. Flag 3 updates
            // neighbours and sends the change to clients.
            level.m_7731_(signPos,
                Blocks.f_50158_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, facing),
                3);
        }
        // Re-read after placing, because the entity is only present if the block went in as a
        // sign.
        if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
            String name = nameFor(type, origin);
            String label = labelFor(type);
            SignText text = new SignText()
                .m_276913_(0, Component.m_237113_(""))
                .m_276913_(1, Component.m_237113_(trim(name)))
                .m_276913_(2, Component.m_237113_(trim(label)))
                .m_276913_(3, Component.m_237113_(""));
            // The same text is written for both flag values, so both faces of the sign read alike.
            sign.m_276956_(text, true);
            sign.m_276956_(text, false);
            // Marks the entity changed so the new text is saved with the chunk.
            sign.m_6596_();
            BlockState st = level.m_8055_(signPos);
            // Passes the unchanged state as both old and new, only to push the updated sign to
            // watching clients.
            level.m_7260_(signPos, st, st, 3);
            // Logs the type, the chosen name and the sign position for each sign written,
            // including relabels.
            IWOMod.LOGGER.info(
                "[Village] {} named '{}' \u2014 sign at {}", type, name, signPos);
        }
    }

    /** Cuts a line to 15 characters so it fits on the sign. */
    private static String trim(String s) {
        // A null line becomes blank rather than failing.
        if (s == null) return "";
        // Longer lines are cut, not wrapped. For example, "The Hammer & Tongs" (18 characters)
        // becomes "The Hammer & To". Every label in labelFor's explicit cases fits within 15.
        return s.length() > 15 ? s.substring(0, 15) : s;
    }

    /** The plain word a building answers to from across the street. */
    public static String labelFor(BuildingType t) {
        // Explicit cases cover names that titleCase would render differently, such as
        // STORAGE_WAREHOUSE to "Warehouse" and JAIL to "Gaol".
        return switch (t) {
            case HUNTERS_LODGE      -> "Hunter's Lodge";
            case FISHING_PORT       -> "Fishing Port";
            case TOWN_HALL          -> "Town Hall";
            case STORAGE_WAREHOUSE  -> "Warehouse";
            case COMMON_HOUSE       -> "Common House";
            case PORTAL_HALL        -> "Portal Hall";
            case WATCHTOWER         -> "Watchtower";
            case GATE_HOUSE         -> "Gate";
            case JAIL               -> "Gaol";
            default                 -> titleCase(t.name());
        };
    }

    private static String titleCase(String enumName) {
        StringBuilder out = new StringBuilder();
        // Lower-cases the constant, then capitalises each underscore-separated word. For example,
        // ANIMAL_PEN_LARGE becomes "Animal Pen Large". Empty pieces from doubled or edge
        // underscores are skipped, so no stray spaces appear.
        for (String word : enumName.toLowerCase().split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}

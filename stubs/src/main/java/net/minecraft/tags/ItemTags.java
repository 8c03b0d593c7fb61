// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import static net.minecraft.tags.TagKey.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The vanilla item tags the mod names, with their vanilla members (by id). */
public class ItemTags {
    /**
     * In the game these tags have no members in code, because their items are read from data packs
     * when resources load; this stub fixes each tag's members here when the class loads.
     */
    public static final TagKey<Item> f_13167_ = t("wool", each("%s_wool", COLOURS));
    public static final TagKey<Item> f_13168_ = t("planks", each("%s_planks", WOODS));
    public static final TagKey<Item> f_13169_ = t("stone_bricks", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks");
    public static final TagKey<Item> f_13180_ = t("saplings", join(each("%s_sapling", "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry"), new String[] {"mangrove_propagule", "azalea", "flowering_azalea"}));
    public static final TagKey<Item> f_13182_ = t("logs", join(each("%s_log", TREES), each("%s_wood", TREES), each("stripped_%s_log", TREES), each("stripped_%s_wood", TREES),
            new String[] {"crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae", "stripped_crimson_stem", "stripped_warped_stem"}));
    public static final TagKey<Item> f_13145_ = t("small_flowers", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower");
    public static final TagKey<Item> f_13149_ = t("flowers", "#small_flowers", "sunflower", "lilac", "peony", "rose_bush", "pitcher_plant", "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals");
    public static final TagKey<Item> f_13156_ = t("fishes", "cod", "cooked_cod", "salmon", "cooked_salmon", "pufferfish", "tropical_fish");
    public static final TagKey<Item> f_13158_ = t("music_discs", each("music_disc_%s", "13", "cat", "blocks", "chirp", "far", "mall", "mellohi", "stal", "strad", "ward", "11", "wait", "otherside", "5", "pigstep", "relic"));
    public static final TagKey<Item> f_13160_ = t("coals", "coal", "charcoal");
    public static final TagKey<Item> f_13165_ = t("stone_crafting_materials", "cobblestone", "blackstone", "cobbled_deepslate");
    public static final TagKey<Item> f_13166_ = t("stone_tool_materials", "cobblestone", "blackstone", "cobbled_deepslate");

    private static TagKey<Item> t(String name, String... members) { return define("item", name, members); }

    /** Forge: an item tag by id (members come from whoever adds them). */
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(BuiltInRegistries.f_257033_.m_123023_(), id); }
}

// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import static net.minecraft.tags.TagKey.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The vanilla block tags the mod names, with their vanilla members (by id). */
public class BlockTags {
    public static final TagKey<Block> f_13089_ = t("wool", each("%s_wool", COLOURS));
    public static final TagKey<Block> f_13090_ = t("planks", each("%s_planks", WOODS));
    public static final TagKey<Block> f_13091_ = t("stone_bricks", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks");
    public static final TagKey<Block> f_13095_ = t("wooden_doors", each("%s_door", WOODS));
    public static final TagKey<Block> f_13096_ = t("wooden_stairs", each("%s_stairs", WOODS));
    public static final TagKey<Block> f_13097_ = t("wooden_slabs", each("%s_slab", WOODS));
    public static final TagKey<Block> f_13098_ = t("wooden_fences", each("%s_fence", WOODS));
    public static final TagKey<Block> f_13102_ = t("wooden_trapdoors", each("%s_trapdoor", WOODS));
    public static final TagKey<Block> f_13103_ = t("doors", "#wooden_doors", "iron_door");
    public static final TagKey<Block> f_13104_ = t("saplings", join(each("%s_sapling", "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry"), new String[] {"mangrove_propagule", "azalea", "flowering_azalea"}));
    public static final TagKey<Block> f_13106_ = t("logs", join(each("%s_log", TREES), each("%s_wood", TREES), each("stripped_%s_log", TREES), each("stripped_%s_wood", TREES),
            new String[] {"crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae", "stripped_crimson_stem", "stripped_warped_stem"}));
    public static final TagKey<Block> f_13029_ = t("sand", "sand", "red_sand", "suspicious_sand");
    /**
     * Holds only some stair blocks, while the game's stairs tag has all of them, for example
     * polished_andesite_stairs and deepslate_brick_stairs.
     */
    public static final TagKey<Block> f_13030_ = t("stairs", join(new String[] {"#wooden_stairs"}, each("%s_stairs", "cobblestone", "stone", "stone_brick", "sandstone", "red_sandstone", "brick", "mossy_cobblestone", "andesite", "granite", "diorite", "cobbled_deepslate", "blackstone", "nether_brick", "quartz", "purpur", "prismarine")));
    /**
     * The game's slabs tag likewise has more, for example polished_andesite_slab and
     * deepslate_brick_slab.
     */
    public static final TagKey<Block> f_13031_ = t("slabs", join(new String[] {"#wooden_slabs"}, each("%s_slab", "cobblestone", "stone", "smooth_stone", "stone_brick", "sandstone", "red_sandstone", "brick", "mossy_cobblestone", "andesite", "granite", "diorite", "cobbled_deepslate", "blackstone", "nether_brick", "quartz", "purpur", "prismarine")));
    /**
     * Fewer walls than the game's tag, which also has, for example, end_stone_brick_wall and
     * polished_blackstone_wall.
     */
    public static final TagKey<Block> f_13032_ = t("walls", each("%s_wall", "cobblestone", "mossy_cobblestone", "stone_brick", "mossy_stone_brick", "brick", "sandstone", "red_sandstone", "andesite", "granite", "diorite", "cobbled_deepslate", "blackstone", "nether_brick", "prismarine", "mud_brick"));
    public static final TagKey<Block> f_13035_ = t("leaves", join(each("%s_leaves", TREES), new String[] {"azalea_leaves", "flowering_azalea_leaves"}));
    public static final TagKey<Block> f_13036_ = t("trapdoors", "#wooden_trapdoors", "iron_trapdoor");
    public static final TagKey<Block> f_13037_ = t("small_flowers", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower");
    public static final TagKey<Block> f_13038_ = t("beds", each("%s_bed", COLOURS));
    public static final TagKey<Block> f_13039_ = t("fences", "#wooden_fences", "nether_brick_fence");
    public static final TagKey<Block> f_13040_ = t("tall_flowers", "sunflower", "lilac", "peony", "rose_bush", "pitcher_plant");
    public static final TagKey<Block> f_13041_ = t("flowers", "#small_flowers", "#tall_flowers", "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals");
    public static final TagKey<Block> f_13043_ = t("gold_ores", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");
    public static final TagKey<Block> f_13047_ = t("ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
    public static final TagKey<Block> f_13049_ = t("impermeable", join(new String[] {"glass", "tinted_glass"}, each("%s_stained_glass", COLOURS)));
    public static final TagKey<Block> f_13051_ = t("coral_blocks", each("%s_coral_block", "tube", "brain", "bubble", "fire", "horn"));
    public static final TagKey<Block> f_13055_ = t("fence_gates", each("%s_fence_gate", WOODS));
    public static final TagKey<Block> f_13061_ = t("base_stone_overworld", "stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    public static final TagKey<Block> f_13062_ = t("base_stone_nether", "netherrack", "basalt", "blackstone");
    public static final TagKey<Block> f_13067_ = t("wall_signs", each("%s_wall_sign", WOODS));
    public static final TagKey<Block> f_13066_ = t("standing_signs", each("%s_sign", WOODS));
    public static final TagKey<Block> f_13068_ = t("signs", "#standing_signs", "#wall_signs");
    public static final TagKey<Block> f_13073_ = t("crops", "wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop");
    public static final TagKey<Block> f_13077_ = t("nylium", "crimson_nylium", "warped_nylium");
    public static final TagKey<Block> f_13078_ = t("wart_blocks", "nether_wart_block", "warped_wart_block");
    public static final TagKey<Block> f_13082_ = t("climbable", "ladder", "vine", "scaffolding", "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant", "cave_vines", "cave_vines_plant");
    public static final TagKey<Block> f_13083_ = t("shulker_boxes", join(new String[] {"shulker_box"}, each("%s_shulker_box", COLOURS)));
    public static final TagKey<Block> f_144258_ = t("iron_ores", "iron_ore", "deepslate_iron_ore");
    public static final TagKey<Block> f_144259_ = t("diamond_ores", "diamond_ore", "deepslate_diamond_ore");
    public static final TagKey<Block> f_144260_ = t("redstone_ores", "redstone_ore", "deepslate_redstone_ore");
    public static final TagKey<Block> f_144261_ = t("lapis_ores", "lapis_ore", "deepslate_lapis_ore");
    public static final TagKey<Block> f_144262_ = t("coal_ores", "coal_ore", "deepslate_coal_ore");
    public static final TagKey<Block> f_144263_ = t("emerald_ores", "emerald_ore", "deepslate_emerald_ore");
    public static final TagKey<Block> f_144264_ = t("copper_ores", "copper_ore", "deepslate_copper_ore");
    public static final TagKey<Block> f_144274_ = t("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
    public static final TagKey<Block> f_144279_ = t("snow", "snow", "snow_block", "powder_snow");
    /**
     * The game's axe tag is longer, with, for example, beehive, bee_nest and cocoa.
     */
    public static final TagKey<Block> f_144280_ = t("mineable/axe", "#logs", "#planks", "#wooden_stairs", "#wooden_slabs", "#wooden_fences", "#fence_gates", "#wooden_doors", "#wooden_trapdoors", "#signs",
            "chest", "trapped_chest", "crafting_table", "barrel", "bookshelf", "ladder", "note_block", "jukebox", "campfire", "composter", "loom", "cartography_table", "fletching_table", "smithing_table", "lectern", "pumpkin", "melon");
    /**
     * The game's hoe tag also has, for example, shroomlight and dried_kelp_block.
     */
    public static final TagKey<Block> f_144281_ = t("mineable/hoe", "#leaves", "hay_block", "nether_wart_block", "warped_wart_block", "sponge", "wet_sponge", "moss_block", "sculk", "target");
    /**
     * The game's pickaxe tag is much longer, with, for example, end_stone and netherite_block.
     */
    public static final TagKey<Block> f_144282_ = t("mineable/pickaxe", "#base_stone_overworld", "#base_stone_nether", "#stone_bricks", "#walls", "#ice", "#gold_ores", "#iron_ores", "#diamond_ores", "#redstone_ores",
            "#lapis_ores", "#coal_ores", "#emerald_ores", "#copper_ores", "cobblestone", "mossy_cobblestone", "cobbled_deepslate", "sandstone", "red_sandstone", "smooth_stone", "bricks", "obsidian",
            "furnace", "blast_furnace", "smoker", "anvil", "iron_block", "gold_block", "diamond_block", "iron_door", "iron_trapdoor", "iron_bars", "stonecutter", "brewing_stand", "cauldron", "stone_slab", "cobblestone_slab", "cobblestone_stairs", "stone_stairs");
    public static final TagKey<Block> f_144283_ = t("mineable/shovel", "#dirt", "#sand", "#snow", "farmland", "dirt_path", "gravel", "clay", "soul_sand", "soul_soil", "mud", "concrete_powder");
    public static final TagKey<Block> f_198156_ = t("terracotta", join(new String[] {"terracotta"}, each("%s_terracotta", COLOURS)));
    public static final TagKey<Block> f_215838_ = t("wool_carpets", each("%s_carpet", COLOURS));

    /**
     * Members are written into each tag here when the class loads, while in the game a block tag
     * key holds no members and data packs supply them on each load or reload, so packs and mods
     * can change them.
     */
    private static TagKey<Block> t(String name, String... members) { return define("block", name, members); }

    /** Forge: a block tag by id (members come from whoever adds them). */
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, id); }
}

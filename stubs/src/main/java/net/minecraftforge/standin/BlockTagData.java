// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag membership as plain lists: each vanilla block tag the mod asks about, with the registered
 * vanilla blocks that belong to it (chosen by id). Filled once, when Blocks is loaded.
 */
public final class BlockTagData {
    private static boolean filled;

    private BlockTagData() {}

    private static boolean has(String id, String... parts) {
        for (String p : parts) if (id.contains(p)) return true;
        return false;
    }

    private static final String[] WOODS = { "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "crimson", "warped", "bamboo" };

    private static boolean wooden(String id) {
        for (String w : WOODS) if (id.startsWith(w + "_")) return true;
        return false;
    }

    /** tag path -> which block ids belong */
    private static Map<String, Predicate<String>> rules() {
        Map<String, Predicate<String>> r = new LinkedHashMap<>();
        r.put("logs", id -> has(id, "_log", "_wood", "_stem", "hyphae") && !has(id, "stone"));
        r.put("logs_that_burn", id -> has(id, "_log", "_wood") && !has(id, "stone"));
        r.put("oak_logs", id -> id.matches("(stripped_)?oak_(log|wood)"));
        r.put("planks", id -> id.endsWith("_planks"));
        r.put("leaves", id -> id.endsWith("_leaves"));
        r.put("saplings", id -> id.endsWith("_sapling"));
        r.put("small_flowers", id -> id.matches("dandelion|poppy|blue_orchid|allium|azure_bluet|.*_tulip|oxeye_daisy|cornflower|lily_of_the_valley|wither_rose"));
        r.put("flowers", id -> id.matches("dandelion|poppy|blue_orchid|allium|azure_bluet|.*_tulip|oxeye_daisy|cornflower|lily_of_the_valley|wither_rose|sunflower|lilac|rose_bush|peony"));
        r.put("tall_flowers", id -> id.matches("sunflower|lilac|rose_bush|peony"));
        r.put("crops", id -> id.matches("wheat|carrots|potatoes|beetroots|melon_stem|pumpkin_stem"));
        r.put("beds", id -> id.endsWith("_bed"));
        r.put("doors", id -> id.endsWith("_door"));
        r.put("wooden_doors", id -> id.endsWith("_door") && wooden(id));
        r.put("fences", id -> id.endsWith("_fence"));
        r.put("wooden_fences", id -> id.endsWith("_fence") && wooden(id));
        r.put("fence_gates", id -> id.endsWith("_fence_gate"));
        r.put("stairs", id -> id.endsWith("_stairs"));
        r.put("wooden_stairs", id -> id.endsWith("_stairs") && wooden(id));
        r.put("slabs", id -> id.endsWith("_slab"));
        r.put("wooden_slabs", id -> id.endsWith("_slab") && wooden(id));
        r.put("walls", id -> id.endsWith("_wall") && !has(id, "banner", "sign", "torch", "skull"));
        r.put("wool", id -> id.endsWith("_wool"));
        r.put("wool_carpets", id -> id.endsWith("_carpet") && !id.startsWith("moss"));
        r.put("banners", id -> id.endsWith("_banner"));
        r.put("signs", id -> id.endsWith("_sign"));
        r.put("standing_signs", id -> id.endsWith("_sign") && !id.endsWith("_wall_sign"));
        r.put("wall_signs", id -> id.endsWith("_wall_sign"));
        r.put("sand", id -> id.equals("sand") || id.equals("red_sand"));
        r.put("dirt", id -> id.matches("dirt|grass_block|podzol|coarse_dirt|mycelium|rooted_dirt|moss_block|mud|muddy_mangrove_roots"));
        r.put("base_stone_overworld", id -> id.matches("stone|granite|diorite|andesite|tuff|deepslate"));
        r.put("stone_ore_replaceables", id -> id.matches("stone|granite|diorite|andesite"));
        r.put("deepslate_ore_replaceables", id -> id.matches("deepslate|tuff"));
        r.put("ice", id -> id.matches("ice|packed_ice|blue_ice|frosted_ice"));
        r.put("snow", id -> id.matches("snow|snow_block|powder_snow"));
        r.put("climbable", id -> id.matches("ladder|vine|scaffolding|weeping_vines|twisting_vines|cave_vines"));
        r.put("fire", id -> id.matches("fire|soul_fire"));
        r.put("campfires", id -> id.matches("campfire|soul_campfire"));
        r.put("anvil", id -> id.endsWith("anvil"));
        r.put("cauldrons", id -> id.endsWith("cauldron"));
        r.put("candles", id -> id.endsWith("candle"));
        r.put("flower_pots", id -> id.equals("flower_pot") || id.startsWith("potted_"));
        r.put("shulker_boxes", id -> id.endsWith("shulker_box"));
        r.put("pressure_plates", id -> id.endsWith("_pressure_plate"));
        r.put("wooden_pressure_plates", id -> id.endsWith("_pressure_plate") && wooden(id));
        r.put("rails", id -> id.endsWith("rail") && !id.equals("lightning_rod"));
        r.put("coal_ores", id -> id.endsWith("coal_ore"));
        r.put("iron_ores", id -> id.endsWith("iron_ore"));
        r.put("gold_ores", id -> id.endsWith("gold_ore") && !has(id, "nether"));
        r.put("copper_ores", id -> id.endsWith("copper_ore"));
        r.put("diamond_ores", id -> id.endsWith("diamond_ore"));
        r.put("emerald_ores", id -> id.endsWith("emerald_ore"));
        r.put("lapis_ores", id -> id.endsWith("lapis_ore"));
        r.put("redstone_ores", id -> id.endsWith("redstone_ore"));
        r.put("replaceable", id -> id.matches("air|cave_air|water|lava|grass|fern|dead_bush|vine|tall_grass|large_fern|snow|fire|soul_fire|sculk_vein"));
        r.put("replaceable_by_trees", id -> id.matches("grass|fern|dead_bush|vine|tall_grass|large_fern|snow|water|.*_leaves|.*_flower"));
        r.put("mineable/axe", id -> (wooden(id) || has(id, "crafting_table", "chest", "barrel", "bookshelf", "lectern", "composter", "note_block", "jukebox", "fletching", "smithing", "cartography", "loom", "ladder", "campfire", "pumpkin", "melon", "banner"))
                && !has(id, "ender_chest", "_leaves", "_sapling"));
        r.put("mineable/pickaxe", id -> has(id, "stone", "ore", "brick", "granite", "diorite", "andesite", "deepslate", "obsidian", "furnace", "smoker", "anvil", "iron", "gold_block", "diamond_block", "lantern", "bell", "cauldron", "hopper", "dispenser", "netherrack", "basalt", "terracotta", "copper", "calcite", "tuff", "dripstone", "amethyst", "ice", "lodestone", "spawner", "quartz", "enchanting_table", "brewing_stand", "ender_chest", "respawn_anchor", "grindstone", "lightning_rod", "magma")
                && !has(id, "redstone_torch", "redstone_wall", "stonecutter_") && !id.equals("ice") || id.equals("stonecutter") || id.equals("packed_ice") || id.equals("blue_ice"));
        r.put("mineable/shovel", id -> id.matches("dirt|grass_block|podzol|coarse_dirt|mycelium|rooted_dirt|farmland|dirt_path|sand|red_sand|gravel|clay|snow|snow_block|powder_snow|soul_sand|soul_soil|mud|muddy_mangrove_roots"));
        r.put("mineable/hoe", id -> has(id, "leaves", "hay_block", "sponge", "target", "sculk", "moss", "shroomlight", "wart_block"));
        r.put("needs_stone_tool", id -> id.matches(".*iron_ore|.*copper_ore|.*lapis_ore|iron_block|copper_block|cut_copper.*|waxed_cut_copper.*|lightning_rod"));
        r.put("needs_iron_tool", id -> id.matches(".*diamond_ore|.*emerald_ore|.*gold_ore|.*redstone_ore|diamond_block|gold_block"));
        r.put("needs_diamond_tool", id -> id.matches("obsidian|crying_obsidian|respawn_anchor|netherite_block|ancient_debris"));
        r.put("animals_spawnable_on", id -> id.equals("grass_block"));
        r.put("valid_spawn", id -> id.matches("grass_block|podzol"));
        r.put("bee_growables", id -> id.matches("wheat|carrots|potatoes|beetroots|melon_stem|pumpkin_stem|sweet_berry_bush"));
        r.put("infiniburn_overworld", id -> id.matches("netherrack|magma_block"));
        r.put("wart_blocks", id -> id.endsWith("wart_block"));
        r.put("nylium", id -> id.endsWith("_nylium"));
        r.put("terracotta", id -> id.endsWith("terracotta") && !id.contains("glazed"));
        r.put("trapdoors", id -> id.endsWith("_trapdoor"));
        r.put("buttons", id -> id.endsWith("_button"));
        return r;
    }

    /** Adds the membership lists to the block registry's tags (once). */
    public static synchronized void fill() {
        // Tags are filled once per run here, while the game rebuilds tag contents from data packs
        // on each reload.
        if (filled) return;
        filled = true;
        Registry<Block> reg = BuiltInRegistries.f_256975_;
        List<ResourceLocation> ids = new ArrayList<>(reg.m_6566_());
        for (Map.Entry<String, Predicate<String>> rule : rules().entrySet()) {
            List<String> members = new ArrayList<>();
            // Only ids in the minecraft namespace are tested, so no block of another namespace
            // joins these tags. In the game, a data pack can add any block to a vanilla tag.
            for (ResourceLocation id : ids) if (id.m_135827_().equals("minecraft") && rule.getValue().test(id.m_135815_())) members.add(id.toString());
            reg.addToTag(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(rule.getKey())), members.toArray(new String[0]));
        }
    }
}

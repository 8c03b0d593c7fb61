// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Forge's common tags ("forge:..."), with the vanilla blocks Forge puts in them. */
public class Tags {
    public static class Blocks {
        public static final TagKey<Block> STONE = tag("stone", "stone", "granite", "diorite", "andesite", "polished_granite",
                "polished_diorite", "polished_andesite", "deepslate", "polished_deepslate", "tuff", "infested_stone",
                "infested_deepslate");
        public static final TagKey<Block> COBBLESTONE = tag("cobblestone", "cobblestone", "mossy_cobblestone",
                "infested_cobblestone", "cobbled_deepslate");
        public static final TagKey<Block> ORES = tag("ores", "coal_ore", "deepslate_coal_ore", "iron_ore", "deepslate_iron_ore",
                "copper_ore", "deepslate_copper_ore", "gold_ore", "deepslate_gold_ore", "nether_gold_ore", "redstone_ore",
                "deepslate_redstone_ore", "lapis_ore", "deepslate_lapis_ore", "diamond_ore", "deepslate_diamond_ore",
                "emerald_ore", "deepslate_emerald_ore", "nether_quartz_ore", "ancient_debris");
        public static final TagKey<Block> GRAVEL = tag("gravel", "gravel");
        public static final TagKey<Block> SAND = tag("sand", "sand", "red_sand");
        public static final TagKey<Block> SANDSTONE = tag("sandstone", "sandstone", "cut_sandstone", "chiseled_sandstone",
                "smooth_sandstone", "red_sandstone", "cut_red_sandstone", "chiseled_red_sandstone", "smooth_red_sandstone");
        public static final TagKey<Block> NETHERRACK = tag("netherrack", "netherrack");
        public static final TagKey<Block> END_STONES = tag("end_stones", "end_stone");
        public static final TagKey<Block> OBSIDIAN = tag("obsidian", "obsidian");

        /**
         * In Forge a tag key carries no members: what the tag holds is read from the data packs'
         * forge tag files and can be changed by them. Here the members are fixed when this class
         * loads.
         */
        private static TagKey<Block> tag(String name, String... vanillaBlocks) {
            TagKey<Block> key = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", name));
            String[] ids = new String[vanillaBlocks.length];
            for (int i = 0; i < ids.length; i++) ids[i] = "minecraft:" + vanillaBlocks[i];
            BuiltInRegistries.f_256975_.addToTag(key, ids);
            return key;
        }
    }
}

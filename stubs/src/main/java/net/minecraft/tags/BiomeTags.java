// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    public static final TagKey<Biome> f_207603_ = t("is_ocean", "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "lukewarm_ocean", "deep_lukewarm_ocean", "warm_ocean", "frozen_ocean", "deep_frozen_ocean");
    public static final TagKey<Biome> f_207604_ = t("is_beach", "beach", "snowy_beach");
    public static final TagKey<Biome> f_207605_ = t("is_river", "river", "frozen_river");
    public static final TagKey<Biome> f_207610_ = t("is_jungle", "jungle", "sparse_jungle", "bamboo_jungle");
    public static final TagKey<Biome> f_207611_ = t("is_forest", "forest", "flower_forest", "birch_forest", "old_growth_birch_forest", "dark_forest", "grove");

    /**
     * Members are fixed in code here, while the game fills biome tags from data packs, which can
     * change them.
     */
    private static TagKey<Biome> t(String name, String... members) { return TagKey.define("worldgen/biome", name, members); }
}

// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The biomes the mod names, registered in the biome registry. The flat world is all plains. */
public class Biomes {
    private static final Registry<Biome> REGISTRY = BuiltInRegistries.registry(Registries.f_256952_);

    public static final ResourceKey<Biome> f_48202_ = reg("plains", 0.8F, true);
    public static final ResourceKey<Biome> f_48203_ = reg("desert", 2.0F, false);
    public static final ResourceKey<Biome> f_48207_ = reg("swamp", 0.8F, false);
    public static final ResourceKey<Biome> f_220595_ = reg("mangrove_swamp", 0.8F, false);
    public static final ResourceKey<Biome> f_48217_ = reg("beach", 0.8F, false);
    public static final ResourceKey<Biome> f_48194_ = reg("badlands", 2.0F, false);
    public static final ResourceKey<Biome> f_48159_ = reg("wooded_badlands", 2.0F, false);

    private static ResourceKey<Biome> reg(String id, float temperature, boolean farmAnimals) {
        MobSpawnSettings mobs = new MobSpawnSettings();
        // Only creature spawns are given here, and only for plains. The game also lists monsters
        // and bats for plains, and gives the other biomes lists of their own, such as rabbits in
        // the desert.
        if (farmAnimals) {
            mobs.add(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.f_20520_, 12, 4, 4));
            mobs.add(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.f_20510_, 10, 4, 4));
            mobs.add(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.f_20555_, 10, 4, 4));
            mobs.add(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.f_20557_, 8, 4, 4));
        }
        ResourceLocation loc = new ResourceLocation(id);
        REGISTRY.register(loc, new Biome(temperature, mobs));
        return ResourceKey.m_135785_(Registries.f_256952_, loc);
    }

    /** The registry holder of a biome key. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) { return REGISTRY.m_246971_(key); }
}

// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.standin;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/** Plain vanilla loot tables the mod rolls or modifies (fishing, farm animals, spiders, structure chests), by id; LootTable.f_79105_ (empty) for others. */
public final class LootTableData {
    private static final Map<ResourceLocation, LootTable> TABLES = new HashMap<>();

    static {
        // The vanilla fishing table rolls nested fish, junk and treasure tables whose weights
        // shift with luck; this stub flattens the fish and a few junk items into one weighted
        // pool, with no treasure.
        put(new LootTable(new ResourceLocation("gameplay/fishing"), 1)
                .add("minecraft:cod", 51, 1, 1).add("minecraft:salmon", 21, 1, 1).add("minecraft:tropical_fish", 2, 1, 1)
                .add("minecraft:pufferfish", 11, 1, 1).add("minecraft:stick", 1, 1, 1).add("minecraft:leather_boots", 1, 1, 1)
                .add("minecraft:bone", 1, 1, 1).add("minecraft:string", 1, 1, 1).add("minecraft:bowl", 1, 1, 1));
        put(new LootTable(new ResourceLocation("gameplay/fishing/fish"), 1)
                .add("minecraft:cod", 60, 1, 1).add("minecraft:salmon", 25, 1, 1).add("minecraft:tropical_fish", 2, 1, 1).add("minecraft:pufferfish", 13, 1, 1));
        put(new LootTable(new ResourceLocation("entities/cow"), 1).add("minecraft:leather", 1, 0, 2).pool(1).add("minecraft:beef", 1, 1, 3));
        put(new LootTable(new ResourceLocation("entities/mooshroom"), 1).add("minecraft:leather", 1, 0, 2).pool(1).add("minecraft:beef", 1, 1, 3));
        put(new LootTable(new ResourceLocation("entities/pig"), 1).add("minecraft:porkchop", 1, 1, 3));
        put(new LootTable(new ResourceLocation("entities/sheep"), 1).add("minecraft:mutton", 1, 1, 2));
        put(new LootTable(new ResourceLocation("entities/chicken"), 1).add("minecraft:feather", 1, 0, 2).pool(1).add("minecraft:chicken", 1, 1, 1));
        put(new LootTable(new ResourceLocation("entities/rabbit"), 1).add("minecraft:rabbit_hide", 1, 0, 1).pool(1).add("minecraft:rabbit", 1, 0, 1));
        put(new LootTable(new ResourceLocation("entities/goat"), 1));
        put(new LootTable(new ResourceLocation("entities/horse"), 1).add("minecraft:leather", 1, 0, 2));
        put(new LootTable(new ResourceLocation("entities/spider"), 1).add("minecraft:string", 1, 0, 2));
        // Structure chests that loot modifiers name (DungeonFragmentModifier): a little treasure each.
        for (String chest : new String[] {"bastion_treasure", "bastion_other", "bastion_bridge", "bastion_hoglin_stable",
                "nether_bridge", "ruined_portal", "end_city_treasure"}) {
            // The vanilla chest tables differ per structure and hold many more entries; here all
            // seven share one small four-item table rolled three times.
            put(new LootTable(new ResourceLocation("chests/" + chest), 3).add("minecraft:gold_ingot", 3, 1, 4)
                    .add("minecraft:iron_ingot", 2, 1, 4).add("minecraft:obsidian", 1, 1, 2).add("minecraft:diamond", 1, 1, 1));
        }
    }

    private LootTableData() {}

    private static void put(LootTable t) { TABLES.put(t.id(), t); }

    /** The table with that id, or the empty table. */
    public static LootTable get(ResourceLocation id) { return TABLES.getOrDefault(id, LootTable.f_79105_); }
}

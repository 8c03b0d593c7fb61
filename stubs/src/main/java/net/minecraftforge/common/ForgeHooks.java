// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;

/** Forge's hooks into game logic. */
public class ForgeHooks {
    /** Runs the global loot modifiers over what a loot table generated (the table's id is in the context). */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (IGlobalLootModifier mod : LootModifierManager.getAllLootMods()) generatedLoot = mod.apply(generatedLoot, context);
        return generatedLoot;
    }

    /** Ticks the stack burns as furnace fuel (vanilla fuel values by item id), 0 when it is no fuel. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        // Unlike Forge, which asks the item's own burn time and then posts
        // FurnaceFuelBurnTimeEvent with the recipe type, this stub ignores recipeType and posts no
        // event. It reads a fixed table keyed by vanilla item id, so items from other namespaces
        // give 0 here.
        if (stack.m_41619_()) return 0;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !"minecraft".equals(id.m_135827_())) return 0;
        String p = id.m_135815_();
        if (p.startsWith("crimson_") || p.startsWith("warped_") || p.startsWith("stripped_crimson") || p.startsWith("stripped_warped")) return 0;
        switch (p) {
            case "lava_bucket": return 20000;
            case "coal_block": return 16000;
            case "dried_kelp_block": return 4001;
            case "blaze_rod": return 2400;
            case "coal", "charcoal": return 1600;
            case "crafting_table", "bookshelf", "chest", "trapped_chest", "barrel", "jukebox", "note_block", "lectern",
                 "composter", "loom", "cartography_table", "fletching_table", "smithing_table", "daylight_detector": return 300;
            case "bow", "crossbow", "fishing_rod", "ladder": return 300;
            case "stick", "bowl": return 100;
            case "bamboo", "scaffolding": return 50;
            default: break;
        }
        if (p.endsWith("_boat") || p.endsWith("_raft")) return 1200;
        if (p.startsWith("wooden_") || p.endsWith("_sign") || p.endsWith("_door") && isWood(p)) return 200;
        if (p.endsWith("_slab") && isWood(p)) return 150;
        if (p.endsWith("_planks") || p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_fence_gate")
                || (p.endsWith("_stairs") || p.endsWith("_fence") || p.endsWith("_trapdoor") || p.endsWith("_pressure_plate")) && isWood(p))
            return 300;
        if (p.endsWith("_sapling") || p.endsWith("_wool") || p.endsWith("_button") && isWood(p)) return 100;
        if (p.endsWith("_carpet")) return 67;
        return 0;
    }

    private static boolean isWood(String path) {
        for (String w : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo"})
            if (path.startsWith(w + "_") || path.startsWith("stripped_" + w + "_")) return true;
        return false;
    }
}

// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only five recipe types are registered here, while the game also registers others such as
 * stonecutting and smithing.
 */
public interface RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
    /** SMELTING */
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting");
    /** BLASTING */
    RecipeType<BlastingRecipe> f_44109_ = m_44119_("blasting");
    /** SMOKING */
    RecipeType<SmokingRecipe> f_44110_ = m_44119_("smoking");
    /** CAMPFIRE_COOKING */
    RecipeType<CampfireCookingRecipe> f_44111_ = m_44119_("campfire_cooking");

    /** register */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) {
        return Registry.m_122965_(BuiltInRegistries.f_256990_, new ResourceLocation(id), new RecipeType<T>() {
            @Override public String toString() { return id; }
        });
    }

    /** Forge: simple */
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation name) {
        String s = name.toString();
        return new RecipeType<T>() {
            @Override public String toString() { return s; }
        };
    }
}

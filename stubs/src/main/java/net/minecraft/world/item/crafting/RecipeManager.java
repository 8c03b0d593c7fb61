// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/** All recipes the game knows, by type and id. */
public class RecipeManager {
    private final Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes = new LinkedHashMap<>();

    /** A manager holding the vanilla recipes that the stand-in ships (see RecipeLoader). */
    public RecipeManager() {
        net.minecraftforge.standin.RecipeLoader.loadVanilla(this::add);
    }

    /** Stand-in: add one recipe (the game loads them from data packs). */
    public void add(Recipe<?> recipe) {
        recipes.computeIfAbsent(recipe.m_6671_(), t -> new LinkedHashMap<>()).put(recipe.m_6423_(), recipe);
    }

    /** getRecipeFor */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> r : byType(type).values()) {
            T recipe = (T) r;
            if (recipe.m_5818_(container, level)) return Optional.of(recipe);
        }
        return Optional.empty();
    }

    /** getAllRecipesFor */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> r : byType(type).values()) out.add((T) r);
        return out;
    }

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        List<Recipe<?>> out = new ArrayList<>();
        for (Map<ResourceLocation, Recipe<?>> m : recipes.values()) out.addAll(m.values());
        return out;
    }

    /** byKey */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        for (Map<ResourceLocation, Recipe<?>> m : recipes.values()) {
            Recipe<?> r = m.get(id);
            if (r != null) return Optional.of(r);
        }
        return Optional.empty();
    }

    private Map<ResourceLocation, Recipe<?>> byType(RecipeType<?> type) {
        return recipes.getOrDefault(type, Map.of());
    }
}

// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.standin;

import java.util.function.Consumer;

import net.minecraft.world.item.crafting.Recipe;

/** The vanilla recipes the stand-in ships, in a small text table. */
public final class RecipeLoader {
    private RecipeLoader() {}

    public static void loadVanilla(Consumer<Recipe<?>> out) {
    }
}

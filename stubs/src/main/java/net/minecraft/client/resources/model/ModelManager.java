// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.resources.model;

/** Holds the baked models (armor trims are looked up here); nothing to hold in the stand-in. */
public class ModelManager {
    public ModelManager() {}
}

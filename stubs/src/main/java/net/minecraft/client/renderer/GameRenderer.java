// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Renders the world; here it only keeps which post-processing effect is on. */
public class GameRenderer {
    private ResourceLocation effect;

    public GameRenderer() {}

    /** loadEffect */
    public void m_109128_(ResourceLocation effect) {
        this.effect = effect;
    }

    /** shutdownEffect */
    public void m_109086_() {
        this.effect = null;
    }

    /** The post effect now on, or null. */
    public ResourceLocation currentEffect() { return effect; }
}

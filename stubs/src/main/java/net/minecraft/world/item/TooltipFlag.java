// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;
    TooltipFlag f_256730_ = () -> true;

    /** isAdvanced */
    boolean m_7050_();

    /** isCreative */
    default boolean m_257552_() { return false; }
}

// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) { this.type = type; this.source = source; }

    /** getType */
    public Fluid m_76152_() { return type; }
    /** isSource */
    public boolean m_76170_() { return source; }
    /** isEmpty */
    public boolean m_76178_() { return type == Fluids.f_76191_; }
    /** is(TagKey) */
    public boolean m_205070_(TagKey<Fluid> tag) { return type.m_205067_(tag); }
    /** is(Fluid) */
    public boolean m_192917_(Fluid f) { return type == f; }
    /** getAmount */
    public int m_76186_() { return m_76178_() ? 0 : source ? 8 : 7; }
    /** getOwnHeight */
    public float m_76182_() { return m_76186_() / 9.0F; }
}

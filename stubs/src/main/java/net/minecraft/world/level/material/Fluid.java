// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** A fluid kind (empty, water, lava, and their flowing forms). */
public class Fluid {
    private final boolean source;
    private FluidState state;

    public Fluid(boolean source) { this.source = source; }

    /** defaultFluidState */
    public FluidState m_76145_() {
        if (state == null) state = new FluidState(this, source);
        return state;
    }

    /** is(TagKey) */
    public boolean m_205067_(TagKey<Fluid> tag) { return BuiltInRegistries.<Fluid>registry("fluid").isIn(tag, this); }

    public Holder.Reference<Fluid> m_205069_() { return BuiltInRegistries.<Fluid>registry("fluid").holder(this); }

    /** isSame */
    public boolean m_6212_(Fluid other) { return other == this || Fluids.same(this, other); }

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.<Fluid>registry("fluid").m_7981_(this) + "}"; }
}

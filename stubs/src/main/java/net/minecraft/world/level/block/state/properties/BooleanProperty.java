// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name, Boolean.class); }

    /** create */
    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); }

    @Override public Collection<Boolean> m_6908_() { return List.of(false, true); }
    @Override public String m_6940_(Boolean v) { return v.toString(); }
}

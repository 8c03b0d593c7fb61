// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** One thing a mob may do; its GoalSelector starts, ticks and stops it. */
public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean m_8036_();
    public boolean m_8045_() { return m_8036_(); }
    public boolean m_6767_() { return true; }
    public void m_8056_() {}
    public void m_8041_() {}
    public boolean m_183429_() { return false; }
    public void m_8037_() {}

    public void m_7021_(EnumSet<Flag> wanted) {
        flags.clear();
        flags.addAll(wanted);
    }
    public EnumSet<Flag> m_7684_() { return flags; }

    protected int m_183277_(int ticks) { return m_183429_() ? ticks : m_186073_(ticks); }
    protected static int m_186073_(int ticks) { return (ticks + 1) / 2; }

    @Override public String toString() { return getClass().getSimpleName(); }
}

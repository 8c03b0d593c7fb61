// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Navigation for mobs that walk on the ground. */
public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors = true, canFloat, canWalkOverFences;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void m_26477_(boolean b) { canOpenDoors = b; }
    public boolean m_26576_() { return canOpenDoors; }
    @Override protected boolean opensDoors() { return canOpenDoors; }
    public void m_148214_(boolean b) { canWalkOverFences = b; }
    public void m_26443_(boolean b) { canPassDoors = b; }
    public void m_7008_(boolean b) { canFloat = b; }
    public boolean m_26575_() { return canFloat; }
}

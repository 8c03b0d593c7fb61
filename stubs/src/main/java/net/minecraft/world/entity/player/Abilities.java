// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.player;

/** What a player may do in its game mode. */
public class Abilities {
    public boolean f_35934_;   // invulnerable
    public boolean f_35935_;   // flying
    public boolean f_35936_;   // mayfly
    public boolean f_35937_;   // instabuild (creative)
    public boolean f_35938_ = true; // mayBuild
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

    public float m_35942_() { return flyingSpeed; }
    public float m_35947_() { return walkingSpeed; }
}

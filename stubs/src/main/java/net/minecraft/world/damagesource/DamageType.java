// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage, registered under its id in the "damage_type" registry. */
public record DamageType(String f_268677_, float f_268472_) {
    public String m_269415_() { return f_268677_; }
}

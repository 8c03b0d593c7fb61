// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

/** A mob that turns angry when provoked. */
public interface NeutralMob {
    int m_6784_();
    void m_7870_(int ticks);
    @Nullable UUID m_6120_();
    void m_6925_(@Nullable UUID target);
    default boolean m_21660_() { return m_6784_() > 0; }
}

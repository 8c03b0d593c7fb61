// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

/** An enderman: neutral until provoked. */
public class EnderMan extends Monster implements NeutralMob {
    private int angerTime;
    @Nullable private UUID angerTarget;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    public int m_6784_() { return angerTime; }
    public void m_7870_(int ticks) { angerTime = ticks; }
    @Nullable public UUID m_6120_() { return angerTarget; }
    public void m_6925_(@Nullable UUID target) { angerTarget = target; }

    @Override protected void m_8099_() {
        super.m_8099_();
        // Drops every target goal; the game's enderman still targets players who stare at it.
        f_21346_.m_262460_(g -> true);
    }
    @Override public void m_8107_() {
        if (angerTime > 0 && --angerTime == 0) m_6710_(null);
        super.m_8107_();
    }
}

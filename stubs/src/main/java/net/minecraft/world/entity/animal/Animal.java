// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A farm animal: breeds when two in love meet, then waits five minutes. */
public class Animal extends AgeableMob {
    private int inLove;
    @Nullable private UUID loveCause;

    public Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /**
     * The game's Animal registers no goals; each kind adds its own.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /**
     * Always false here; in the game wheat is the default food.
     */
    public boolean m_6898_(ItemStack stack) { return false; }
    public boolean m_5957_() { return inLove <= 0; }
    public void m_27595_(@Nullable Player cause) {
        inLove = 600;
        if (cause != null) loveCause = cause.m_20148_();
    }
    public void m_27601_(int ticks) { inLove = ticks; }
    public int m_27591_() { return inLove; }
    public boolean m_27593_() { return inLove > 0; }
    public void m_27594_() { inLove = 0; }
    public boolean m_7848_(Animal other) { return other != this && other.m_6095_() == m_6095_() && m_27593_() && other.m_27593_(); }

    /** Makes a baby with a partner; both wait before breeding again. */
    public void m_27563_(ServerLevel level, Animal partner) {
        AgeableMob baby = m_142606_(level, partner);
        if (baby == null) return;
        baby.m_6863_(true);
        baby.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
        m_146762_(6000);
        partner.m_146762_(6000);
        m_27594_();
        partner.m_27594_();
        level.m_7967_(baby);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_146764_() != 0) inLove = 0;
        // Here the animal seeks and breeds with a partner itself; in the game a breeding goal does
        // that, and this step only counts love down.
        if (inLove > 0 && !m_9236_().f_46443_ && m_9236_() instanceof ServerLevel sl) {
            inLove--;
            for (Animal other : sl.m_6443_(Animal.class, m_20191_().m_82400_(8.0), a -> m_7848_(a))) {
                if (m_20280_(other) < 9.0) { m_27563_(sl, other); break; }
                m_21573_().m_5624_(other, 1.0);
                break;
            }
        }
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("InLove", inLove);
        if (loveCause != null) tag.m_128362_("LoveCause", loveCause);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inLove = tag.m_128451_("InLove");
        loveCause = tag.m_128403_("LoveCause") ? tag.m_128342_("LoveCause") : null;
    }
}

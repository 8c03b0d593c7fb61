/*
 * A movement goal for a PathfinderMob that starts when m_21223_ falls to retreatHp and keeps
 * running while it stays below returnHp. It moves the mob away from the closest live Monster
 * within 20 blocks, or toward the player from ownerSupplier when no such Monster is found. While
 * it runs, it also cycles between waiting and eating. The state for that cycle is eatTimer, eating
 * and animTick: m_8056_ resets them, m_8037_ advances them, and m_8041_ clears them along with the
 * main-hand item.
 */
package com.lannoto.insanitywithothers.common.entity;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MimicRetreatAndEatGoal<T extends PathfinderMob> extends Goal {
    private static final Random RNG = new Random();
    /**
     * The number of m_8037_ calls between eating attempts while not eating.
     */
    private static final int EAT_INTERVAL = 60;
    private static final int EAT_ANIM_TICKS = 32;

    private final T mimic;
    /**
     * m_8036_ starts the goal at or below this value, and m_8045_ keeps it running only strictly
     * below returnHp.
     */
    private final float retreatHp;
    private final float returnHp;
    private final Supplier<Player> ownerSupplier;

    private int eatTimer = EAT_INTERVAL;
    private int animTick = 0;
    private boolean eating = false;

    public MimicRetreatAndEatGoal(T mimic, float retreatHp, float returnHp, Supplier<Player> ownerSupplier) {
        this.mimic = mimic;
        this.retreatHp = retreatHp;
        this.returnHp = returnHp;
        this.ownerSupplier = ownerSupplier;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Both checks require m_21223_ to be above 0, so the goal neither starts nor continues at
        // 0 or below.
        return mimic.m_21223_() <= retreatHp && mimic.m_21223_() > 0;
    }

    @Override
    public boolean m_8045_() {
        return mimic.m_21223_() < returnHp && mimic.m_21223_() > 0;
    }

    @Override
    public void m_8056_() {
        mimic.m_6710_(null);
        eatTimer = EAT_INTERVAL;
        eating = false;
        animTick = 0;
        fleeOrReturnToOwner();
    }

    @Override
    public void m_8037_() {
        // This is set on every call and reset to false only in m_8041_.
        mimic.m_6858_(true);
        fleeOrReturnToOwner();

        if (eating) {
            animTick++;
            // animTick is raised before the check, so calls 1 to 32 after prepareEat keep using
            // the item, and the effect lands on call 33.
            if (animTick <= EAT_ANIM_TICKS) {
                mimic.m_6672_(InteractionHand.MAIN_HAND);
            } else {
                // This runs before the main hand is overwritten, so applyEatEffect still sees the
                // food stack.
                applyEatEffect();
                eating = false;
                animTick = 0;
                mimic.m_5810_();
                mimic.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            }
        } else {
            eatTimer--;
            if (eatTimer <= 0) {
                // The timer resets even when no food is prepared, so a mob at m_21233_ waits
                // another 60 calls.
                eatTimer = EAT_INTERVAL;
                if (mimic.m_21223_() < mimic.m_21233_()) {
                    prepareEat();
                }
            }
        }
    }

    @Override
    public void m_8041_() {
        mimic.m_6858_(false);
        mimic.m_5810_();
        mimic.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        eating = false;
        animTick = 0;
    }

    private void prepareEat() {
        ItemStack food;
        // There is about a 30% chance of f_42436_; otherwise f_42582_ is used.
        if (RNG.nextFloat() < 0.3f) {
            food = new ItemStack(Items.f_42436_);
        } else {
            food = new ItemStack(Items.f_42582_);
        }
        mimic.m_8061_(EquipmentSlot.MAINHAND, food);
        eating = true;
        animTick = 0;
        mimic.m_6672_(InteractionHand.MAIN_HAND);
    }

    private void applyEatEffect() {
        ItemStack food = mimic.m_21205_();
        // f_42436_ passes m_21233_ to m_5634_ and adds two 100-tick effects, with amplifiers 1 and
        // 0; any other stack gives 4.0.
        if (food.m_150930_(Items.f_42436_)) {
            mimic.m_5634_(mimic.m_21233_());
            mimic.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
            mimic.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0));
        } else {
            mimic.m_5634_(4.0f);
        }
    }

    private void fleeOrReturnToOwner() {
        // The box from m_20191_ is grown by 20 on each axis, and only Monsters passing m_6084_ are
        // kept.
        List<Monster> nearbyMobs = mimic.m_9236_().m_6443_(Monster.class, mimic.m_20191_().m_82400_(20.0), Monster::m_6084_);

        if (!nearbyMobs.isEmpty()) {
            Monster nearest = nearbyMobs.stream()
                    .min((a, b) -> Double.compare(a.m_20270_(mimic), b.m_20270_(mimic)))
                    .orElse(nearbyMobs.get(0));

            // Run 18 blocks directly away from the nearest monster, on the horizontal plane
            double dx = mimic.m_20185_() - nearest.m_20185_();
            double dz = mimic.m_20189_() - nearest.m_20189_();
            // The 0.001 avoids division by zero when both mobs share x and z; in that case the
            // target is the mimic's own position. For example, dx 3 and dz 4 give len 5.001 and an
            // offset of about 10.8 and 14.4.
            double len = Math.sqrt(dx * dx + dz * dz) + 0.001;

            double tx = mimic.m_20185_() + dx / len * 18.0;
            double tz = mimic.m_20189_() + dz / len * 18.0;

            mimic.m_21573_().m_26519_(tx, mimic.m_20186_(), tz, 1.5);
        } else {
            // The supplier is queried on each call, and a null result issues no path.
            Player owner = ownerSupplier.get();
            if (owner != null) {
                mimic.m_21573_().m_5624_(owner, 1.5);
            }
        }
    }
}

/*
 * Lets a mimic that owns a pen make two penned animals of one kind ready to breed. The start check
 * picks a food and a pair of animals and stores them in the fields that the tick then works
 * through. The tick feeds first mate1 and then mate2, with step counting from 0 to 2; the continue
 * check ends the goal once step reaches 2 or either mate dies. Start publishes the pen centre on
 * the npc, and stop clears it again and sets the cooldown.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * A Mimic with a pen breeds the animals in it: it picks two ready animals of
 * the same kind (cow, pig, sheep or chicken), walks to each and feeds it from
 * its own inventory. Only by day, only while the pen is below capacity.
 */
public class BreedPennedAnimalsGoal extends Goal {

    private final PlayerMimic npc;

    // Cooldown between breedings.
    private static final int BREED_COOLDOWN = 2400;
    /**
     * Counts every living cow, pig, sheep and chicken in the box together, not per kind, so six
     * animals of any mix block breeding.
     */
    public static final int CAPACITY = 6;
    /**
     * A squared distance, so feeding happens within 3 blocks.
     */
    private static final double REACH_SQ = 9.0;
    /**
     * The ticks spent walking toward one mate before giving up on it and moving to the next step.
     */
    private static final int STEP_TIMEOUT = 200;

    private Animal mate1 = null;
    private Animal mate2 = null;
    private int step = 0; // 0 = feeding mate1, 1 = feeding mate2
    private int timer = 0;
    private int cooldown = 0;
    /**
     * findMates replaces this with the food for the chosen kind, so feed uses the item that passed
     * the count check.
     */
    private Item food = Items.f_42405_;

    public BreedPennedAnimalsGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // In debug mode the cooldown, pen, building and night checks are all skipped, and the
        // cooldown does not tick down.
        if (!npc.isDebugBreed()) {
            if (cooldown > 0) {
                cooldown--;
                return false;
            }
            if (!npc.hasPen()) return false;
            // A mimic mid-building does not stop to breed animals.
            if (npc.isBuildingHouse()) return false;
            // No breeding at night.
            if (npc.m_9236_() instanceof ServerLevel sl && isNight(sl)) return false;
        }
        // Only succeeds if a pair of animals and enough food were found; it also sets mate1, mate2
        // and food as it runs.
        return findMates();
    }

    @Override
    public boolean m_8045_() {
        return step < 2 && !npc.isBuildingHouse() && mate1 != null && mate2 != null
            && mate1.m_6084_() && mate2.m_6084_();
    }

    @Override
    public void m_8056_() {
        step = 0;
        timer = 0;
        BlockPos center = npc.getPenPos() != null
            ? npc.getPenPos() : npc.m_20183_();
        npc.setActivePenCenter(center);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        npc.setActivePenCenter(null);
        mate1 = null;
        mate2 = null;
        // Set on every stop, whether or not any animal was fed, so a failed try also waits out the
        // full cooldown.
        cooldown = BREED_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        Animal mate = step == 0 ? mate1 : mate2;
        // The check on the second value keeps an animal that can no longer fall in love from
        // holding the goal until the timeout.
        if (mate == null || !mate.m_6084_() || !mate.m_5957_()) {
            step++; // this animal can no longer be fed - skip, never stall
            timer = 0;
            return;
        }
        npc.m_21563_().m_24946_(mate.m_20185_(), mate.m_20188_(), mate.m_20189_());
        if (npc.m_20280_(mate) <= REACH_SQ) {
            feed(level, mate);
            step++;
            timer = 0;
        } else {
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_5624_(mate, 1.1);
            }
            // After 200 ticks without reaching this mate, the step is skipped; with two mates the
            // goal runs about 400 ticks at most.
            if (++timer > STEP_TIMEOUT) {
                step++;
                timer = 0;
            }
        }
    }

    private void feed(ServerLevel level, Animal animal) {
        // The feed comes out of the mimic's own inventory.
        if (npc.getInventory() != null) {
            // The step still advances after this early return, so a mate left unfed does not stall
            // the goal.
            if (npc.getInventory().count(food) < 1) return; // no feed left for this animal
            npc.getInventory().consume(food, 1);
            if (npc.traitWastesFeed()) npc.getInventory().consume(food, 1);
        }
        animal.m_27595_(null); // puts the animal in love mode
        level.m_5594_(null, animal.m_20183_(), SoundEvents.f_11912_,
                SoundSource.NEUTRAL, 0.8f, 1.0f);
        level.m_8767_(ParticleTypes.f_123750_,
                animal.m_20185_(), animal.m_20186_() + animal.m_20206_(),
                animal.m_20189_(), 4, 0.3, 0.3, 0.3, 0.0);
        IWOMod.LOGGER.info("[PlayerMimic] {} fed a penned {} to breed",
            npc.getLogName(), animal.m_6095_().m_20675_());
    }

    private boolean findMates() {
        // The pen position, or the mimic's own position when debugging.
        BlockPos pen = npc.getPenPos();
        BlockPos center = pen != null ? pen
            : npc.isDebugBreed() ? npc.m_20183_() : null;
        if (center == null) return false;

        // The 1x1x1 block box grown by 4 on each side, giving a 9x9x9 area around the centre.
        AABB penBox = new AABB(center).m_82400_(4.0);
        List<Animal> inPen = npc.m_9236_().m_6443_(Animal.class, penBox, a ->
            a.m_6084_() && (a instanceof Cow || a instanceof Pig
                || a instanceof Sheep || a instanceof Chicken));
        // With 6 or more animals nothing is bred, even if food and ready mates are at hand.
        if (inPen.size() >= CAPACITY) return false;

        for (Class<? extends Animal> type : List.of(Cow.class, Pig.class, Sheep.class, Chicken.class)) {
            Item item = foodFor(type);
            if (npc.getInventory() == null
                    || npc.getInventory().count(item) < 2) continue;
            List<Animal> ready = new ArrayList<>();
            for (Animal a : inPen) {
                // An age of exactly 0 leaves out babies, which have a negative age, and animals
                // still recovering from breeding, which have a positive age.
                if (type.isInstance(a) && a.m_146764_() == 0 && a.m_5957_()) ready.add(a);
            }
            if (ready.size() >= 2) {
                mate1 = ready.get(0);
                mate2 = ready.get(1);
                food = item;
                return true;
            }
        }
        return false;
    }

    private static Item foodFor(Class<? extends Animal> type) {
        if (type == Pig.class) return Items.f_42619_;
        if (type == Chicken.class) return Items.f_42404_;
        return Items.f_42405_; // Cow and Sheep
    }

    private boolean isNight(ServerLevel level) {
        // Uses the time of day within the 24000-tick day; for example 30000 gives 6000, which is
        // below the threshold, so it counts as day.
        long t = level.m_46468_() % 24000L;
        return t >= 12541L;
    }
}

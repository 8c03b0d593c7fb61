/*
 * A hired scholar under a teach order walks back to its marked classroom, then stands there and
 * lectures the nearest registered student within 12 blocks. m_8036_ runs the entry checks and,
 * when the classroom is unmarked or the scholar's level yields no teaching XP, complains to the
 * employer through gripe and to the log through grumble, each throttled by its own counter.
 * m_8037_ first paths to the room and, once within SLACK blocks, stops and talks through
 * teachAloud. The goal ends when the scholar is captive, asleep, targeting something, no longer
 * under the teach order, without a classroom, at bedtime, or past MAX_HOLD checks; m_8041_ then
 * starts the cooldown.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * A hired scholar ordered to teach walks to its marked classroom and gives lessons
 * to the nearest of its students.
 */
public class TeachGoal extends Goal {

    private final PlayerMimic npc;

    /** How close to the classroom centre counts as at the desk. */
    private static final int SLACK = 4;
    /** Give up after five minutes */
    private static final int MAX_HOLD = 100 * 60;
    /** 3 seconds before trying again */
    private static final int COOLDOWN = 60;

    /**
     * Captured in m_8036_ and cleared in m_8041_. m_8037_ keeps walking to this captured spot even
     * if the classroom centre is later moved.
     */
    private BlockPos room  = null;
    private int held       = 0;
    private int cooldown   = 0;
    /**
     * Counts gripe calls so the employer isn't spammed every tick.
     */
    private int said       = 0;

    public TeachGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only drains through these checks, so each rejected call uses up one of the
        // COOLDOWN ticks.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.getRole() != MimicRole.SCHOLAR)     return false;
        if (!npc.isHired() || npc.getHireOrder() != HireOrder.TEACH) return false;
        if (npc.isCaptive() || npc.m_5803_() || npc.m_5448_() != null) return false;
        if (!npc.workAllowed(SLACK)) return false;
        if (!(npc.m_9236_() instanceof ServerLevel)) return false;

        room = npc.classroomCentre();
        if (room == null) { gripe("chat.insanitywithothers.teach.no_room"); grumble("no classroom marked — mark one with the wand in Classroom mode"); return false; }

        // Too low a level to teach anything
        if (MimicTradeBonus.scholarTeachXp(MimicTradeBonus.Who.of(npc)) <= 0) {
            gripe("chat.insanitywithothers.teach.too_green");
            grumble("level " + npc.getLevel() + " — a scholar teaches from level 10 (/iwo admin level set 10 while looking at it)");
            return false;
        }
        return true;
    }

    private int grumbled = 0;
    private static final int SAY_EVERY = 240; // twelve seconds

    private void grumble(String why) {
        // The counter starts at 0, so the 1st call logs, then the 601st, the 1201st, and so on.
        if (++grumbled % 600 != 1) return;      // only every 600th call
        IWOMod.LOGGER.info("[Scholar] {} is NOT holding class: {}", npc.getBaseName(), why);
    }

    @Override
    public boolean m_8045_() {
        if (npc.isCaptive() || npc.m_5803_() || npc.m_5448_() != null) return false;
        if (!npc.isHired() || npc.getHireOrder() != HireOrder.TEACH) return false;
        if (npc.classroomCentre() == null) return false;
        if (WorkHours.isBedtimeFor(npc)) return false;
        // Counts continue-checks, not wall time: the 6000th check returns false. m_8056_ resets
        // it.
        return ++held < MAX_HOLD;
    }

    @Override
    public void m_8056_() {
        held = 0;
        sayTimer = SAY_EVERY;   // speak on the first tick at the desk
        IWOMod.LOGGER.info("[Scholar] {} (lvl {}) is holding class at {} — {} on the register, {} XP/min, up to {} at once",
                npc.getBaseName(), npc.getLevel(), room, npc.getStudents().size(),
                MimicTradeBonus.scholarTeachXp(MimicTradeBonus.Who.of(npc)),
                MimicTradeBonus.scholarStudents(MimicTradeBonus.Who.of(npc)));

    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Blocks a restart for COOLDOWN successful countdowns in m_8036_.
        cooldown = COOLDOWN;
        room = null;
    }

    @Override
    public void m_8037_() {
        if (room == null) return;

        // Outside SLACK blocks of the room, a new path is only requested when the previous one has
        // finished, so the navigator isn't restarted every tick.
        if (!npc.m_20183_().m_123314_(room, SLACK)) {
            if (!npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(room.m_123341_() + 0.5, room.m_123342_(), room.m_123343_() + 0.5, 1.0);
            npc.m_21563_().m_24946_(room.m_123341_() + 0.5, room.m_123342_() + 1.0, room.m_123343_() + 0.5);
            return;
        }

        // At the desk: face the nearest student and teach
        npc.m_21573_().m_26573_();
        // Arriving stops the walk even when no student is near, so the scholar waits at the desk.
        PlayerMimic pupil = nearestStudent();
        if (pupil == null) return;   // no student nearby
        // Looks at the pupil's eye height.
        npc.m_21563_().m_24946_(pupil.m_20185_(), pupil.m_20188_(), pupil.m_20189_());
        teachAloud(pupil);
    }

    private int sayTimer = 0;

    private void teachAloud(PlayerMimic pupil) {
        // With sayTimer primed to 240 by m_8056_, the first call makes it 241 and speaks; after a
        // reset to 0 the next line comes on the 240th call.
        if (++sayTimer < SAY_EVERY) return;
        sayTimer = 0;
        String[] pool = lessonFor(pupil);
        // A random key from the role's pool, with the pupil's name passed in as the translation
        // argument.
        npc.speak(Component.m_237110_(pool[npc.m_217043_().m_188503_(pool.length)], pupil.getBaseName()));
    }

    private static final String[] LESSON_ANY    = MimicDialogue.keys("dialogue.insanitywithothers.lesson.any", 20);
    private static final String[] LESSON_GATHER = MimicDialogue.keys("dialogue.insanitywithothers.lesson.gather", 20);
    private static final String[] LESSON_FIGHT  = MimicDialogue.keys("dialogue.insanitywithothers.lesson.fight", 20);
    private static final String[] LESSON_CRAFT  = MimicDialogue.keys("dialogue.insanitywithothers.lesson.craft", 20);
    private static final String[] LESSON_TRADE  = MimicDialogue.keys("dialogue.insanitywithothers.lesson.trade", 20);

    /**
     * Roles not listed here, including SCHOLAR, get the general lessons.
     */
    private static String[] lessonFor(PlayerMimic pupil) {
        return switch (pupil.getRole()) {
            case MINER, LUMBERJACK, FARMER, FISHER, FLORIST, HUNTER -> LESSON_GATHER;
            case GUARD, MERCENARY, LEADER, THIEF -> LESSON_FIGHT;
            case BUILDER, CRAFTER, BLACKSMITH, COOK -> LESSON_CRAFT;
            case MERCHANT, WAITER, EXPLORER, STABLE_MASTER -> LESSON_TRADE;
            default -> LESSON_ANY;
        };
    }

    private PlayerMimic nearestStudent() {
        if (npc.m_9236_() instanceof ServerLevel sl) {
            PlayerMimic best = null;
            double bestD = Double.MAX_VALUE;
            // Only living entities on this scholar's student list qualify; squared distances are
            // compared, which picks the same nearest one.
            for (PlayerMimic s : sl.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(12.0),
                    o -> o != npc && o.m_6084_() && npc.isStudent(o.m_20148_()))) {
                double d = npc.m_20280_(s);
                if (d < bestD) { bestD = d; best = s; }
            }
            return best;
        }
        return null;
    }

    /**
     * Tells the employer, on the action bar, why the scholar isn't teaching.
     */
    private void gripe(String key) {
        if (!npc.isHired() || npc.getEmployerId() == null) return;
        // The 1st call sends, then the 201st, the 401st, and so on.
        if (++said % 200 != 1) return;                            // only every 200th call
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        // The employer is looked up by UUID in this level only, so one who is elsewhere gets
        // nothing. true sends the text to the action bar.
        Player boss = sl.m_46003_(npc.getEmployerId());
        if (boss != null) boss.m_5661_(Component.m_237110_(key, npc.getBaseName()), true);
    }
}

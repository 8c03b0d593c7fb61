// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Runs a mob's goals by priority: a goal starts when it can be used and each of its flags is free or
 * held by an interruptable goal of lower priority (a higher number), which is stopped for it.
 */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean m_8036_() { return false; }
    });

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {}
    public GoalSelector(Object profiler) {}

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void m_25363_(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_26015_() == goal) {
                if (w.m_7620_()) w.m_8041_();
                availableGoals.remove(w);
            }
        }
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (filter.test(w.m_26015_())) {
                if (w.m_7620_()) w.m_8041_();
                availableGoals.remove(w);
            }
        }
    }

    private static boolean usesDisabled(WrappedGoal w, EnumSet<Goal.Flag> disabled) {
        for (Goal.Flag f : w.m_7684_()) if (disabled.contains(f)) return true;
        return false;
    }

    private static boolean canReplaceAll(WrappedGoal w, Map<Goal.Flag, WrappedGoal> locked) {
        for (Goal.Flag f : w.m_7684_()) {
            if (!locked.getOrDefault(f, NO_GOAL).m_26002_(w)) return false;
        }
        return true;
    }

    /** Stops what may no longer run, starts what now may, then ticks the running goals. */
    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && (usesDisabled(w, disabledFlags) || !w.m_8045_())) w.m_8041_();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() || usesDisabled(w, disabledFlags) || !canReplaceAll(w, lockedFlags) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal old = lockedFlags.getOrDefault(f, NO_GOAL);
                old.m_8041_();
                lockedFlags.put(f, w);
            }
            w.m_8056_();
        }
        m_186081_(true);
    }

    /** Ticks the running goals (all of them, or only those that want every tick). */
    public void m_186081_(boolean all) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && (all || w.m_183429_())) w.m_8037_();
        }
    }

    public Set<WrappedGoal> m_148105_() { return availableGoals; }
    public Stream<WrappedGoal> m_25386_() { return new ArrayList<>(availableGoals).stream().filter(WrappedGoal::m_7620_); }

    public void m_25355_(Goal.Flag flag) { disabledFlags.add(flag); }
    public void m_25374_(Goal.Flag flag) { disabledFlags.remove(flag); }
    public void m_25360_(Goal.Flag flag, boolean enabled) {
        if (enabled) m_25374_(flag); else m_25355_(flag);
    }
}

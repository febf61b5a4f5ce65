// Stand-in for Minecraft's GoalSelector: starts, ticks and stops a mob's goals by priority and the controls they hold, for running the mod without the game.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    // Stops goals that may no longer run, starts the best goals whose controls are free, then ticks the running ones.
    public void m_25373_() {
        for (WrappedGoal goal : List.copyOf(availableGoals)) {
            if (goal.m_7620_() && !goal.m_8045_()) {
                goal.m_8041_();
            }
        }
        lockedFlags.entrySet().removeIf(entry -> !entry.getValue().m_7620_());
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        sorted.sort((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_()));
        for (WrappedGoal goal : sorted) {
            if (goal.m_7620_() || !flagsFree(goal) || !goal.m_8036_()) {
                continue;
            }
            for (Goal.Flag flag : goal.m_7684_()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != goal) {
                    holder.m_8041_();
                }
                lockedFlags.put(flag, goal);
            }
            goal.m_8056_();
        }
        for (WrappedGoal goal : List.copyOf(availableGoals)) {
            if (goal.m_7620_()) {
                goal.m_8037_();
            }
        }
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.m_7620_() && !holder.m_26002_(goal)) {
                return false;
            }
        }
        return true;
    }
}

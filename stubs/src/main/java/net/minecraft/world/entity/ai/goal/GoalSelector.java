// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: only what this project uses (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A mob's goals in priority order. A goal whose flags include a disabled control flag does not
 * run; the others start, tick and stop as their own checks say.
 */
public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();
    private final List<Integer> priorities = new ArrayList<>();
    private final Set<Goal> running = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        int at = 0;
        while (at < priorities.size() && priorities.get(at) <= priority) {
            at++;
        }
        priorities.add(at, priority);
        goals.add(at, goal);
    }

    public void disableControlFlag(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void enableControlFlag(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    public void tick() {
        for (Goal goal : goals) {
            boolean allowed = Collections.disjoint(goal.getFlags(), disabledFlags);
            if (running.contains(goal)) {
                if (!allowed || !goal.canContinueToUse()) {
                    running.remove(goal);
                    goal.stop();
                } else {
                    goal.tick();
                }
            } else if (allowed && goal.canUse()) {
                running.add(goal);
                goal.start();
                goal.tick();
            }
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: only what this project uses (see README).
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.schedule.Activity;

/**
 * An entity's memories (a plain map), the activities it is doing now (a plain set), and the
 * behaviours of each activity by priority. The core activity is always on.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>();
    private final Map<Integer, Map<Activity, List<Behavior<? super E>>>> behaviours = new TreeMap<>();

    public Brain() {
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    /** Remembers {@code value}; a null value forgets the memory. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, value);
        }
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        switch (status) {
            case VALUE_PRESENT:
                return hasMemoryValue(type);
            case VALUE_ABSENT:
                return !hasMemoryValue(type);
            default:
                return true;
        }
    }

    public boolean isActive(Activity activity) {
        return activeActivities.contains(activity);
    }

    /** Makes {@code activity} the only active one (the host sets it, e.g. from the time of day). */
    public void setActiveActivity(Activity activity) {
        activeActivities.clear();
        activeActivities.add(activity);
    }

    /** Adds behaviours to an activity, each under its priority (lower runs first). */
    public void addActivity(Activity activity, ImmutableList<? extends Pair<Integer, ? extends Behavior<?>>> tasks,
                            Set<Pair<MemoryModuleType<?>, MemoryStatus>> conditions, Set<MemoryModuleType<?>> erasedWhenStopped) {
        for (Pair<Integer, ? extends Behavior<?>> task : tasks) {
            @SuppressWarnings("unchecked")
            Behavior<? super E> behaviour = (Behavior<? super E>) task.getSecond();
            behaviours.computeIfAbsent(task.getFirst(), priority -> new HashMap<>())
                .computeIfAbsent(activity, a -> new ArrayList<>()).add(behaviour);
        }
    }

    /**
     * One brain step: the behaviours of the core and the active activities that are stopped try to
     * start, the running ones tick; then a mob with a walk target is sent there by its navigation, and the target is
     * forgotten once the mob stands within the target's close-enough distance.
     */
    public void tick(ServerLevel level, E body) {
        long now = level.getGameTime();
        List<Behavior<? super E>> current = new ArrayList<>();
        for (Map<Activity, List<Behavior<? super E>>> byActivity : behaviours.values()) {
            byActivity.forEach((activity, list) -> {
                if (activity == Activity.CORE || isActive(activity)) current.addAll(list);
            });
        }
        for (Behavior<? super E> behaviour : current) {
            if (behaviour.getStatus() == Behavior.Status.STOPPED) behaviour.tryStart(level, body, now);
        }
        for (Behavior<? super E> behaviour : current) {
            if (behaviour.getStatus() == Behavior.Status.RUNNING) behaviour.tickOrStop(level, body, now);
        }
        Optional<WalkTarget> walk = getMemory(MemoryModuleType.WALK_TARGET);
        if (walk.isEmpty() || !(body instanceof Mob mob)) {
            return;
        }
        WalkTarget target = walk.get();
        BlockPos goal = target.getTarget().currentBlockPosition();
        PathNavigation navigation = mob.getNavigation();
        if (mob.blockPosition().distManhattan(goal) <= target.getCloseEnoughDist()) {
            eraseMemory(MemoryModuleType.WALK_TARGET);
            navigation.stop();
            return;
        }
        if (navigation.isDone() || !goal.equals(navigation.getTargetPos())) {
            navigation.moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5,
                target.getCloseEnoughDist(), target.getSpeedModifier());
        }
    }

    /** A new brain with this one's memories and active activities, and no behaviours. */
    public Brain<E> copyWithoutBehaviors() {
        Brain<E> copy = new Brain<>();
        copy.memories.putAll(memories);
        copy.activeActivities.addAll(activeActivities);
        return copy;
    }

    /** A brain as saved, to be made again. */
    public static final class Packed {
    }
}

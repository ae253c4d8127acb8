// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.Behavior: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/**
 * A piece of brain work: it may start when the body's memories match its entry conditions and
 * {@link #checkExtraStartConditions} agrees, then ticks until {@link #canStillUse} says no or its
 * time runs out ({@code endTimestamp}, set to the start time plus {@code maxDuration}).
 */
public abstract class Behavior<E extends LivingEntity> {
    public enum Status {
        STOPPED,
        RUNNING
    }

    protected final Map<MemoryModuleType<?>, MemoryStatus> entryCondition;
    private final int maxDuration;
    private long endTimestamp;
    private Status status = Status.STOPPED;

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition) {
        this(entryCondition, 60);
    }

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition, int maxDuration) {
        this.entryCondition = entryCondition;
        this.maxDuration = maxDuration;
    }

    public Status getStatus() {
        return status;
    }

    /** Starts when the entry conditions hold; false when it did not start. */
    public final boolean tryStart(ServerLevel level, E body, long now) {
        if (status == Status.RUNNING || !hasRequiredMemories(body) || !checkExtraStartConditions(level, body)) {
            return false;
        }
        status = Status.RUNNING;
        endTimestamp = now + maxDuration;
        start(level, body, now);
        return true;
    }

    /** Ticks a running behaviour, or stops it when it may not go on or its time is up. */
    public final void tickOrStop(ServerLevel level, E body, long now) {
        if (now <= endTimestamp && canStillUse(level, body, now)) {
            tick(level, body, now);
        } else {
            doStop(level, body, now);
        }
    }

    public final void doStop(ServerLevel level, E body, long now) {
        status = Status.STOPPED;
        stop(level, body, now);
    }

    protected void start(ServerLevel level, E body, long now) {
    }

    protected void tick(ServerLevel level, E body, long now) {
    }

    protected void stop(ServerLevel level, E body, long now) {
    }

    protected boolean canStillUse(ServerLevel level, E body, long now) {
        return false;
    }

    protected boolean checkExtraStartConditions(ServerLevel level, E body) {
        return true;
    }

    public boolean hasRequiredMemories(E body) {
        for (Map.Entry<MemoryModuleType<?>, MemoryStatus> entry : entryCondition.entrySet()) {
            if (!body.getBrain().checkMemory(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}

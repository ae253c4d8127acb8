// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.SetWalkTargetFromBlockMemory: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;

public final class SetWalkTargetFromBlockMemory {
    private SetWalkTargetFromBlockMemory() {
    }

    /**
     * Walks to the place {@code memory} holds (e.g. a villager's home bed) when the body has no
     * other walk and stands farther from it than {@code closeEnoughDist}.
     */
    public static Behavior<LivingEntity> create(MemoryModuleType<GlobalPos> memory, float speed, int closeEnoughDist) {
        return new Behavior<>(Map.of(memory, MemoryStatus.VALUE_PRESENT, MemoryModuleType.WALK_TARGET, MemoryStatus.VALUE_ABSENT)) {
            @Override
            protected boolean checkExtraStartConditions(ServerLevel level, LivingEntity body) {
                Optional<GlobalPos> place = body.getBrain().getMemory(memory);
                return place.isPresent() && place.get().dimension().equals(level.dimension())
                    && body.blockPosition().distManhattan(place.get().pos()) > closeEnoughDist;
            }

            @Override
            protected void start(ServerLevel level, LivingEntity body, long now) {
                body.getBrain().getMemory(memory).ifPresent(place ->
                    body.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(place.pos(), speed, closeEnoughDist)));
            }
        };
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.SetLookAndInteract: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * A villager takes the nearest other villager awake within {@code interactionRange} blocks as the
 * one it interacts with, and forgets it when there is none (looking is not modelled).
 */
public class SetLookAndInteract extends Behavior<Villager> {
    private final int interactionRange;

    public SetLookAndInteract(int interactionRange) {
        super(Map.of());
        this.interactionRange = interactionRange;
    }

    @Override
    protected void start(ServerLevel level, Villager villager, long now) {
        Villager nearest = level.getEntitiesOfClass(Villager.class, villager.getBoundingBox().inflate(interactionRange),
                other -> other != villager && other.isAlive() && !other.isSleeping()
                    && other.distanceTo(villager) <= interactionRange)
            .stream().min(Comparator.comparingDouble(other -> other.distanceTo(villager))).orElse(null);
        villager.getBrain().setMemory(MemoryModuleType.INTERACTION_TARGET, nearest);
    }
}

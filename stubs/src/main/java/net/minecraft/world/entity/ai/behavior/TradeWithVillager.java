// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TradeWithVillager: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.npc.villager.Villager;

/** Two villagers that are interacting swap goods. */
public class TradeWithVillager extends Behavior<Villager> {
    public TradeWithVillager() {
        super(Map.of(MemoryModuleType.INTERACTION_TARGET, MemoryStatus.VALUE_PRESENT));
    }

    /** Starts only when the one the villager interacts with is another villager. */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
        return villager.getBrain().getMemory(MemoryModuleType.INTERACTION_TARGET)
            .filter(target -> target instanceof Villager && target != villager)
            .isPresent();
    }
}

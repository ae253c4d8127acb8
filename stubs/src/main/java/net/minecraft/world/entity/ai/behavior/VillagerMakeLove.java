// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.VillagerMakeLove: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.npc.villager.Villager;

/** Two grown villagers that are interacting make a child. */
public class VillagerMakeLove extends Behavior<Villager> {
    public VillagerMakeLove() {
        super(Map.of(MemoryModuleType.INTERACTION_TARGET, MemoryStatus.VALUE_PRESENT));
    }

    /** Starts only for a grown villager whose interaction target is another grown villager. */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
        return !villager.isBaby()
            && villager.getBrain().getMemory(MemoryModuleType.INTERACTION_TARGET)
                .filter(target -> target instanceof Villager other && other != villager && !other.isBaby())
                .isPresent();
    }
}

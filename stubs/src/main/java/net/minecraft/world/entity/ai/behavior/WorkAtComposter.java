// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.WorkAtComposter: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.npc.villager.Villager;

/** A farmer with a job site works at it when this starts. */
public class WorkAtComposter extends Behavior<Villager> {
    public WorkAtComposter() {
        super(Map.of(MemoryModuleType.JOB_SITE, MemoryStatus.VALUE_PRESENT));
    }

    @Override
    protected void start(ServerLevel level, Villager villager, long now) {
        useWorkstation(level, villager);
    }

    /** Composting itself is not modelled by this stand-in. */
    protected void useWorkstation(ServerLevel level, Villager villager) {
    }
}

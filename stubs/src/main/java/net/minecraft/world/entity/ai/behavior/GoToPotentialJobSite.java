// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.GoToPotentialJobSite: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.villager.Villager;

/** A villager walks to the job site it has in view, for at most a minute. */
public class GoToPotentialJobSite extends Behavior<Villager> {
    private final float speedModifier;

    public GoToPotentialJobSite(float speedModifier) {
        super(Map.of(MemoryModuleType.POTENTIAL_JOB_SITE, MemoryStatus.VALUE_PRESENT), 1200);
        this.speedModifier = speedModifier;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, Villager villager, long now) {
        return villager.getBrain().hasMemoryValue(MemoryModuleType.POTENTIAL_JOB_SITE);
    }

    /** Each tick the walk target is the site itself. */
    @Override
    protected void tick(ServerLevel level, Villager villager, long now) {
        villager.getBrain().getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).ifPresent(site ->
            villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(site.pos(), speedModifier, 1)));
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.HurtBySensor: only what this project uses (see README).
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * Senses what last hurt a body: its brain remembers the last hurt (HURT_BY) while the body
 * still counts it as its last, and forgets it after.
 */
public class HurtBySensor {
    public void tick(ServerLevel level, LivingEntity body) {
        doTick(level, body);
    }

    protected void doTick(ServerLevel level, LivingEntity body) {
        DamageSource last = body.getLastDamageSource();
        if (last != null) body.getBrain().setMemory(MemoryModuleType.HURT_BY, last);
        else body.getBrain().eraseMemory(MemoryModuleType.HURT_BY);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.WakeUp: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.schedule.Activity;

/** A sleeper gets up once its brain is no longer at rest (in the morning). */
public class WakeUp extends Behavior<LivingEntity> {
    public WakeUp() {
        super(Map.of());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, LivingEntity body) {
        return body.isSleeping() && !body.getBrain().isActive(Activity.REST);
    }

    @Override
    protected void start(ServerLevel level, LivingEntity body, long now) {
        body.stopSleeping();
    }
}

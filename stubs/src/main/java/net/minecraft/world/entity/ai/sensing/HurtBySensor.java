// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.HurtBySensor: only what this project uses (see README).
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Senses what last hurt a body. In this stand-in whoever deals the damage writes the body's
 * HURT_BY memory, so a tick has nothing more to sense; it is the point the mod hooks after.
 */
public class HurtBySensor {
    public void tick(ServerLevel level, LivingEntity body) {
        doTick(level, body);
    }

    protected void doTick(ServerLevel level, LivingEntity body) {
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: only what this project uses (see README).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;

/** A mob that walks to places; while led, it keeps near whoever holds its lead. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Whether the mob is fleeing: its brain is in the panic activity. */
    public boolean isPanicking() {
        return getBrain().isActive(Activity.PANIC);
    }

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        Entity holder = getLeashHolder();
        if (holder != null) {
            closeRangeLeashBehaviour(holder);
        }
    }

    /** What the mob does each tick while led by {@code leashHolder}; the stand-in has no lead physics, so nothing. */
    protected void closeRangeLeashBehaviour(Entity leashHolder) {
    }
}

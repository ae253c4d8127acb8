// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what this project uses (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** The mob walks to its living target and, in reach, strikes it ({@code Mob.doHurtTarget}) once every 20 ticks. */
public class MeleeAttackGoal extends Goal {
    /**
     * Hits come 20 ticks apart; Minecraft's goal uses that same delay between hits, but it also
     * takes a speed and a flag in its constructor.
     */
    private static final int INTERVAL = 20;

    protected final PathfinderMob mob;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void start() {
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        if (!mob.isWithinMeleeAttackRange(target)) {
            // This stub always walks at speed 1.0 and never turns the mob to look at its target,
            // as Minecraft's goal does.
            mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 0, 1.0);
        } else if (ticksUntilNextAttack == 0 && mob.level() instanceof ServerLevel level) {
            ticksUntilNextAttack = INTERVAL;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(level, target);
        }
    }
}

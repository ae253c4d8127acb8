// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.NearestAttackableTargetGoal: only what this project uses (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A mob with no living target takes the nearest living entity of a kind within its follow range (4 blocks up or down) as its target. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    private final Class<T> targetType;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType) {
        this.mob = mob;
        this.targetType = targetType;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target == null || !target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        mob.setTarget(mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range),
                entity -> entity != mob && entity.canBeSeenAsEnemy() && mob.distanceTo(entity) <= range)
            .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null));
    }
}

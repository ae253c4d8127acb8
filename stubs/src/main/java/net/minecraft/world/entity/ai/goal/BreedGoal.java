// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.BreedGoal: only what this project uses (see README).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

/**
 * An animal in love goes to the nearest animal of its kind in love within eight blocks; after
 * three seconds together within three blocks they make a baby.
 */
public class BreedGoal extends Goal {
    private static final double RANGE = 8.0;
    private static final int LOVE_TIME = 60;

    protected final Animal animal;
    private final double speedModifier;
    protected Animal partner;
    private int loveTime;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!animal.isInLove()) return false;
        partner = null;
        List<? extends Animal> near = animal.level().getEntitiesOfClass(animal.getClass(),
            animal.getBoundingBox().inflate(RANGE), other -> animal.canMate(other));
        for (Animal other : near) {
            if (partner == null || animal.distanceToSqr(other) < animal.distanceToSqr(partner)) partner = other;
        }
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return partner.isAlive() && partner.isInLove() && loveTime < LOVE_TIME;
    }

    @Override
    public void stop() {
        partner = null;
        loveTime = 0;
    }

    @Override
    public void tick() {
        animal.getNavigation().moveTo(partner.getX(), partner.getY(), partner.getZ(), 0, speedModifier);
        loveTime++;
        if (loveTime >= LOVE_TIME && animal.distanceToSqr(partner) < 9.0 && animal.level() instanceof ServerLevel level) {
            animal.spawnChildFromBreeding(level, partner);
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: only what this project uses (see README).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A mob with an age in ticks: below zero it is a baby growing up, above zero it waits before it
 * may breed again. Each server tick moves the age one step toward zero.
 */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    /** A new baby of this mob and {@code partner}, not yet in the level; null when none can be made. */
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        if (age < 0) {
            setAge(age + 1);
        } else if (age > 0) {
            setAge(age - 1);
        }
    }
}

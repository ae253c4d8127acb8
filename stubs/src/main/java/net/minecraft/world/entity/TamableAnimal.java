// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: only what this project uses (see README).
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** An animal that can be tamed. */
public abstract class TamableAnimal extends Animal {
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame) {
        this.tame = tame;
    }
}

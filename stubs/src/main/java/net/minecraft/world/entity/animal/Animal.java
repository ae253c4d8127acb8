// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what this project uses (see README).
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A breedable animal: fed, it is "in love" for a while (a countdown in ticks); two of a kind in
 * love make a baby (see {@link net.minecraft.world.entity.ai.goal.BreedGoal}).
 */
public abstract class Animal extends AgeableMob {
    private static final int LOVE_TICKS = 600;
    /** A baby's age: it grows up when its age reaches 0. */
    private static final int BABY_AGE = -24000;
    /** Ticks a parent waits before it may breed again. */
    private static final int BREED_WAIT = 6000;

    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    /** Falls in love; {@code player} is who fed it, or null. */
    public void setInLove(Player player) {
        inLove = LOVE_TICKS;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    /** Whether this and {@code other} are two animals of one kind, both in love. */
    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    /**
     * Makes a baby with {@code partner} where this animal stands, of the kind
     * {@link #getBreedOffspring} gives; both parents are out of love and wait before they breed again.
     */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        if (child == null) return;
        child.setAge(BABY_AGE);
        child.snapTo(getX(), getY(), getZ());
        setAge(BREED_WAIT);
        partner.setAge(BREED_WAIT);
        resetLove();
        partner.resetLove();
        level.addFreshEntityWithPassengers(child);
    }

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        if (inLove > 0) {
            inLove--;
        }
    }
}

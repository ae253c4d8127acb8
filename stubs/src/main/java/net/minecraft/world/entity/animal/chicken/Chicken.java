// Stand-in for Minecraft's net.minecraft.world.entity.animal.chicken.Chicken: only what this project uses (see README).
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * A chicken; fed, it breeds its own kind. A grown one lays an egg where it stands (through
 * {@link #spawnAtLocation}) every 6000 to 12000 ticks.
 */
public class Chicken extends Animal {
    /** Ticks until the next egg. */
    private int eggTime = nextEggTime();

    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
    }

    @Override
    public Chicken getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.CHICKEN.create(level, EntitySpawnReason.BREEDING);
    }

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        if (isAlive() && !isBaby() && --eggTime <= 0) {
            spawnAtLocation(level, new ItemStack(Items.EGG));
            eggTime = nextEggTime();
        }
    }

    private int nextEggTime() {
        return 6000 + random.nextInt(6000);
    }
}

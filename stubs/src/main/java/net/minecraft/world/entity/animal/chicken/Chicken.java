// Stand-in for Minecraft's net.minecraft.world.entity.animal.chicken.Chicken: only what this project uses (see README).
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A chicken; fed, it breeds its own kind. */
public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
    }

    @Override
    public Chicken getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.CHICKEN.create(level, EntitySpawnReason.BREEDING);
    }
}

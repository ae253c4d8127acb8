// Stand-in for Minecraft's net.minecraft.world.entity.animal.pig.Pig: only what this project uses (see README).
package net.minecraft.world.entity.animal.pig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A pig; fed, it breeds its own kind. */
public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
    }

    @Override
    public Pig getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.PIG.create(level, EntitySpawnReason.BREEDING);
    }
}

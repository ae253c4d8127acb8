// Stand-in for Minecraft's net.minecraft.world.entity.animal.bee.Bee: only what this project uses (see README).
package net.minecraft.world.entity.animal.bee;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A bee, with the hive it lives in (null when it has none). */
public class Bee extends Animal {
    private BlockPos hivePos;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    public BlockPos getHivePos() {
        return hivePos;
    }

    public void setHivePos(BlockPos hivePos) {
        this.hivePos = hivePos;
    }

    @Override
    public Bee getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.BEE.create(level, EntitySpawnReason.TRIGGERED);
    }
}

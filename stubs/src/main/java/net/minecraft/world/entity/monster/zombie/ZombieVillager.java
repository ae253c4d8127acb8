// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager: only what this project uses (see README).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A zombie villager: a villager a zombie killed, now a zombie itself. */
public class ZombieVillager extends Zombie {
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }
}

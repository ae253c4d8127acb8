// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie: only what this project uses (see README).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A zombie (what a villager killed by one may turn into). */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }
}

/*
 * Exposes Mob's goalSelector field through a mixin accessor, so mod code can reach a mob's goal
 * selector.
 */
package dev.garnorio.vaw.mixin

import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.goal.GoalSelector
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(Mob::class)
interface MobGoalsAccessor {
    @Accessor("goalSelector")
    fun vawGoalSelector(): GoalSelector
}

package dev.garnorio.vaw.mixin

import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.goal.TemptGoal
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

// Exposes the mob a TemptGoal belongs to.
@Mixin(TemptGoal::class)
internal interface TemptGoalAccessor {
    /**
     * The field name "mob" must match TemptGoal's own field. The result is never null here.
     */
    @Accessor("mob")
    fun vawMob(): Mob
}

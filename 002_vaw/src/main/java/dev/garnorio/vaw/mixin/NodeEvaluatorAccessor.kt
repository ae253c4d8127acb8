package dev.garnorio.vaw.mixin

import net.minecraft.world.entity.Mob
import net.minecraft.world.level.pathfinder.NodeEvaluator
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

// Exposes the mob a NodeEvaluator works for; null when none is set.
@Mixin(NodeEvaluator::class)
internal interface NodeEvaluatorAccessor {
    /**
     * The accessor target "mob" must name the field in NodeEvaluator. The return is nullable so
     * callers handle an unset mob.
     */
    @Accessor("mob")
    fun vawMob(): Mob?
}

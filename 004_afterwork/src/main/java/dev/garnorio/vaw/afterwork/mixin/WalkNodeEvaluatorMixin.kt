/*
 * Gives AfterWorkHooks the last word on each position's path type as the walk node evaluator
 * computes it. The hook receives the context, the coordinates and vanilla's result.
 */
package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Lets [AfterWorkHooks.nodeType] replace the path type the walk node evaluator reads
 * for a position; a null answer keeps vanilla's.
 */
@Mixin(WalkNodeEvaluator::class)
internal abstract class WalkNodeEvaluatorMixin {
    /**
     * RETURN injection: vanilla computes its type first, so the hook can weigh it or leave it
     * alone.
     */
    @Inject(method = ["getPathType"], at = [At("RETURN")], cancellable = true)
    private fun vawBesideACampfire(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        cir: CallbackInfoReturnable<PathType>,
    ) {
        val type = AfterWorkHooks.nodeType(context, x, y, z, cir.returnValue)
        // Only a non-null result replaces the value returned to the evaluator.
        if (type != null) cir.returnValue = type
    }
}

/*
 * Hooks the walking node evaluator's path type lookup so that villager path searches treat squares
 * held by other seated villagers as blocked, with OccupiedSeats making the decision.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.OccupiedSeats
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Turns squares held by seated villagers into blocked path nodes.
 */
@Mixin(WalkNodeEvaluator::class)
abstract class SeatPathingNodeMixin {
    @Inject(method = ["getPathType"], at = [At("RETURN")], cancellable = true)
    private fun vawOccupiedSeat(
        context: PathfindingContext, x: Int, y: Int, z: Int,
        cir: CallbackInfoReturnable<PathType>,
    ) {
        // Runs at return so the vanilla type is known; a null answer leaves that type as it was.
        OccupiedSeats.nodeType(context, x, y, z, cir.returnValue)?.let(cir::setReturnValue)
    }
}

/*
 * Adds two hooks on the return of WalkNodeEvaluator.getPathType that let OccupiedSeats and
 * FurniturePaths replace the path type computed for a block position. Each helper gets the current
 * return value and overrides it only by returning non-null. Both hooks run at the same point, so
 * either may see the other's replacement.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.FurniturePaths
import dev.garnorio.vaw.world.OccupiedSeats

import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Lets occupied seats and tall furniture override the path type vanilla computed
 * for a node.
 */
@Mixin(WalkNodeEvaluator::class)
abstract class SeatPathingNodeMixin {
    @Inject(method = ["getPathType"], at = [At("RETURN")], cancellable = true)
    private fun vawOccupiedSeat(context: PathfindingContext, x: Int, y: Int, z: Int, cir: CallbackInfoReturnable<PathType>) {
        // A null from OccupiedSeats means leave the type as it stands.
        val occupied = OccupiedSeats.nodeType(context, x, y, z, cir.returnValue) ?: return
        cir.returnValue = occupied
    }

    @Inject(method = ["getPathType"], at = [At("RETURN")], cancellable = true)
    private fun vawTallFurniture(context: PathfindingContext, x: Int, y: Int, z: Int, cir: CallbackInfoReturnable<PathType>) {
        // Same contract as the seat hook: null keeps the current type, anything else replaces it.
        val tall = FurniturePaths.nodeType(context, x, y, z, cir.returnValue) ?: return
        cir.returnValue = tall
    }
}

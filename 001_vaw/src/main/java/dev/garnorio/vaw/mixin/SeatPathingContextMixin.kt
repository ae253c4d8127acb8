/*
 * Runs after each PathfindingContext constructor finishes and hands OccupiedSeats the new context
 * together with the mob it serves, so later node checks that receive only the context can tell
 * whose search it is.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.OccupiedSeats

import net.minecraft.world.entity.Mob
import net.minecraft.world.level.CollisionGetter
import net.minecraft.world.level.pathfinder.PathfindingContext

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Tells the seat tracker which mob a path is being computed for. */
@Mixin(PathfindingContext::class)
abstract class SeatPathingContextMixin {
    @Inject(method = ["<init>"], at = [At("TAIL")])
    private fun vawSeatsSearchFor(level: CollisionGetter, mob: Mob, ci: CallbackInfo) {
        OccupiedSeats.searching(this as PathfindingContext, mob)
    }
}

package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.ModTiming
import dev.garnorio.vaw.world.Transport
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Lets `Transport` overrule the path type the walk evaluator reports for the mob it is pathing.
 * A `null` answer keeps vanilla's.
 */
@Mixin(WalkNodeEvaluator::class)
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER")
abstract class LeashPathingMixin {
    /**
     * The full descriptor pins the overload taking a pathfinding context and block coordinates.
     */
    @Inject(
        method = [
            "getPathType(" +
                "Lnet/minecraft/world/level/pathfinder/PathfindingContext;" +
                "III)Lnet/minecraft/world/level/pathfinder/PathType;",
        ],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun vawPathThroughWhileLed(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        ci: CallbackInfoReturnable<PathType>,
    ) {
        // Bails out before timing or any lookup whenever Transport has nothing in hand.
        if (Transport.idle()) return
        val started = ModTiming.start()
        // Without a mob there is nothing to overrule; vanilla answers.
        val mob = (this as NodeEvaluatorAccessor).vawMob()
        if (mob != null) {
            // Only a non-null answer replaces vanilla's path type.
            Transport.pathTypeThrough(context, mob, x, y, z)?.let {
                ci.returnValue = it
            }
        }
        // Reached on every path after start, including when no mob is set, so timing stays paired.
        ModTiming.stop(started)
    }
}

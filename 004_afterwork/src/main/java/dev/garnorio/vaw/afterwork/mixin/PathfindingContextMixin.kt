/*
 * Feeds path searches into AfterWorkHooks. Each context is reported with its mob once it is built.
 * Later per-block path type reads through that same context go past the hook, which may swap
 * vanilla's answer.
 */
package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.CollisionGetter
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Tells [AfterWorkHooks] about each new path search, and lets it replace the path type
 * read from a block state.
 *
 * See [AfterWorkHooks.onPathSearch] and [AfterWorkHooks.pathType].
 */
@Mixin(PathfindingContext::class)
internal abstract class PathfindingContextMixin {
    /**
     * TAIL of the constructor, so the context's fields are already set when the hook receives it.
     */
    @Inject(method = ["<init>"], at = [At("TAIL")])
    private fun vawSearchFor(
        level: CollisionGetter,
        mob: Mob,
        ci: CallbackInfo,
    ) {
        // The level argument is not forwarded; the hook gets only the context and the mob.
        AfterWorkHooks.onPathSearch(this as PathfindingContext, mob)
    }

    /**
     * At RETURN, so vanilla's type is already computed and handed to the hook.
     */
    @Inject(method = ["getPathTypeFromState"], at = [At("RETURN")], cancellable = true)
    private fun vawCampfireIsFire(
        x: Int,
        y: Int,
        z: Int,
        cir: CallbackInfoReturnable<PathType>,
    ) {
        // Passes the same context object that vawSearchFor reported, together with vanilla's
        // answer.
        val type = AfterWorkHooks.pathType(this as PathfindingContext, x, y, z, cir.returnValue)
        // A null answer means no override, and vanilla's type stands.
        if (type != null) cir.returnValue = type
    }
}

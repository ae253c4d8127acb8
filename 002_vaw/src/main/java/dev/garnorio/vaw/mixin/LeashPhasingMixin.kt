/*
 * Intercepts BlockStateBase.getCollisionShape at its head. While Transport is active, it asks
 * whether the querying entity may phase through this block state. If so, it returns an empty shape
 * before vanilla computes one, with ModTiming bracketing the work.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.ModTiming
import dev.garnorio.vaw.world.Transport
import net.minecraft.core.BlockPos
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.EntityCollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Gives a block an empty collision shape for an entity that `Transport` lets phase through it.
 * Queries without an entity keep vanilla's shape.
 */
@Mixin(BlockBehaviour.BlockStateBase::class)
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER")
abstract class LeashPhasingMixin {
    @Inject(
        method = [
            "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;" +
                "Lnet/minecraft/core/BlockPos;" +
                "Lnet/minecraft/world/phys/shapes/CollisionContext;)" +
                "Lnet/minecraft/world/phys/shapes/VoxelShape;",
        ],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun vawPhaseWhileLed(
        level: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
        ci: CallbackInfoReturnable<VoxelShape>,
    ) {
        // When Transport is idle nothing is timed and vanilla runs untouched.
        if (Transport.idle()) return
        val started = ModTiming.start()
        // Only an EntityCollisionContext carries an entity. Any other context yields null here, as
        // does a context without an entity.
        val entity = (context as? EntityCollisionContext)?.entity
        // Setting the return value cancels the call, so the block's real shape is not computed for
        // this query.
        if (entity != null && Transport.phasesThrough(entity, this as BlockState)) ci.setReturnValue(Shapes.empty())
        ModTiming.stop(started)
    }
}

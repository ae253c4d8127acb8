package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.core.BlockPos
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Lets a block state that would otherwise fail `canSurvive` stay when
 * [AfterWorkHooks.standsOnSlab] accepts its place.
 *
 * `canSurvive` lives on `BlockStateBase`, not `Block`.
 */
@Mixin(BlockBehaviour.BlockStateBase::class)
internal abstract class MealOnSlabMixin {
    /**
     * Injected at RETURN so vanilla's answer is known first; a false may become true, but a true
     * is never turned false.
     */
    @Inject(method = ["canSurvive"], at = [At("RETURN")], cancellable = true)
    private fun vawMealOnSlab(level: LevelReader, pos: BlockPos, cir: CallbackInfoReturnable<Boolean>) {
        // The cast relies on every BlockStateBase instance at runtime being a BlockState.
        if (!cir.returnValue && AfterWorkHooks.standsOnSlab(this as BlockState, level, pos)) {
            cir.returnValue = true
        }
    }
}

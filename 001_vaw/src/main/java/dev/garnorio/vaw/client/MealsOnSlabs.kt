package dev.garnorio.vaw.client

import java.util.function.Predicate
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter
import net.minecraft.client.renderer.block.BlockAndTintGetter
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.RandomSource
import net.minecraft.world.level.block.SlabBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.IntegerProperty
import net.minecraft.world.level.block.state.properties.SlabType

/**
 * Lowers a meal block, such as a cake, sitting on a bottom slab by half a block, so it comes to
 * rest on the slab instead of hovering over the air beneath it.
 */
object MealsOnSlabs {
    /** Integer property names counting how much of a meal is left. */
    private val PORTIONS = setOf("bites", "servings")

    /**
     * A bottom slab's top face is half a block up, so the meal drops exactly onto it.
     */
    private const val DROP = 0.5f

    fun register() {
        ModelLoadingPlugin.register { pluginContext ->
            pluginContext.modifyBlockModelAfterBake().register(
                ModelModifier.WRAP_PHASE,
                ModelModifier.AfterBakeBlock { model, context ->
                    if (isMeal(context.state())) Lowered(model) else model
                },
            )
        }
    }

    /** Whether the block has a [portion][PORTIONS] property. */
    private fun isMeal(state: BlockState): Boolean =
        state.properties.any { it is IntegerProperty && it.name in PORTIONS }

    /** Whether the block below is a *bottom* slab, the upper half being a different thing. */
    private fun onSlab(level: BlockAndTintGetter, pos: BlockPos): Boolean {
        val below = level.getBlockState(pos.below())
        // Only a bottom slab leaves a gap; top and double slabs already fill the upper half.
        return below.block is SlabBlock && below.getValue(SlabBlock.TYPE) == SlabType.BOTTOM
    }

    /**
     * Every state of a meal block is wrapped. Whether to lower it is decided per position each
     * time quads are emitted.
     */
    private class Lowered(wrapped: BlockStateModel) : WrapperBlockStateModel(wrapped) {
        override fun emitQuads(
            emitter: QuadEmitter,
            level: BlockAndTintGetter,
            pos: BlockPos,
            state: BlockState,
            random: RandomSource,
            cullTest: Predicate<Direction>,
        ) {
            if (!onSlab(level, pos)) {
                super.emitQuads(emitter, level, pos, state, random, cullTest)
                return
            }
            // Shifts all four vertices of every emitted quad down by DROP. Returning true keeps
            // the quad rather than dropping it.
            emitter.pushTransform {
                for (vertex in 0 until 4) {
                    it.pos(vertex, it.x(vertex), it.y(vertex) - DROP, it.z(vertex))
                }
                true
            }
            super.emitQuads(emitter, level, pos, state, random, cullTest)
            // Pops the transform straight after emitting, so later models are not lowered too.
            emitter.popTransform()
        }

        // Emitted geometry is keyed by this, so lowered and unlowered variants need distinct keys.
        override fun createGeometryKey(
            level: BlockAndTintGetter,
            pos: BlockPos,
            state: BlockState,
            random: RandomSource,
        ): Any? =
            super.createGeometryKey(level, pos, state, random)
                ?.let { if (onSlab(level, pos)) LoweredKey(it) else it }
    }

    /**
     * As a data class, two lowered keys compare equal when their wrapped keys do, yet never equal
     * to an unlowered key.
     */
    private data class LoweredKey(val wrapped: Any)
}

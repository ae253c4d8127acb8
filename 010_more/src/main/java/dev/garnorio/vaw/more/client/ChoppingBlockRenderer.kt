/*
 * Renders a chopping block entity in two steps: extractRenderState copies what is needed into a
 * ChoppingBlockRenderState, and submit draws from that state alone. The log is rebuilt as a moving
 * block state that borrows the client level's biome, lighting and light engine, so it exists only
 * when the entity is in a ClientLevel. The axe is resolved to an item model on each extraction,
 * lit from the block above, and drawn in a pushed pose shaped by placeAxe.
 */
package dev.garnorio.vaw.more.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.garnorio.vaw.more.lumberjack.ChoppingBlockEntity
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
import net.minecraft.client.renderer.feature.ModelFeatureRenderer
import net.minecraft.client.renderer.item.ItemModelResolver
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.phys.Vec3

/**
 * Draws the chopping block's log and the axe resting on it.
 */
class ChoppingBlockRenderer(context: BlockEntityRendererProvider.Context) :
    BlockEntityRenderer<ChoppingBlockEntity, ChoppingBlockRenderState> {

    private val itemModelResolver: ItemModelResolver = context.itemModelResolver()

    override fun createRenderState(): ChoppingBlockRenderState = ChoppingBlockRenderState()

    override fun extractRenderState(
        blockEntity: ChoppingBlockEntity,
        state: ChoppingBlockRenderState,
        partialTicks: Float,
        cameraPosition: Vec3,
        breakProgress: ModelFeatureRenderer.CrumblingOverlay?,
    ) {
        // The base extraction runs first, and its state.lightCoords is the axe's fallback light
        // below.
        super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress)

        // This is null when the level is absent or is not a ClientLevel, which leaves the log null
        // and makes the axe use the base light.
        val level = blockEntity.level as? ClientLevel
        val pos = blockEntity.blockPos

        // The log, extracted against the client level; without one there is no log to draw.
        state.log = level?.let {
            MovingBlockRenderState().apply {
                randomSeedPos = pos
                blockPos = pos
                blockState = blockEntity.log.defaultBlockState()
                biome = it.getBiome(pos)
                cardinalLighting = it.cardinalLighting()
                lightEngine = it.lightEngine
            }
        }

        // This fills state.axe for the FIXED display context, with the packed position truncated
        // to its low 32 bits as the seed. An empty axe leaves state.axe empty, which submit
        // checks.
        itemModelResolver.updateForTopItem(
            state.axe,
            blockEntity.axe,
            ItemDisplayContext.FIXED,
            level,
            null,
            pos.asLong().toInt(),
        )
        // Light is sampled one block up because the axe sits at AXE_Y 1.2, above the log's top
        // face.
        state.axeLight = level?.let { Rendering.light(it, pos.above()) } ?: state.lightCoords
    }

    override fun submit(
        state: ChoppingBlockRenderState,
        poseStack: PoseStack,
        submitNodeCollector: SubmitNodeCollector,
        camera: CameraRenderState,
    ) {
        state.log?.let { Rendering.submitBlock(submitNodeCollector, poseStack, it) }

        if (state.axe.isEmpty) return

        // Pushing and popping keeps placeAxe's transforms from reaching anything submitted after
        // the axe.
        poseStack.pushPose()
        placeAxe(poseStack)
        state.axe.submit(poseStack, submitNodeCollector, state.axeLight, OverlayTexture.NO_OVERLAY, 0)
        poseStack.popPose()
    }

    companion object {
        // Where the axe rests: over the log, leaning forward like a worked tool.
        private const val AXE_X = 0.5f
        private const val AXE_Y = 1.2f
        private const val AXE_Z = 0.5f
        private const val AXE_TURN = 30f
        private const val AXE_STAND = 135f
        private const val AXE_LEAN = 40f
        private const val AXE_SCALE = 0.85f

        /**
         * Positions the resting axe.
         */
        fun placeAxe(poseStack: PoseStack) {
            poseStack.translate(AXE_X, AXE_Y, AXE_Z)
            Rendering.rotate(poseStack, Axis.YP, AXE_TURN)
            // Both angles go into one rotation of 135 + 40 = 175 degrees about Z, applied after
            // the 30-degree Y turn and pivoting on the translated point.
            Rendering.rotate(poseStack, Axis.ZP, AXE_STAND + AXE_LEAN)
            poseStack.scale(AXE_SCALE, AXE_SCALE, AXE_SCALE)
        }
    }
}

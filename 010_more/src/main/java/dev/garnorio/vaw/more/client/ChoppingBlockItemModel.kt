package dev.garnorio.vaw.more.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import com.mojang.serialization.MapCodec
import dev.garnorio.vaw.more.lumberjack.ChoppingBlock
import dev.garnorio.vaw.more.mixin.ItemStackRenderStateAccessor
import dev.garnorio.vaw.more.mixin.LayerRenderStateAccessor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.item.ItemModel
import net.minecraft.client.renderer.item.ItemModelResolver
import net.minecraft.client.renderer.item.ItemStackRenderState
import net.minecraft.client.resources.model.ResolvableModel
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.ItemOwner
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import org.joml.Matrix4f
import org.joml.Matrix4fc

/**
 * Draws the chopping block item as its log with the axe placed on it, the way the block renderer
 * places it.
 */
object ChoppingBlockItemModel : ItemModel {
    /** The id this model is registered under. */
    val ID: Identifier = Identifier.fromNamespaceAndPath("vaw_more", "chopping_block")

    override fun update(
        state: ItemStackRenderState,
        stack: ItemStack,
        resolver: ItemModelResolver,
        displayContext: ItemDisplayContext,
        level: ClientLevel?,
        owner: ItemOwner?,
        seed: Int
    ) {
        // Adds this model to the state's identity, so states for different models do not compare
        // equal.
        state.appendModelIdentityElement(this)

        val axe = ItemStack(ChoppingBlock.AXE)

        // May be empty; no log layers are added then.
        val log = ItemStack(ChoppingBlock.logOf(stack).asItem())

        // Layers are told apart by the active count before and after each append, so the log must
        // go first.
        val logLayers = appended(state) {
            if (!log.isEmpty) resolver.appendItemLayers(state, log, displayContext, level, owner, seed)
        }
        val axeLayers = appended(state) { resolver.appendItemLayers(state, axe, displayContext, level, owner, seed) }

        // the axe is drawn with the log's view transform
        val view = logLayers.firstOrNull()?.let { (it as LayerRenderStateAccessor).vawItemTransform() } ?: return

        // the axe's own fixed-display transform, applied on top of its placement
        fixed.clear()
        // The scratch state was just cleared, so its layers start at index 0.
        resolver.appendItemLayers(fixed, axe, ItemDisplayContext.FIXED, level, owner, seed)
        val axeFixed = layers(fixed, 0).firstOrNull()?.let { (it as LayerRenderStateAccessor).vawItemTransform() }
            ?: return
        // Turns the transform into a matrix by applying it to a fresh pose; false picks the
        // right-hand form.
        val axeTransform = PoseStack().apply { axeFixed.apply(false, last()) }.last().pose()

        val inSlot = displayContext == ItemDisplayContext.GUI
        val place = if (inSlot) SLOT_PLACE else PLACE

        if (inSlot) {
            // Only the log is shrunk here; the axe gets the same fit in the loop below, after its
            // placement.
            for (layer in logLayers) (layer as LayerRenderStateAccessor).vawLocalTransform().mulLocal(SLOT_FIT)
        }

        for (layer in axeLayers) {
            layer.setItemTransform(view)
            // mulLocal multiplies on the left, so the axe's fixed transform applies first, then
            // the placement, then the slot fit.
            val local = (layer as LayerRenderStateAccessor).vawLocalTransform().mulLocal(axeTransform).mulLocal(place)
            if (inSlot) local.mulLocal(SLOT_FIT)
        }
    }

    /**
     * Has no fields, so a unit codec is enough; bake ignores the transformation and returns the
     * single model.
     */
    object Unbaked : ItemModel.Unbaked {
        val CODEC: MapCodec<Unbaked> = MapCodec.unit(this)

        override fun bake(context: ItemModel.BakingContext, transformation: Matrix4fc): ItemModel =
            ChoppingBlockItemModel

        /**
         * Nothing to resolve, since the log and axe layers come from the resolver at update time.
         */
        override fun resolveDependencies(resolver: ResolvableModel.Resolver) {}

        override fun type(): MapCodec<Unbaked> = CODEC
    }

    /** Turn of the axe about the vertical axis in the slot view, in degrees. */
    private const val TURN = 90f

    /** Lift of the axe in the slot view. */
    private const val RAISE = 0.12f

    /** A scratch state for reading the axe's fixed-display transform; cleared before each use. */
    private val fixed = ItemStackRenderState()

    /**
     * The axe's placement on the log, as the block renderer puts it; the slot version is first
     * raised and turned about the block's centre.
     */
    private val SLOT_PLACE = PoseStack().apply {
        // Turns about the block's centre; the lift is not undone, so the axe ends raised by RAISE.
        translate(0.5f, RAISE, 0.5f)
        Rendering.rotate(this, Axis.YP, TURN)
        translate(-0.5f, 0f, -0.5f)
        ChoppingBlockRenderer.placeAxe(this)
    }.last().pose()
    private val PLACE = PoseStack().apply { ChoppingBlockRenderer.placeAxe(this) }.last().pose()

    /** Shrinks the model about its centre to fit an inventory slot. */
    private val SLOT_FIT = Matrix4f().translate(0.5f, 0.5f, 0.5f).scale(0.72f)
        .translate(-0.5f, -0.78f, -0.5f)

    /** Runs [append] and hands back just the layers it added. */
    private inline fun appended(
        state: ItemStackRenderState,
        append: () -> Unit
    ): List<ItemStackRenderState.LayerRenderState> {
        val from = (state as ItemStackRenderStateAccessor).vawActiveLayerCount()

        append()

        return layers(state, from)
    }

    /** The layers of [state] from [from] up to its active layer count. */
    private fun layers(state: ItemStackRenderState, from: Int): List<ItemStackRenderState.LayerRenderState> {
        val accessor = state as ItemStackRenderStateAccessor

        // A view of the layer array, cut off at the active count so unused layers stay out.
        return accessor.vawLayers().asList().subList(from, accessor.vawActiveLayerCount())
    }
}

/*
 * Mixin accessor that gives read access to two private fields of a single layer's render state:
 * its item transform and its local transform, held as a JOML Matrix4f.
 */
package dev.garnorio.vaw.more.mixin

import net.minecraft.client.renderer.item.ItemStackRenderState
import net.minecraft.client.resources.model.cuboid.ItemTransform
import org.joml.Matrix4f
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(ItemStackRenderState.LayerRenderState::class)
internal interface LayerRenderStateAccessor {
    @Accessor("itemTransform")
    fun vawItemTransform(): ItemTransform

    @Accessor("localTransform")
    fun vawLocalTransform(): Matrix4f
}

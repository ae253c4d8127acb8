/*
 * Mixin accessor that gives read access to an item stack render state's private layer array and
 * its count of active layers.
 */
package dev.garnorio.vaw.more.mixin

import net.minecraft.client.renderer.item.ItemStackRenderState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(ItemStackRenderState::class)
internal interface ItemStackRenderStateAccessor {
    @Accessor("layers")
    fun vawLayers(): Array<ItemStackRenderState.LayerRenderState>

    @Accessor("activeLayerCount")
    fun vawActiveLayerCount(): Int
}

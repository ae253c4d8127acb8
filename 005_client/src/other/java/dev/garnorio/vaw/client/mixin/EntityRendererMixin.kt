/*
 * Hooks the renderer's culling-box lookup after it returns, so the box used for culling any entity
 * becomes whatever FishingLines.cullingBox derives from that entity and the renderer's own box.
 */
package dev.garnorio.vaw.client.mixin

import dev.garnorio.vaw.client.FishingLines
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(EntityRenderer::class)
abstract class EntityRendererMixin {
    /**
     * Setting a return value from an injector needs cancellable = true, or the assignment below
     * throws at runtime.
     */
    @Inject(method = ["getBoundingBoxForCulling"], at = [At("RETURN")], cancellable = true)
    private fun vawCullWithFishingLine(entity: Entity, partialTicks: Float, cir: CallbackInfoReturnable<AABB>) {
        val returnValue = cir.returnValue
        cir.returnValue = FishingLines.cullingBox(entity, returnValue)
    }
}

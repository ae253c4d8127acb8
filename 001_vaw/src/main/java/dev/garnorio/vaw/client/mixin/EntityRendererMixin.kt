/*
 * Lets FishingLines replace the box the entity renderer tests against the view for culling, after
 * the vanilla box is computed.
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

/**
 * Culling for fishing lines: the entity's culling box is widened by FishingLines.
 */
@Mixin(EntityRenderer::class)
abstract class EntityRendererMixin {

    /**
     * RETURN runs after vanilla has built its box, and cancellable is needed because setting the
     * return value cancels the call.
     */
    @Inject(method = ["getBoundingBoxForCulling"], at = [At("RETURN")], cancellable = true)
    private fun vawCullWithFishingLine(entity: Entity, cir: CallbackInfoReturnable<AABB>) {
        cir.returnValue = FishingLines.cullingBox(entity, cir.returnValue)
    }
}

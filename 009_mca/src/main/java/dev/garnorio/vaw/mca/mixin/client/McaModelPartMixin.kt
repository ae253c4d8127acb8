/*
 * At the end of `ModelPart.translateAndRotate`, the part and its pose stack go to
 * `McaRestPoses.afterTranslate`. This hook fires for every model part, not only MCA's.
 */
package dev.garnorio.vaw.mca.mixin.client

import com.mojang.blaze3d.vertex.PoseStack

import dev.garnorio.vaw.mca.client.McaRestPoses

import net.minecraft.client.model.geom.ModelPart

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(ModelPart::class)
abstract class McaModelPartMixin {
    @Inject(method = ["translateAndRotate"], at = [At("TAIL")])
    private fun vawTurnLyingPart(poseStack: PoseStack, ci: CallbackInfo) {
        // By this point the part's own translation and rotation are already on `poseStack`, so
        // anything applied here stacks on top of them.
        McaRestPoses.afterTranslate(this as ModelPart, poseStack)
    }
}

/*
 * Runs at the end of every ModelPart.translateAndRotate, so the four pose helpers get the part
 * along with a stack that already holds its own translation and rotation.
 */
package dev.garnorio.vaw.client.mixin

import com.mojang.blaze3d.vertex.PoseStack
import dev.garnorio.vaw.client.PackLeans
import dev.garnorio.vaw.client.PackLying
import dev.garnorio.vaw.client.PackSeats
import dev.garnorio.vaw.client.RestPoses
import net.minecraft.client.model.geom.ModelPart
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Applies the pack seat, lean, lying and rest poses after each part's translateAndRotate().
 */
@Mixin(ModelPart::class)
abstract class ModelPartMixin {

    @Inject(method = ["translateAndRotate"], at = [At("TAIL")])
    private fun vawSeatPackVillager(poseStack: PoseStack, ci: CallbackInfo) {
        val part = this as ModelPart
        // Each helper sees the stack as the helpers before it left it, so this order decides how
        // their transforms combine.
        PackSeats.afterTranslate(part, poseStack)
        PackLeans.afterTranslate(part, poseStack)
        PackLying.afterTranslate(part, poseStack)
        RestPoses.afterTranslate(part, poseStack)
    }
}

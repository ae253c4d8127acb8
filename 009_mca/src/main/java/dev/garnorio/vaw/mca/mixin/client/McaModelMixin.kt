/*
 * When `setupAnim` on `VillagerEntityBaseModelMCA` ends, the model and its render state go to
 * `McaRestPoses.afterSetupAnim`. That call therefore sees the parts as MCA has already posed them.
 */
package dev.garnorio.vaw.mca.mixin.client

import dev.garnorio.vaw.mca.client.McaRestPoses

import net.conczin.mca.client.model.VillagerEntityBaseModelMCA
import net.conczin.mca.client.render.VillagerRenderState

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(VillagerEntityBaseModelMCA::class)
abstract class McaModelMixin {
    /**
     * The descriptor pins the overload that takes `VillagerRenderState`, and `TAIL` makes MCA's
     * own posing run first.
     */
    @Inject(method = ["setupAnim(Lnet/conczin/mca/client/render/VillagerRenderState;)V"], at = [At("TAIL")])
    private fun vawRestPose(state: VillagerRenderState, ci: CallbackInfo) {
        McaRestPoses.afterSetupAnim(this as VillagerEntityBaseModelMCA, state)
    }
}

package dev.garnorio.vaw.client.mixin

import dev.garnorio.vaw.client.RestPoses
import dev.garnorio.vaw.client.VillagerArms
import net.minecraft.client.model.npc.VillagerModel
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Hides the arms behind a held tool and reshapes the model to the rest pose. */
@Mixin(VillagerModel::class)
abstract class VillagerModelMixin {
    /** At TAIL, after vanilla has set every part's angles for this frame. */
    @Inject(method = ["setupAnim(Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;)V"], at = [At("TAIL")])
    private fun vawRestPose(state: VillagerRenderState, ci: CallbackInfo) {
        val model = this as VillagerModelAccessor
        VillagerArms.afterSetupAnim(model, state)
        RestPoses.afterSetupAnim(model, state)
    }
}

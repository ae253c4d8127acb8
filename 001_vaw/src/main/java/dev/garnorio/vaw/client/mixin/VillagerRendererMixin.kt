package dev.garnorio.vaw.client.mixin

import dev.garnorio.vaw.client.FishingLines
import dev.garnorio.vaw.client.RestPoses
import dev.garnorio.vaw.client.WorkingTools
import net.minecraft.client.renderer.entity.VillagerRenderer
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Carries the working tool, the rest pose and the fishing line into the villager's render state. */
@Mixin(VillagerRenderer::class)
abstract class VillagerRendererMixin {
    /** At TAIL, so the vanilla fields (baby, held item) are already filled in. */
    @Inject(
        method = [
            "extractRenderState(Lnet/minecraft/world/entity/npc/villager/Villager;Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;F)V"
        ],
        at = [At("TAIL")]
    )
    private fun vawExtract(villager: Villager, state: VillagerRenderState, partialTicks: Float, ci: CallbackInfo) {
        WorkingTools.extract(villager, state, partialTicks)
        RestPoses.extract(villager, state)
        FishingLines.extract(villager, state, partialTicks)
    }
}

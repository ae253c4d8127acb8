/*
 * After MCA's renderer fills a `VillagerRenderState` from a mob, `McaHands.extract` and then
 * `McaRestPoses.extract` each write to the same state object. The frame's `partialTicks` is not
 * passed to either call.
 */
package dev.garnorio.vaw.mca.mixin.client

import dev.garnorio.vaw.mca.client.McaHands
import dev.garnorio.vaw.mca.client.McaRestPoses

import net.conczin.mca.client.render.VillagerLikeEntityMCARenderer
import net.conczin.mca.client.render.VillagerRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Mob

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Lets [McaHands] and [McaRestPoses] add to the render state after MCA has extracted it. */
@Mixin(VillagerLikeEntityMCARenderer::class)
abstract class McaRendererMixin {
    @Inject(
        method = [
            "extractRenderState(Lnet/minecraft/world/entity/Mob;Lnet/conczin/mca/client/render/VillagerRenderState;F)V"
        ],
        at = [At("TAIL")]
    )
    /**
     * `TAIL` ensures MCA's own extraction has already filled `state` before either call adds to
     * it.
     */
    private fun vawWorkingToolInHand(entity: Mob, state: VillagerRenderState, partialTicks: Float, ci: CallbackInfo) {
        // Hands run first, so if both calls set the same field of `state`, the value from
        // `McaRestPoses` is the one kept.
        McaHands.extract(entity, state)
        // The cast only widens `Mob` to `Entity` to suit `McaRestPoses.extract`'s parameter.
        McaRestPoses.extract(entity as Entity, state)
    }
}

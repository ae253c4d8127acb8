/*
 * After animation setup, hides the model part from vawArms while WorkingTools.inHands holds,
 * showing it otherwise.
 */
package dev.garnorio.vaw.client

import dev.garnorio.vaw.client.mixin.VillagerModelAccessor
import net.minecraft.client.renderer.entity.state.VillagerRenderState

object VillagerArms {
    fun afterSetupAnim(model: VillagerModelAccessor, state: VillagerRenderState) {
        model.vawArms().visible = !WorkingTools.inHands(state)
    }
}

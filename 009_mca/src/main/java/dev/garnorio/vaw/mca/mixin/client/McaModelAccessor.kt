/*
 * Generates a getter that reads `VillagerEntityBaseModelMCA`'s `receivesDeferredAnimationPose`
 * field.
 */
package dev.garnorio.vaw.mca.mixin.client

import net.conczin.mca.client.model.VillagerEntityBaseModelMCA

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(VillagerEntityBaseModelMCA::class)
interface McaModelAccessor {
    /**
     * The name must match the field exactly. Only a getter is declared, so the field can be read
     * but not set.
     */
    @Accessor("receivesDeferredAnimationPose")
    fun vawReceivesDeferredAnimationPose(): Boolean
}

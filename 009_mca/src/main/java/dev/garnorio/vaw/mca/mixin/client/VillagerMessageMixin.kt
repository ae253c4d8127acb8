/*
 * At the head of `handleVillagerMessage`, each message goes to `VoiceOnlyLines.handle`. A true
 * result cancels MCA's handling, and a false result lets it run as usual.
 */
package dev.garnorio.vaw.mca.mixin.client

import dev.garnorio.vaw.mca.client.VoiceOnlyLines

import net.conczin.mca.network.ClientHandlerImpl
import net.conczin.mca.network.s2c.VillagerMessage

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Skips MCA's own handling of a villager message when [VoiceOnlyLines] has handled it.
 */
@Mixin(ClientHandlerImpl::class)
abstract class VillagerMessageMixin {

    @Inject(method = ["handleVillagerMessage"], at = [At("HEAD")], cancellable = true)
    private fun vawVoiceOnly(message: VillagerMessage, ci: CallbackInfo) {
        // `handle` runs for every incoming message, so any work it does happens even when it
        // returns false.
        if (VoiceOnlyLines.handle(message)) ci.cancel()
    }
}

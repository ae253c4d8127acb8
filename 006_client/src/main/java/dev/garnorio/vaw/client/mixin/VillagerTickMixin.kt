/*
 * Runs Swings.tick once per villager tick, after the vanilla tick body has finished.
 */
package dev.garnorio.vaw.client.mixin

import dev.garnorio.vaw.client.world.Swings
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Calls [Swings.tick] at the end of each villager tick.
 */
@Mixin(Villager::class)
abstract class VillagerTickMixin {

    @Inject(method = ["tick"], at = [At("TAIL")])
    private fun vawTickSwing(ci: CallbackInfo) {
        // Mixin merges this class into Villager, so the cast is valid at runtime.
        Swings.tick(this as Villager)
    }
}

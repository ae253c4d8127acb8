package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.VillagerHooks
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.storage.ValueOutput
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Cancels saving the mod's error icon entities, so they never persist across a world reload.
 * Targets vanilla [Entity]; the icon check fails for all ordinary entities.
 */
@Mixin(Entity::class)
abstract class EntitySaveMixin {
    /**
     * At HEAD, so an icon never reaches vanilla's save checks and is left out of chunk saves.
     */
    @Inject(method = ["shouldBeSaved"], at = [At("HEAD")], cancellable = true)
    private fun vawSkipIconSave(cir: CallbackInfoReturnable<Boolean>) {
        if (VillagerHooks.isErrorIcon(this as Entity)) cir.setReturnValue(false)
    }

    /** Same guarantee for the passenger-save path. */
    @Inject(method = ["saveAsPassenger"], at = [At("HEAD")], cancellable = true)
    private fun vawSkipIconPassengerSave(
        output: ValueOutput,
        cir: CallbackInfoReturnable<Boolean>,
    ) {
        // Without this, an icon riding another entity could still be written out along with its
        // vehicle.
        if (VillagerHooks.isErrorIcon(this as Entity)) cir.setReturnValue(false)
    }
}

package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Butchery
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

// Lets Butchery take a shearing drop before it spawns; a taken entity is not added to the level.
@Mixin(ServerLevel::class)
internal abstract class ShearingSpawnMixin {
    @Inject(method = ["addFreshEntity"], at = [At("HEAD")], cancellable = true)
    private fun vawTakeShearingSpawn(entity: Entity, cir: CallbackInfoReturnable<Boolean>) {
        // Cancelling at HEAD with false skips the whole spawn, so callers see the entity as not
        // added. This check runs before the level is touched.
        if (Butchery.takeShearingDrop(entity)) cir.returnValue = false
    }
}

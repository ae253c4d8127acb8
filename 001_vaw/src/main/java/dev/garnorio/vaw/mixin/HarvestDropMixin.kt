/*
 * Intercepts the head of Entity.spawnAtLocation for living entities. When Butchery claims the
 * stack, the call ends with a null result, so no item entity is spawned. Any other entity, or a
 * stack Butchery does not claim, goes on to the vanilla spawn.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Butchery
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

// Lets Butchery take a loose stack a harvested animal drops into the harvest instead of onto the ground.
@Mixin(Entity::class)
internal abstract class HarvestDropMixin {
    /**
     * HEAD and cancellable, so the decision comes before vanilla builds any item entity.
     */
    @Inject(method = ["spawnAtLocation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/entity/item/ItemEntity;"], at = [At("HEAD")], cancellable = true)
    private fun vawTakeHarvestDrop(level: ServerLevel, stack: ItemStack, cir: CallbackInfoReturnable<ItemEntity?>) {
        // The target is Entity, so this cast can fail; those entities keep the vanilla drop.
        val animal = this as? LivingEntity ?: return
        // Setting returnValue cancels the method, and the caller receives null in place of an
        // ItemEntity.
        if (Butchery.takeDropDirectly(animal, stack)) cir.returnValue = null
    }
}

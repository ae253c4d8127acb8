/*
 * Every `setItemSlot` call in `EquipmentTask`'s three equip handlers and in `start` is diverted
 * through one wrapper. The wrapper asks `GuardEquipment.onlyWhatIsCarried` for the stack and then
 * runs the real `setItemSlot` with that result. The villager and slot pass through unchanged.
 */
package dev.garnorio.vaw.mca.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation

import dev.garnorio.vaw.mca.GuardEquipment

import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.brain.tasks.EquipmentTask
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At

/**
 * Wraps the `setItemSlot` call in [EquipmentTask]'s armour, weapon and ranged handlers and in `start`,
 * so [GuardEquipment] decides which stack actually goes into the slot.
 */
@Mixin(EquipmentTask::class)
abstract class EquipmentTaskMixin {

    /**
     * The four descriptors must match `EquipmentTask`'s signatures exactly, and the target must
     * match the `setItemSlot` call inside them, or the wrap applies to none of them.
     */
    @WrapOperation(
        method = [
            "equipBestArmor(Lnet/conczin/mca/entity/VillagerEntityMCA;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/Item;)V",
            "equipBestWeapon(Lnet/conczin/mca/entity/VillagerEntityMCA;Lnet/minecraft/world/item/Item;)V",
            "equipBestRanged(Lnet/conczin/mca/entity/VillagerEntityMCA;Lnet/minecraft/world/item/Item;)V",
            "start(Lnet/minecraft/server/level/ServerLevel;Lnet/conczin/mca/entity/VillagerEntityMCA;J)V"
        ],
        at = [ At("INVOKE", target = "Lnet/conczin/mca/entity/VillagerEntityMCA;setItemSlot(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;)V") ]
    )
    /**
     * The first three parameters mirror `setItemSlot`'s receiver and arguments, and `original`
     * comes last, as `WrapOperation` requires.
     */
    private fun vawEquipOnlyWhatIsCarried(
        villager: VillagerEntityMCA,
        slot: EquipmentSlot,
        stack: ItemStack,
        original: Operation<Void>
    ) {
        // The original call runs once per wrapped call, so the slot is always set, but to whatever
        // stack `GuardEquipment` returns.
        original.call(villager, slot, GuardEquipment.onlyWhatIsCarried(villager, slot, stack))
    }
}

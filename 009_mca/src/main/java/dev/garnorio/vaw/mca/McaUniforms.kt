/*
 * Re-dresses MCA villagers who put on a uniform. equipmentChanged reacts only when the changed
 * slots include the head and that item carries the vaw_mca:uniforms tag, then hands off to dress.
 * dress stops if clothing is locked, if ClothingList or the villager's pool is missing, if the
 * pool is empty, or if the current clothes already come from that pool; otherwise it rerolls them.
 */
package dev.garnorio.vaw.mca

import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.VillagerLike
import net.conczin.mca.resources.ClothingList
import net.conczin.mca.resources.WeightedPool
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

object McaUniforms {

    val UNIFORMS: TagKey<Item> = TagKey.create(
        Registries.ITEM,
        Identifier.fromNamespaceAndPath("vaw_mca", "uniforms"),
    )

    fun equipmentChanged(entity: LivingEntity, changed: Map<EquipmentSlot, ItemStack>) {
        if (entity !is VillagerEntityMCA) return
        val head = changed[EquipmentSlot.HEAD] ?: return
        if (head.`is`(UNIFORMS)) dress(entity)
    }

    fun dress(villager: VillagerEntityMCA) {
        if (villager.isClothingLocked) return

        val pool = ClothingList.getInstance()?.getPool(villager as VillagerLike<*>) ?: return
        val options = pool.entries.map { it.value }
        // Keeping clothes that already belong to the pool means putting a uniform on again leaves
        // an outfit that fits unchanged.
        if (options.isEmpty() || villager.clothes in options) return

        villager.randomizeClothes()
    }
}

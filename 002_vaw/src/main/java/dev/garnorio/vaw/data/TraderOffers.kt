package dev.garnorio.vaw.data

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.trade.VillageOffer
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.ProjectileWeaponItem
import net.minecraft.world.item.equipment.Equippable

/** Trader offers from the loaded data, priced through the config and
 *  filtered to items that may be sold. */
object TraderOffers {
    fun forVillage(): List<VillageOffer> {
        val prices = CoreConfig[CoreConfig.TRADER_PRICES]
        return VawData.TRADER_OFFERS.entries.entries
            // Stable by key so that the .distinctBy below always keeps the same offer.
            .sortedBy { it.key.toString() }
            .map { it.value }
            .filter { sellable(ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(it.item)))) }
            .map { VillageOffer(it.item, it.count, prices[it.item] ?: it.price) }
            // One offer per item; the first by key wins.
            .distinctBy { it.item }
    }

    /**
     * Whether [stack] may be sold: not empty, and no tool, weapon,
     * shield, ranged weapon, armor or enchanted book.
     */
    fun sellable(stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        if (stack.has(DataComponents.TOOL)) return false
        if (stack.has(DataComponents.WEAPON)) return false
        if (stack.has(DataComponents.BLOCKS_ATTACKS)) return false
        // Ranged weapons are caught by item class rather than by a component.
        if (stack.item is ProjectileWeaponItem) return false

        val slot = stack.get(DataComponents.EQUIPPABLE)?.slot
        // Equippable items in any other slot type stay sellable.
        if (slot != null && (slot.type == EquipmentSlot.Type.HUMANOID_ARMOR ||
                slot.type == EquipmentSlot.Type.ANIMAL_ARMOR)
        ) {
            return false
        }

        if (stack.`is`(Items.ENCHANTED_BOOK) || stack.has(DataComponents.STORED_ENCHANTMENTS)) {
            return false
        }
        return true
    }
}

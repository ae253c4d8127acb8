package dev.garnorio.vaw.mca

import net.conczin.mca.entity.EquipmentSet
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.registry.ProfessionsMCA
import net.conczin.mca.server.world.data.villageComponents.VillageGuardsManager
import net.conczin.mca.util.InventoryUtils
import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.ProjectileWeaponItem

/**
 * What a guard is meant to be carrying, derived from MCA's own village
 * equipment tables.
 */
object GuardKit {

    /**
     * One slot the guard needs filled, along with how to recognise anything the
     * player hands over that would fill it.
     *
     * [slot] is null when the kit calls for ammunition rather than an equipped item.
     */
    class Need(
        val slot: EquipmentSlot?,
        val item: Item,
        val fits: (ItemStack) -> Boolean,
        val take: Int = 1,
    )

    fun of(guard: VillagerEntityMCA): EquipmentSet =
        guard.residency.homeVillage.map {
            it.villageGuardsManager.getGuardEquipment(guard.profession)
        }.orElseGet {
            // No village: fall back to the level 0 equipment.
            if (guard.profession == ProfessionsMCA.ARCHER) {
                VillageGuardsManager.getArcherEquipmentForLevel(0)
            } else {
                VillageGuardsManager.getGuardEquipmentForLevel(0)
            }
        }

    fun needs(kit: EquipmentSet): List<Need> {
        val gear = listOf(
            EquipmentSlot.MAINHAND to kit.mainHand,
            EquipmentSlot.OFFHAND to kit.getOffHand,
            EquipmentSlot.HEAD to kit.head.orLeather(Items.LEATHER_HELMET),
            EquipmentSlot.CHEST to kit.chest.orLeather(Items.LEATHER_CHESTPLATE),
            EquipmentSlot.LEGS to kit.legs.orLeather(Items.LEATHER_LEGGINGS),
            EquipmentSlot.FEET to kit.feet.orLeather(Items.LEATHER_BOOTS),
        )

        return gear
            .filter { (_, item) -> item != Items.AIR }
            .map { (slot, item) -> Need(slot, item, fits(item, slot)) }
            .plus(ammunition(kit))
    }

    /** How many arrows a bow-carrying guard is meant to hold. */
    const val ARROWS_TAKEN = 16

    private fun ammunition(kit: EquipmentSet): List<Need> {
        val bow = kit.mainHand.takeIf { it is ProjectileWeaponItem }
            ?: kit.getOffHand.takeIf { it is ProjectileWeaponItem }
            ?: return emptyList()

        // A bow still yields no ammunition need when arrows are turned off in the config.
        if (!McaConfig.archersUseArrows) return emptyList()

        // This cast always succeeds, since only a ProjectileWeaponItem passes either takeIf above.
        bow as ProjectileWeaponItem
        return listOf(Need(null, Items.ARROW, bow.allSupportedProjectiles::test, ARROWS_TAKEN))
    }

    /**
     * An armour slot the kit leaves as AIR falls back to the given leather
     * piece, since AIR is not a real thing to ask for.
     */
    private fun Item.orLeather(leather: Item): Item = if (this == Items.AIR) leather else this

    fun missing(guard: VillagerEntityMCA, carried: List<ItemStack>): List<Need> {
        // Empty stacks are dropped so they can never be taken as a match.
        val free = carried.filterNot { it.isEmpty }.toMutableList()

        // Needs are matched greedily in list order, equipment before ammunition. Each carried
        // stack is removed once it fills a need, so a stack that fits an earlier need is never
        // offered to a later one.
        return needs(of(guard)).filter { need ->
            val stack = free.firstOrNull { need.fits(it) } ?: return@filter true

            // Take it, so that two boots cannot stand in for one boot and a sword.
            free.remove(stack)
            false
        }
    }

    fun fits(requested: Item, slot: EquipmentSlot): (ItemStack) -> Boolean {
        val kit = ItemStack(requested)

        return when {
            // Armour is matched by the slot it equips to, not by material, so any helmet fills a
            // helmet need. This check runs first, so the requested armour item is never compared.
            slot.type == EquipmentSlot.Type.HUMANOID_ARMOR ->
                { carried: ItemStack ->
                    carried.get(DataComponents.EQUIPPABLE)?.slot() == slot
                }

            // Any projectile weapon, bow or crossbow, fills the need for another.
            requested is ProjectileWeaponItem ->
                { carried: ItemStack -> carried.item is ProjectileWeaponItem}

            // Any stack that InventoryUtils counts as a weapon fills a weapon need.
            InventoryUtils.isWeapon(kit) -> InventoryUtils::isWeapon

            // A shield.
            kit.has(DataComponents.BLOCKS_ATTACKS) -> { carried: ItemStack -> carried.has(DataComponents.BLOCKS_ATTACKS) }

            // Anything else must be exactly the requested item.
            else -> { carried: ItemStack -> carried.`is`(requested) }
        }
    }

    /**
     * Ranks carried items per slot: armour by how well it protects,
     * everything else by raw durability.
     */
    fun rank(slot: EquipmentSlot): (ItemStack) -> Double {
        return when {
            // A stack with no attribute modifiers ranks 0.0.
            slot.type == EquipmentSlot.Type.HUMANOID_ARMOR -> { stack ->
                stack.get(DataComponents.ATTRIBUTE_MODIFIERS)?.compute(Attributes.ARMOR, 0.0, slot) ?: 0.0
            }
            else -> { stack: ItemStack -> stack.maxDamage.toDouble() }
        }
    }
}

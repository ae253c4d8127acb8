/*
 * Decides which village advancements an event earns. Deliveries, stored armory items and villager
 * bindings each enter through their own method. That method matches the profession, the item and
 * the target, then passes each earned advancement to VillageAdvancements.award. The two
 * village-wide checks, STANDING_ARMY and ALL_HANDS, search stations within twice the configured
 * deposit range.
 */
package dev.garnorio.vaw.advancement

import dev.garnorio.vaw.brain.Armories
import dev.garnorio.vaw.brain.Armory
import dev.garnorio.vaw.brain.MakerArmory
import dev.garnorio.vaw.brain.Stations
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

object Moments {

    /**
     * These professions must all be fully stocked for STANDING_ARMY.
     */
    private val ARMY: Set<Profession> = setOf(
        Profession.ARMORER, Profession.WEAPONSMITH, Profession.FLETCHER, Profession.LEATHERWORKER,
    )

    // A village reaches twice as far as a single deposit.
    private fun villageRange(): Int = CoreConfig[CoreConfig.DEPOSIT_RANGE] * 2

    /**
     * The other villager is passed as a function, not looked up here, so the workerAt search is
     * left to VillageAdvancements.award.
     */
    fun delivered(
        level: ServerLevel, producer: Villager, profession: Profession,
        customer: CustomerShelf?, shelf: BlockPos, stack: ItemStack,
    ) {
        // The villager working the customer's station, or at the shelf when there is none.
        val other: () -> Villager? = {
            VillageAdvancements.workerAt(level, customer?.station?.toBlockPos() ?: shelf)
        }
        // SUPPLY_CHAIN is attempted on every delivery, before and apart from the checks below.
        awardDelivered(level, producer, other, VillageAdvancement.SUPPLY_CHAIN)

        // This is null when there is no customer, so no branch that tests the target profession
        // can match.
        val to = customer?.profession
        // Only the first matching branch runs. A toolsmith delivering paper to a librarian gets
        // PAPER_TRAIL, not SPARE_PARTS.
        when {
            stack.`is`(Items.PAPER) && to == Profession.LIBRARIAN ->
                awardDelivered(level, producer, other, VillageAdvancement.PAPER_TRAIL)

            stack.`is`(Items.LAPIS_LAZULI) && profession == Profession.CLERIC &&
                to == Profession.LIBRARIAN ->
                awardDelivered(level, producer, other, VillageAdvancement.ROTTEN_LUCK)

            stack.`is`(Items.ENCHANTED_BOOK) && profession == Profession.LIBRARIAN ->
                awardDelivered(level, producer, other, VillageAdvancement.WELL_READ)

            stack.`is`(Items.GLISTERING_MELON_SLICE) && to == Profession.CLERIC ->
                awardDelivered(level, producer, other, VillageAdvancement.GILDED)

            profession == Profession.ARMORER ->
                awardDelivered(level, producer, other, VillageAdvancement.IRON_AGE)

            profession == Profession.TOOLSMITH -> {
                awardDelivered(level, producer, other, VillageAdvancement.SPARE_PARTS)
                // ENCHANTED_WORKSHOP is only tried for an enchanted stack, on top of SPARE_PARTS.
                if (stack.isEnchanted) awardDelivered(level, producer, other, VillageAdvancement.ENCHANTED_WORKSHOP)
            }
        }
    }

    fun stored(
        level: ServerLevel, maker: Villager, profession: Profession, station: BlockPos,
        armory: MakerArmory, place: Armory, stack: ItemStack,
    ) {
        // At most one of these four is chosen, in this order. A fletcher storing a shield gets
        // FLETCHED, while a weaponsmith storing a shield falls through to SHIELD_WALL.
        if (profession == Profession.WEAPONSMITH && stack.`is`(ItemTags.SWORDS)) {
            awardStored(level, maker, VillageAdvancement.SHARPENED)
        } else if (profession == Profession.FLETCHER) {
            awardStored(level, maker, VillageAdvancement.FLETCHED)
        } else if (profession == Profession.LEATHERWORKER && stack.has(DataComponents.DYED_COLOR)) {
            awardStored(level, maker, VillageAdvancement.UNIFORM)
        } else if (stack.`is`(Items.SHIELD)) {
            awardStored(level, maker, VillageAdvancement.SHIELD_WALL)
        }
        // Checked separately from the chain above, whenever the item went onto a stand.
        if (place is Armory.Stand) awardStored(level, maker, VillageAdvancement.ON_DISPLAY)
        // If anything is still missing, the call stops here, so neither FULLY_STOCKED nor
        // STANDING_ARMY is attempted.
        if (Armories.allMissing(level, armory, profession).isNotEmpty()) return

        awardStored(level, maker, VillageAdvancement.FULLY_STOCKED)

        // Every army profession in range has an armory with nothing missing.
        if (VillageAdvancements.open(level, VillageAdvancement.STANDING_ARMY)) {
            // With a deposit range of 16, this searches 32 around the maker's station.
            val armories = Stations.armoriesByMaker(level, station, villageRange(), level.gameTime, ARMY)
            // Each of the four professions needs at least one armory whose own profession matches
            // and has nothing missing; one complete armory per profession is enough.
            if (ARMY.all { p -> armories.any { (ap, a) -> ap === p && Armories.allMissing(level, a, ap).isEmpty() } }) {
                VillageAdvancements.award(level, VillageAdvancement.STANDING_ARMY)
            }
        }
    }

    fun bound(level: ServerLevel, villager: Villager, station: BlockPos) {
        // ROOT is attempted on every binding.
        VillageAdvancements.award(level, VillageAdvancement.ROOT, villager)
        // The range search below only runs while open reports ALL_HANDS for this level.
        if (!VillageAdvancements.open(level, VillageAdvancement.ALL_HANDS)) return
        // Every profession has a bound villager in range.
        if (Stations.boundProfessions(level, station, villageRange(), level.gameTime)
                .containsAll(Profession.entries)) {
            VillageAdvancements.award(level, VillageAdvancement.ALL_HANDS)
        }
    }

    /**
     * Passes the lazily found other villager along with the producer.
     */
    private fun awardDelivered(level: ServerLevel, producer: Villager, other: () -> Villager?, advancement: VillageAdvancement) {
        VillageAdvancements.award(level, advancement, producer, other)
    }

    /**
     * Stored items involve only the maker, so no other villager is passed.
     */
    private fun awardStored(level: ServerLevel, maker: Villager, advancement: VillageAdvancement) =
        VillageAdvancements.award(level, advancement, maker)
}

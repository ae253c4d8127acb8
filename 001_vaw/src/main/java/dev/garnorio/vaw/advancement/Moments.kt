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

/**
 * The game-logic points the [VillageAdvancements] grants fire at: a feature reports that
 * something happened, this file decides which moments that adds up to.
 */
object Moments {
    /** The makers that together make up a standing army. */
    private val ARMY = setOf(
        Profession.ARMORER,
        Profession.WEAPONSMITH,
        Profession.FLETCHER,
        Profession.LEATHERWORKER,
    )

    /**
     * Twice the deposit range, so a deposit range of 16 searches 32 blocks.
     */
    private fun villageRange(): Int = CoreConfig.get(CoreConfig.DEPOSIT_RANGE) * 2

    /**
     * Fires when a maker lays an order's finished item into its Customer's shelf.
     * [customer] may be null; the shelf position then stands in for the other party.
     */
    fun delivered(
        level: ServerLevel,
        producer: Villager,
        profession: Profession,
        customer: CustomerShelf?,
        shelf: BlockPos,
        stack: ItemStack,
    ) {
        // A lambda, so the worker lookup runs only when it is invoked. It uses the Customer's
        // station when there is one, and the shelf otherwise.
        val other = { VillageAdvancements.workerAt(level, customer?.station?.toBlockPos() ?: shelf) }
        fun award(advancement: VillageAdvancement) =
            VillageAdvancements.award(level, advancement, producer, other)

        // Every delivery counts towards this, whatever the item or parties.
        award(VillageAdvancement.SUPPLY_CHAIN)

        val customerProfession = customer?.profession
        // Only the first matching branch awards. A toolsmith delivering paper to a librarian gets
        // PAPER_TRAIL, not SPARE_PARTS. An armorer delivering a glistering melon to a cleric gets
        // GILDED, not IRON_AGE.
        when {
            stack.`is`(Items.PAPER) && customerProfession == Profession.LIBRARIAN ->
                award(VillageAdvancement.PAPER_TRAIL)

            stack.`is`(Items.LAPIS_LAZULI) && profession == Profession.CLERIC && customerProfession == Profession.LIBRARIAN ->
                award(VillageAdvancement.ROTTEN_LUCK)

            stack.`is`(Items.ENCHANTED_BOOK) && profession == Profession.LIBRARIAN ->
                award(VillageAdvancement.WELL_READ)

            stack.`is`(Items.GLISTERING_MELON_SLICE) && customerProfession == Profession.CLERIC ->
                award(VillageAdvancement.GILDED)

            profession == Profession.ARMORER ->
                award(VillageAdvancement.IRON_AGE)

            profession == Profession.TOOLSMITH -> {
                award(VillageAdvancement.SPARE_PARTS)
                if (stack.isEnchanted)
                    award(VillageAdvancement.ENCHANTED_WORKSHOP)
            }
        }
    }

    /** Fires when a maker stores a finished piece in its armory. */
    fun stored(
        level: ServerLevel,
        maker: Villager,
        profession: Profession,
        station: BlockPos,
        armory: MakerArmory,
        place: Armory,
        stack: ItemStack,
    ) {
        fun award(advancement: VillageAdvancement) =
            VillageAdvancements.award(level, advancement, maker)

        // First match only, so a fletcher storing a shield earns FLETCHED and not SHIELD_WALL.
        when {
            profession == Profession.WEAPONSMITH && stack.`is`(ItemTags.SWORDS) ->
                award(VillageAdvancement.SHARPENED)

            profession == Profession.FLETCHER ->
                award(VillageAdvancement.FLETCHED)

            profession == Profession.LEATHERWORKER && stack.has(DataComponents.DYED_COLOR) ->
                award(VillageAdvancement.UNIFORM)

            stack.`is`(Items.SHIELD) ->
                award(VillageAdvancement.SHIELD_WALL)
        }
        // Checked apart from the branches above, so a stand earns this alongside any of them.
        if (place is Armory.Stand) award(VillageAdvancement.ON_DISPLAY)

        // Any missing piece ends here, so the army check only follows a store that completes this
        // armory.
        if (Armories.allMissing(level, armory, profession).isNotEmpty()) return
        award(VillageAdvancement.FULLY_STOCKED)

        // A standing army needs every army maker in range to have a fully stocked armory.
        if (!VillageAdvancements.open(level, VillageAdvancement.STANDING_ARMY)) return
        val armories = Stations.armoriesByMaker(
            level, station, villageRange(), level.gameTime, ARMY,
        )
        // Each army profession needs at least one complete armory in range. Incomplete extras of
        // that profession do not block it.
        val standing = ARMY.all { army ->
            armories.any { (worker, rack) -> worker == army && Armories.allMissing(level, rack, worker).isEmpty() }
        }
        if (standing) VillageAdvancements.award(level, VillageAdvancement.STANDING_ARMY)
    }

    /** Fires when a villager binds to its workstation. */
    fun bound(level: ServerLevel, villager: Villager, station: BlockPos) {
        VillageAdvancements.award(level, VillageAdvancement.ROOT, villager)
        if (!VillageAdvancements.open(level, VillageAdvancement.ALL_HANDS)) return
        val professions = Stations.boundProfessions(
            level, station, villageRange(), level.gameTime,
        )
        // Extra professions beyond the built-ins do not matter. Every built-in must be bound
        // within range.
        if (professions.containsAll(Profession.builtIns)) {
            VillageAdvancements.award(level, VillageAdvancement.ALL_HANDS)
        }
    }
}

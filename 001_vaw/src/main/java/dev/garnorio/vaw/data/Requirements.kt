package dev.garnorio.vaw.data

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.armory.ArmoryPiece
import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.process.ExchangeRate
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementSet

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.world.level.block.state.BlockState

/**
 * Queries over the loaded data-pack entries, with the config's adjustments applied.
 * Where several entries match, the last one wins.
 */
object Requirements {
    /** Working a carcass (butchers). */
    val CULLING_TOOL: ItemRef = ItemRef("vaw:butcher_tools", true)

    /** Left to the player rather than the smith. */
    val HOE: ItemRef = ItemRef("minecraft:hoes", true)

    private const val VANILLA_CLERIC_FLESH_PER_LAPIS = 32

    /**
     * Tools the player has to supply for a profession: the farmer's hoe, unless the toolsmith
     * is configured to make hoes.
     */
    fun leftToPlayer(profession: Profession): List<ItemRef> =
        if (profession == Profession.FARMER && !CoreConfig.get(CoreConfig.TOOLSMITH_MAKES_HOES)) {
            listOf(HOE)
        } else {
            emptyList()
        }

    /** The profession's list with this deployment's limits applied. */
    fun forProfession(profession: Profession): RequirementSet? {
        // Only the last entry for the profession counts. With no entry at all, there is no list
        // and no config adjustment.
        val required = VawData.REQUIREMENT_SETS.entries.values.lastOrNull { it.profession == profession }?.requirements ?: return null
        // Breed-only butchers never cull, so their culling tool stops being required.
        val limit = if (profession == Profession.BUTCHER && CoreConfig.get(CoreConfig.BREED_ONLY_BUTCHERS)) {
            required.makingOptional(CULLING_TOOL)
        } else {
            required
        }
        // Groups holding the exchange's input consume it at the configured exchange rate.
        val exchange = exchangeFor(profession) ?: return limit
        // The same rate goes into every group that holds the exchange input.
        val rate = exchangeRate().inputPerOutput
        return limit.copy(
            groups = limit.groups.map { group ->
                if (exchange.input !in group.allMembers) {
                    group
                } else {
                    // Map plus replaces any per-use amount the data pack gave for the input, so
                    // the configured rate always wins.
                    group.copy(perUse = group.perUse + (exchange.input to rate))
                }
            },
        )
    }

    /** Professions whose requirements include the given item. */
    fun customersOf(item: ItemKind, catalog: ItemCatalog): List<Profession> =
        Profession.entries.filter { profession ->
            forProfession(profession)?.groups?.any { group ->
                group.allMembers.any { entry -> matches(catalog, item, entry) }
            } == true
        }

    /** The datapack's declared tool for this block. Exact id wins; `#tag` entries cover the rest. */
    fun toolFor(state: BlockState): WorkstationToolEntry? {
        val byBlock = VawData.WORKSTATION_TOOLS.entries.values
        val id = BuiltInRegistries.BLOCK.getKey(state.block).toString()
        // The whole list is searched for an exact id before any tag. Among tags, the last one the
        // block is in wins. Tags that fail to parse are skipped.
        return byBlock.lastOrNull { it.workstation == id } ?: byBlock.lastOrNull { entry ->
            entry.workstation.startsWith("#") &&
                Identifier.tryParse(entry.workstation.drop(1))?.let { tag ->
                    state.`is`(TagKey.create(Registries.BLOCK, tag))
                } == true
        }
    }

    /** The distinct tool tags made by the given profession. */
    fun toolTagsMadeBy(maker: Profession): List<ItemRef> =
        VawData.WORKSTATION_TOOLS.entries.values
            .filter { it.madeBy == maker }
            .map { ItemRef(it.toolTag, true) }
            .distinct()

    /**
     * An empty list when the profession has no entry.
     */
    fun armoryPieces(profession: Profession): List<ArmoryPiece> =
        VawData.ARMORY_STOCK.entries.values.lastOrNull { it.profession == profession }?.pieces ?: emptyList()

    fun enchantableFor(profession: Profession): List<ItemRef> =
        VawData.ENCHANTABLE_OUTPUTS.entries.values.lastOrNull { it.profession == profession }?.items ?: emptyList()

    /**
     * Unlike the last-wins lookups, this joins every entry for the maker.
     */
    fun madeForPantry(maker: Profession): List<String> =
        VawData.MADE_FOR_PANTRY.entries.values.filter { it.madeBy == maker }.map { it.item }

    /**
     * Null when the profession has no exchange, which leaves its requirements without a per-use
     * rate.
     */
    fun exchangeFor(profession: Profession): ExchangeEntry? =
        VawData.EXCHANGES.entries.values.lastOrNull { it.profession == profession }

    /** Fixed vanilla, or per-stack under the house rules — see [CoreConfig.CLERIC_USE_VANILLA_RATES]. */
    fun exchangeRate(): ExchangeRate =
        if (CoreConfig.get(CoreConfig.CLERIC_USE_VANILLA_RATES)) {
            ExchangeRate(32, 1)
        } else {
            // The config value is truncated to a whole number.
            ExchangeRate.perStack(CoreConfig.get(CoreConfig.CLERIC_LAPIS_PER_STACK).toInt())
        }
}

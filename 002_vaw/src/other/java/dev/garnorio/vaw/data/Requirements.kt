package dev.garnorio.vaw.data

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.armory.ArmoryPiece
import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.process.ExchangeRate
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementGroup
import dev.garnorio.vaw.logic.requirement.RequirementSet

/**
 * Everything the mod knows about requirements, in one place. Reads the loaded schemas by
 * profession, and holds the handful of hard contracts that are cataloguing rather than data.
 */
object Requirements {

    /** The tool tag butchers cull with. */
    val CULLING_TOOL: ItemRef = ItemRef("vaw:butcher_tools", isTag = true)

    /** The hoe tag farmers work with. */
    val HOE: ItemRef = ItemRef("minecraft:hoes", isTag = true)

    /**
     * Used only when CLERIC_USE_VANILLA_RATES is on, giving a rate of 32 fleshing items per lapis.
     */
    private const val VANILLA_CLERIC_FLESH_PER_LAPIS = 32

    /**
     * What a profession is left to get from the player rather than from a maker: a
     * farmer's hoe, unless the config has toolsmiths make hoes.
     */
    fun leftToPlayer(profession: Profession): List<ItemRef> =
        if (profession == Profession.FARMER && !CoreConfig.get(CoreConfig.TOOLSMITH_MAKES_HOES)) {
            // Only a farmer gets a hoe here, and only while toolsmiths don't make hoes. Every
            // other case gets an empty list.
            listOf(HOE)
        } else {
            emptyList()
        }

    /**
     * The job's standing requirements, or null where the mod has nothing to say.
     *
     * With breed-only butchers configured, the culling tool is made optional. Where the
     * profession declares an exchange, each group holding its input wants that input per
     * use at the current [exchangeRate].
     */
    fun forProfession(profession: Profession): RequirementSet? {
        // Last wins.
        val declared = VawData.REQUIREMENT_SETS.entries.values.lastOrNull { it.profession == profession }
        // This returns null both when no set names the profession and when the last one has no
        // requirements.
        val requirements = declared?.requirements ?: return null

        // The culling tool becomes optional only when the profession is BUTCHER and breed-only
        // butchers are on together.
        val requirements1 = if (profession == Profession.BUTCHER && CoreConfig.get(CoreConfig.BREED_ONLY_BUTCHERS)) {
            requirements.makingOptional(CULLING_TOOL)
        } else {
            requirements
        }

        // Without an exchange, the set goes back with only the butcher adjustment applied.
        val exchange = exchangeFor(profession) ?: return requirements1
        // The config is read once per call, so every matching group gets the same amount and a
        // config change shows on the next call.
        val perInput = exchangeRate().inputPerOutput
        return requirements1.copy(
            groups = requirements1.groups.map { group ->
                if (exchange.input !in group.allMembers) {
                    return@map group
                }
                group.copy(perUse = group.perUse + (exchange.input to perInput))
            },
        )
    }

    /** The professions whose requirements include [item]. */
    fun customersOf(item: ItemKind, catalog: ItemCatalog): List<Profession> =
        Profession.entries.filter { profession ->
            forProfession(profession)?.groups?.any { group ->
                group.allMembers.any { catalog.matches(item, it) }
            } == true
        }

    /** The tool entry declared for [workstation], or null where the mod says nothing. */
    fun toolFor(workstation: String): WorkstationToolEntry? =
        VawData.WORKSTATION_TOOLS.entries.values.lastOrNull { it.workstation == workstation }

    /**
     * The tools [maker]'s shop contributes to upkeep, one ref per distinct tag so that two
     * entries naming the same tag cannot count its items twice. Declaration order is kept.
     */
    fun toolTagsMadeBy(maker: Profession): List<ItemRef> =
        VawData.WORKSTATION_TOOLS.entries.values
            .filter { it.madeBy == maker }
            .map { ItemRef(it.toolTag, isTag = true) }
            .distinct()

    /** The armory pieces [profession] stocks, or none where the mod says nothing. */
    fun armoryPieces(profession: Profession): List<ArmoryPiece> =
        VawData.ARMORY_STOCK.entries.values.lastOrNull { it.profession == profession }
            ?.pieces
            ?: emptyList()

    /** The base items [profession] produces for enchantment, or none where the mod says nothing. */
    fun enchantableFor(profession: Profession): List<ItemRef> =
        VawData.ENCHANTABLE_OUTPUTS.entries.values.lastOrNull { it.profession == profession }
            ?.items
            ?: emptyList()

    /** The exchange [profession] declares, or null where it declares none. */
    fun exchangeFor(profession: Profession): ExchangeEntry? =
        VawData.EXCHANGES.entries.values.lastOrNull { it.profession == profession }

    /**
     * How many fleshing items make one lapis back: the vanilla cleric rate when configured,
     * otherwise the configured lapis per stack.
     */
    fun exchangeRate(): ExchangeRate =
        if (CoreConfig.get(CoreConfig.CLERIC_USE_VANILLA_RATES)) {
            // The vanilla rate ignores CLERIC_LAPIS_PER_STACK entirely.
            ExchangeRate(VANILLA_CLERIC_FLESH_PER_LAPIS, 1)
        } else {
            ExchangeRate.perStack(CoreConfig.get(CoreConfig.CLERIC_LAPIS_PER_STACK))
        }
}

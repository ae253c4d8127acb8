package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.armory.ArmoryPiece
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.GroupKind
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementGroup
import dev.garnorio.vaw.logic.requirement.RequirementSet

import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.PackType

import org.slf4j.LoggerFactory

/**
 * The datapack schema registrations, each loaded from its own `vaw/` directory.
 */
@Suppress("TooManyFunctions") // A registry of schemas; splitting it scatters one list.
object VawData {

    private val LOGGER = LoggerFactory.getLogger("vaw/data")

    /** Which item groups each profession needs, and how many. */
    val REQUIREMENT_SETS = SchemaLoader(
        directory = "vaw/requirement_set",
        keyOf = { it.profession.id },
    ) { f ->
        val profession = f.profession("profession")
        // Groups keep the order in which they appear in the file.
        RequirementSetEntry(profession, RequirementSet(f.objects("groups").map { requirementGroup(it) }))
    }

    /** A workstation, the tool tag it takes, the profession that makes the tool, and the items it prefers. */
    val WORKSTATION_TOOLS = SchemaLoader(
        directory = "vaw/workstation_tool",
        keyOf = { it.workstation },
    ) { f ->
        WorkstationToolEntry(
            f.string("workstation").also { if (!it.startsWith("#")) f.warnIfMissing(it, BuiltInRegistries.BLOCK) },
            f.string("tool_tag").removePrefix("#"),
            f.profession("made_by"),
            f.itemRefs("prefer", false),
        )
    }

    /** Crops, how they are harvested and the seed they replant. */
    val CROPS = SchemaLoader(
        directory = "vaw/crop",
        keyOf = { it.block },
    ) { f ->
        val mode = f.enum<CropMode>("mode")
        CropEntry(
            block = f.registryId("block", BuiltInRegistries.BLOCK),
            mode = mode,
            seed = f.stringOrNull("seed")?.also { f.warnIfMissing(it, BuiltInRegistries.ITEM) },
            planted = f.stringOrNull("planted")?.also { f.warnIfMissing(it, BuiltInRegistries.BLOCK) },
            stacking = f.bool("stacking", false),
            pickLootTable = f.stringOrNull("pick_loot_table"),
            afterPickProperty = f.stringOrNull("after_pick_property"),
            afterPickValue = f.stringOrNull("after_pick_value"),
            tools = if (mode == CropMode.BASE) {
                // A BASE crop never reads 'tools', so any value given there has no effect.
                emptyList()
            } else {
                // break_tools is only read when present, so leaving it out gives an empty list
                // rather than an error.
                f.harvestTools("tools")
            },
            pickSound = f.stringOrNull("pick_sound")?.also { f.warnIfMissing(it, BuiltInRegistries.SOUND_EVENT) },
            breakTools = if ("break_tools" in f.names) f.harvestTools("break_tools") else emptyList(),
            ripeAt = f.stringOrNull("ripe_at"),
            soil = f.stringOrNull("soil"),
        )
    }

    /** Blocks that can be tilled, what they turn into, and a priority. */
    val TILLABLES = SchemaLoader(
        directory = "vaw/tillable",
        keyOf = { it.source },
    ) { f ->
        TillableEntry(
            f.registryId("source", BuiltInRegistries.BLOCK),
            f.registryId("result", BuiltInRegistries.BLOCK),
            f.int("priority", 0),
        )
    }

    /** The armour and weapons each profession's armory stocks, with a count per piece. */
    val ARMORY_STOCK = SchemaLoader(
        directory = "vaw/armory_stock",
        keyOf = { it.profession.id },
    ) { f ->
        ArmoryStockEntry(
            f.profession("profession"),
            f.objects("pieces").map { piece ->
                ArmoryPiece(
                    piece.string("key"),
                    piece.checkedItemRef(piece.string("items")),
                    piece.int("count", 1, 1..64),
                )
            },
        )
    }

    /** Which food each animal breeds with. */
    val BREEDING = SchemaLoader(
        directory = "vaw/breeding",
        keyOf = { it.entity },
    ) { f ->
        BreedingEntry(f.registryId("entity", BuiltInRegistries.ENTITY_TYPE), f.itemRef("food"))
    }

    /** How a mob's variant is read, and the NBT key it is stored under. */
    val VARIANT_KEYS = SchemaLoader(
        directory = "vaw/variant_key",
        keyOf = { it.entity },
    ) { f ->
        val accessor = f.enum<VariantAccessor>("accessor")
        // An entry without 'nbt' takes the key its accessor defines.
        VariantKeyEntry(
            f.registryId("entity", BuiltInRegistries.ENTITY_TYPE),
            accessor,
            f.stringOrNull("nbt") ?: accessor.defaultNbt,
        )
    }

    /** Which professions supply each guard type. */
    val GUARD_SUPPLIERS = SchemaLoader(
        directory = "vaw/guard_supplier",
        keyOf = { it.guardType },
    ) { f ->
        GuardSupplierEntry(
            f.string("guard_type"),
            f.strings("suppliers").map { f.professionFrom(it) },
        )
    }

    /** The enchantable items each profession puts out. */
    val ENCHANTABLE_OUTPUTS = SchemaLoader(
        directory = "vaw/enchantable_output",
        keyOf = { it.profession.id },
    ) { f ->
        EnchantableOutputEntry(f.profession("profession"), f.itemRefs("items"))
    }

    /** The items the cleric exchanges, and what each one becomes. */
    val EXCHANGES = SchemaLoader(
        directory = "vaw/exchange",
        keyOf = { it.profession.id },
    ) { f ->
        ExchangeEntry(
            f.profession("profession").also {
                // The message re-reads the raw field so the error shows the text as written in the
                // file.
                if (it != Profession.CLERIC) throw SchemaException("only the cleric exchanges, not ${f.string("profession")}")
            },
            f.itemRef("input"),
            f.registryId("output", BuiltInRegistries.ITEM),
        )
    }

    /** The items a trader offers, with their count and price. */
    val TRADER_OFFERS: SchemaLoader<TraderOfferEntry> = SchemaLoader(
        directory = "vaw/trader_offer",
        keyOf = { it.item },
    ) { f ->
        TraderOfferEntry(
            item = f.registryId("item", BuiltInRegistries.ITEM),
            count = f.int("count", 1, 1..99),
            price = f.int("price", 1, 1..64),
        )
    }

    /** Which items are delivered to the pantry already made, and which profession makes them. */
    val MADE_FOR_PANTRY: SchemaLoader<MadeForPantryEntry> = SchemaLoader(
        directory = "vaw/made_for_pantry",
        keyOf = { it.item },
    ) { f ->
        MadeForPantryEntry(
            item = f.registryId("item", BuiltInRegistries.ITEM),
            madeBy = f.profession("made_by"),
        )
    }

    /**
     * Only loaders listed here are registered by register(), so a new schema must be added to this
     * list.
     */
    val ALL: List<SchemaLoader<*>> = listOf(
        REQUIREMENT_SETS,
        WORKSTATION_TOOLS,
        CROPS,
        TILLABLES,
        ARMORY_STOCK,
        BREEDING,
        VARIANT_KEYS,
        GUARD_SUPPLIERS,
        ENCHANTABLE_OUTPUTS,
        EXCHANGES,
        TRADER_OFFERS,
        MADE_FOR_PANTRY,
    )

    /** Registers every loader as a server data reload listener. */
    fun register() {
        // These are server data listeners, so they run on datapack reloads and not on client
        // resource reloads.
        val loader = ResourceLoader.get(PackType.SERVER_DATA)
        for (schema in ALL) {
            // The listener id drops the directory's "vaw/" prefix under the vaw namespace. For
            // example, "vaw/crop" becomes vaw:crop.
            loader.registerReloadListener(
                Identifier.fromNamespaceAndPath("vaw", schema.directory.removePrefix("vaw/")),
                schema, // already a PreparableReloadListener
            )
        }
        LOGGER.debug("Registered {} datapack schemas", ALL.size)
    }

    /** Parses one group of a requirement set, see [RequirementGroup]. */
    private fun requirementGroup(f: JsonFields): RequirementGroup {
        // The kind decides whether 'sets' or 'members' is read below. The other field is ignored.
        val kind = f.enum<GroupKind>("kind")
        // An exclusive group lists alternative sets; every other kind lists a single set of members.
        val sets = if (kind == GroupKind.EXCLUSIVE_SETS) {
            // For an exclusive group, each alternative is its own member list.
            f.mixedLists("sets", { f.checkedItemRef(it) }, JsonFields::componentRef)
        } else {
            listOf(f.mixed("members", { f.checkedItemRef(it) }, JsonFields::componentRef))
        }
        // This rejects a group with no sets, and also one where any single alternative is empty.
        if (sets.isEmpty() || sets.any { it.isEmpty() }) throw SchemaException("a requirement group needs members")

        val listedIcon = f.stringOrNull("icon")?.let { f.checkedItemRef(it) }
        // The icon is shown as a single item, so a tag is refused here.
        if (listedIcon != null && listedIcon.isTag) throw SchemaException("'icon' must be an item, not a tag")

        // This is the union of members across all alternative sets. per_use, max, keep_last,
        // never_ordered and always_ordered may only name entries in it. Keys are parsed with
        // ItemRef.parse, so a key matches only if it parses to an equal ref.
        val all = sets.flatten().toSet()
        // Values in per_use and max must lie in 1..99.
        val perUse = f.intMap("per_use", 1..99).mapKeys { (text, _) ->
            ItemRef.parse(text).also { if (it !in all) throw SchemaException("'per_use' names '$text', which is not a member") }
        }
        val max = f.intMap("max", 1..99).mapKeys { (text, _) ->
            ItemRef.parse(text).also { if (it !in all) throw SchemaException("'max' names '$text', which is not a member") }
        }
        for ((member, ordered) in max) {
            // A member with no per_use counts as using one, so max must be at least 1 there. With
            // per_use 4, a max of 3 is rejected because it could never cover one use.
            if (ordered < (perUse[member] ?: 1)) throw SchemaException("'max' for '$member' is below its 'per_use'")
        }

        // `keep_last` is a list of members, or `true` for all of them.
        val keepLast = when (val value = f.boolOrStrings("keep_last")) {
            // When keep_last is not a list, it is read as a flag: true keeps every member of every
            // set, and absent or false keeps none.
            null -> if (f.bool("keep_last", false)) all else emptySet()
            else -> value.map { ItemRef.parse(it).also { ref -> if (ref !in all) throw SchemaException("'keep_last' names '$it', which is not a member") } }.toSet()
        }

        // needed_with entries go through checkedItemRef but, unlike the fields above, need not be
        // members of this group.
        val neededWith = f.strings("needed_with", false).map { f.checkedItemRef(it) }
        val neverOrdered = f.strings("never_ordered", false)
            .map { ItemRef.parse(it).also { ref -> if (ref !in all) throw SchemaException("'never_ordered' names '$it', which is not a member") } }
            .toSet()
        // supplied_by is kept as plain strings and is not checked against anything here.
        val suppliedBy = f.strings("supplied_by", false).toSet()
        val alwaysOrdered = f.strings("always_ordered", false)
            .map { ItemRef.parse(it).also { ref ->
                if (ref !in all) throw SchemaException("'always_ordered' names '$it', which is not a member")
                // never_ordered is parsed first so that this check can see it. A member cannot be
                // both always ordered and never ordered.
                if (ref in neverOrdered) throw SchemaException("'always_ordered' names '$it', which is never_ordered")
            } }
            .toSet()

        return RequirementGroup(
            kind = kind,
            mandatory = f.bool("mandatory", true),
            sets = sets,
            icon = listedIcon,
            perUse = perUse,
            max = max,
            keepLast = keepLast,
            neededWith = neededWith,
            neverOrdered = neverOrdered,
            suppliedBy = suppliedBy,
            alwaysOrdered = alwaysOrdered,
        )
    }
}

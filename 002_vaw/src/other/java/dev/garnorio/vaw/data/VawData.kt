/*
 * Declares the datapack schemas for the mod. Each SchemaLoader pairs a data directory under "vaw/"
 * with a lambda that maps a parsed entry to its key, and a parser that turns a JSON field reader
 * into a typed entry, throwing SchemaException when a rule is broken. ALL collects all eleven
 * loaders. register() must run for any of them to receive server-data reloads, each under a "vaw"
 * identifier taken from its directory.
 */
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
 * The datapack-owned catalog: one schema loader per data directory, each registered as its own
 * reload listener.
 */
object VawData {
    private val LOGGER = LoggerFactory.getLogger("vaw/data")
    /**
     * Each requirement-set entry is keyed by its profession's id and carries one RequirementGroup
     * per element of "groups", in file order.
     */
    val REQUIREMENT_SETS = SchemaLoader("vaw/requirement_set", { it.profession.id }, { f ->
        val profession = f.profession("profession")
        val groups = f.objects("groups").map { group ->
            val kind = group.enum<GroupKind>("kind")
            // Exclusive groups list several alternative sets; any other kind has one set of members.
            val sets = if (kind == GroupKind.EXCLUSIVE_SETS)
                group.mixedLists("sets", { group.checkedItemRef(it) }, JsonFields::componentRef)
            else
                listOf(group.mixed("members", { group.checkedItemRef(it) }, JsonFields::componentRef))
            // Rejects both an empty "sets" list and any single empty alternative, so every group
            // ends up with at least one non-empty member list.
            if (sets.isEmpty() || sets.any { it.isEmpty() }) throw SchemaException("a requirement group needs members")
            val icon = group.stringOrNull("icon")?.let { group.checkedItemRef(it) }
            if (icon != null && icon.isTag) throw SchemaException("'icon' must be an item, not a tag")
            // The union of all alternatives is what per_use, max and keep_last are checked
            // against. For example, sets [[a,b],[b,c]] give members {a,b,c}, so naming c is valid
            // even though only the second alternative holds it.
            val members = sets.flatten().toSet()
            val perUse = group.intMap("per_use", 1..99).mapKeys { (key, _) ->
                ItemRef.parse(key).also { if (it !in members) throw SchemaException("'per_use' names '$key', which is not a member") }
            }
            val max = group.intMap("max", 1..99).mapKeys { (key, _) ->
                ItemRef.parse(key).also { if (it !in members) throw SchemaException("'max' names '$key', which is not a member") }
            }
            for ((member, cap) in max)
                // A member missing from per_use counts as 1. Because max values are already
                // limited to 1..99, only an explicit per_use above the cap can fail here: max a=2
                // with per_use a=3 throws.
                if (cap < (perUse[member] ?: 1)) throw SchemaException("'max' for '$member' is below its 'per_use'")
            // Either a list of named members, or `true` for every member.
            val keepLast = group.boolOrStrings("keep_last")?.map { text ->
                ItemRef.parse(text).also { ref -> if (ref !in members) throw SchemaException("'keep_last' names '$text', which is not a member") }
            }?.toSet() ?: members.takeIf { group.bool("keep_last", false) } ?: emptySet()
            // keep_last, read just above, is a list when named members are given and the full
            // member set when it is the boolean true. "mandatory" defaults to true when absent.
            RequirementGroup(kind, group.bool("mandatory", true), sets, icon, perUse, max, keepLast)
        }
        RequirementSetEntry(profession, RequirementSet(groups))
    })

    /**
     * The workstation must resolve in the block registry. Only the tool tag string is stored,
     * without its '#'.
     */
    val WORKSTATION_TOOLS = SchemaLoader("vaw/workstation_tool", { it.workstation }, { f ->
        // The tool tag is accepted with or without a leading `#`.
        WorkstationToolEntry(
            f.registryId("workstation", BuiltInRegistries.BLOCK),
            f.string("tool_tag").removePrefix("#"),
            f.profession("made_by"),
            f.itemRefs("prefer", false),
        )
    })

    /**
     * The crop block goes through registryId, while seed, planted and pick_sound only go through
     * warnIfMissing and stay optional strings. In BASE mode "tools" is never read and the entry
     * gets an empty list.
     */
    val CROPS = SchemaLoader("vaw/crop", { it.block }, { f ->
        val mode = f.enum<CropMode>("mode")
        val block = f.registryId("block", BuiltInRegistries.BLOCK)
        val seed = f.stringOrNull("seed")?.also { f.warnIfMissing(it, BuiltInRegistries.ITEM) }
        val planted = f.stringOrNull("planted")?.also { f.warnIfMissing(it, BuiltInRegistries.BLOCK) }
        CropEntry(
            block, mode,
            seed = seed,
            planted = planted,
            stacking = f.bool("stacking", false),
            pickLootTable = f.stringOrNull("pick_loot_table"),
            afterPickProperty = f.stringOrNull("after_pick_property"),
            afterPickValue = f.stringOrNull("after_pick_value"),
            tools = if (mode == CropMode.BASE) emptyList() else f.harvestTools("tools"),
            pickSound = f.stringOrNull("pick_sound")?.also { f.warnIfMissing(it, BuiltInRegistries.SOUND_EVENT) },
        )
    })

    /**
     * "priority" defaults to 0 when absent.
     */
    val TILLABLES = SchemaLoader("vaw/tillable", { it.source }, { f ->
        TillableEntry(
            f.registryId("source", BuiltInRegistries.BLOCK),
            f.registryId("result", BuiltInRegistries.BLOCK),
            f.int("priority", 0),
        )
    })

    val ARMORY_STOCK = SchemaLoader("vaw/armory_stock", { it.profession.id }, { f ->
        val profession = f.profession("profession")
        // Each piece's "items" string is checked as an item reference. Its "count" defaults to 1
        // and must lie in 1..64.
        val pieces = f.objects("pieces").map { piece ->
            ArmoryPiece(piece.string("key"), piece.checkedItemRef(piece.string("items")), piece.int("count", 1, 1..64))
        }
        ArmoryStockEntry(profession, pieces)
    })

    val BREEDING = SchemaLoader("vaw/breeding", { it.entity }, { f ->
        BreedingEntry(f.registryId("entity", BuiltInRegistries.ENTITY_TYPE), f.itemRef("food"))
    })

    val VARIANT_KEYS = SchemaLoader("vaw/variant_key", { it.entity }, { f ->
        val accessor = f.enum<VariantAccessor>("accessor")
        // When "nbt" is absent, the accessor's own defaultNbt is used.
        VariantKeyEntry(
            f.registryId("entity", BuiltInRegistries.ENTITY_TYPE),
            accessor,
            f.stringOrNull("nbt") ?: accessor.defaultNbt,
        )
    })

    /**
     * Every name in "suppliers" is converted through professionFrom, so one unknown profession
     * rejects the whole entry.
     */
    val GUARD_SUPPLIERS = SchemaLoader("vaw/guard_supplier", { it.guardType }, { f ->
        GuardSupplierEntry(f.string("guard_type"), f.strings("suppliers").map { f.professionFrom(it) })
    })

    val ENCHANTABLE_OUTPUTS = SchemaLoader("vaw/enchantable_output", { it.profession.id }, { f ->
        EnchantableOutputEntry(f.profession("profession"), f.itemRefs("items"))
    })

    val EXCHANGES = SchemaLoader("vaw/exchange", { it.profession.id }, { f ->
        val profession = f.profession("profession")
        // The message quotes the raw "profession" string rather than the parsed value.
        if (profession != Profession.CLERIC) throw SchemaException("only the cleric exchanges, not ${f.string("profession")}")
        ExchangeEntry(profession, f.itemRef("input"), f.registryId("output", BuiltInRegistries.ITEM))
    })

    /**
     * Count is limited to 1..99 and price to 1..64, and both default to 1.
     */
    val TRADER_OFFERS = SchemaLoader("vaw/trader_offer", { it.item }, { f ->
        TraderOfferEntry(
            f.registryId("item", BuiltInRegistries.ITEM),
            f.int("count", 1, 1..99),
            f.int("price", 1, 1..64),
        )
    })

    val ALL: List<SchemaLoader<*>> = listOf(
        REQUIREMENT_SETS, WORKSTATION_TOOLS, CROPS, TILLABLES, ARMORY_STOCK, BREEDING,
        VARIANT_KEYS, GUARD_SUPPLIERS, ENCHANTABLE_OUTPUTS, EXCHANGES, TRADER_OFFERS,
    )

    fun register() {
        val listeners = ResourceLoader.get(PackType.SERVER_DATA)
        for (loader in ALL) {
            // The "vaw/" prefix is stripped before building the id, so "vaw/requirement_set"
            // registers as vaw:requirement_set.
            val id = Identifier.fromNamespaceAndPath("vaw", loader.directory.removePrefix("vaw/"))
            listeners.registerReloadListener(id, loader)
        }
        LOGGER.debug("Registered {} datapack schemas", ALL.size)
    }
}

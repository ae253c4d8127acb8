package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.crop.HarvestTool
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.ItemComponents
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val SCHEMA_LOGGER: Logger = LoggerFactory.getLogger("vaw/data")

/** The profession named by the string field [name]. */
fun JsonFields.profession(name: String): Profession {
    val id = string(name)
    return Profession.fromId(id)
        ?: throw SchemaException("'$id' is not a profession this mod drives")
}

/** The profession with the given [id]. */
fun JsonFields.professionFrom(id: String): Profession = Profession.fromId(id)
    ?: throw SchemaException("'$id' is not a profession this mod drives")

/** An item named by hand: a misspelt id becomes a warning here instead
 *  of an entry that quietly has no effect. */
fun JsonFields.itemRef(name: String): ItemRef = checkedItemRef(string(name))

/** The tools listed under [name], in order; "empty_hand" stands for a
 *  bare hand. An empty list or a repeated tool is an error. */
fun JsonFields.harvestTools(name: String): List<HarvestTool> {
    val tools = strings(name).map {
        if (it == "empty_hand") HarvestTool.EmptyHand
        else HarvestTool.Held(checkedItemRef(it))
    }
    if (tools.isEmpty()) {
        throw SchemaException("'$name' must name at least one tool, or empty_hand")
    }
    // Tools that compare equal collapse in the set, so any repeat shows up as a smaller size.
    if (tools.toSet().size != tools.size) {
        throw SchemaException("'$name' names a tool twice")
    }
    return tools
}

/** The item references listed under [name], in order; [required] is
 *  passed on to [strings]. */
fun JsonFields.itemRefs(name: String, required: Boolean = true): List<ItemRef> =
    strings(name, required).map { checkedItemRef(it) }

/**
 * One member of a component entry: an item naming every component it
 * wants the stack to carry. The keys are the component names
 * [ItemComponents] recognizes; `{ "item": "minecraft:tipped_arrow",
 * "potion": "minecraft:healing" }` is the whole syntax, and any other
 * key is an error.
 */
fun JsonFields.componentRef(): ItemRef {
    val id = string("item")
    // Components describe one concrete stack, so a tag cannot carry them.
    if (id.startsWith("#")) {
        throw SchemaException("a member naming components must be an item, not the tag '$id'")
    }
    // Whatever key is neither "item" nor a known component name is left over here.
    val unknown = names - "item" - ItemComponents.NAMES
    if (unknown.isNotEmpty()) {
        throw SchemaException(
            "a member may name only ${ItemComponents.NAMES.joinToString()} " +
                "besides its item, not ${unknown.joinToString()}",
        )
    }
    // A component name the member leaves out is dropped, so the map holds only the components it
    // names.
    val components = ItemComponents.NAMES
        .mapNotNull { name -> stringOrNull(name)?.let { name to it } }
        .toMap()
    // An object holding only "item" is rejected; the plain string form already means any stack of
    // that item.
    if (components.isEmpty()) {
        throw SchemaException(
            "a member written as an object must name a component; " +
                "write '$id' alone for any stack of it",
        )
    }
    // Only the potion value is checked against a registry; other component values pass as written.
    components["potion"]?.let { warnIfMissing(it, BuiltInRegistries.POTION) }
    return checkedItemRef(id).copy(components = components)
}

fun JsonFields.checkedItemRef(text: String): ItemRef {
    val ref = ItemRef.parse(text)
    // Tags are not item ids, so only plain items are checked against the item registry; a missing
    // item still yields a ref.
    if (!ref.isTag) warnIfMissing(ref.id, BuiltInRegistries.ITEM)
    return ref
}

/** A registry id named by hand. Same reasoning as [itemRef], applied to
 *  ids in any [registry]. */
fun JsonFields.registryId(name: String, registry: Registry<*>): String {
    val id = string(name)
    warnIfMissing(id, registry)
    return id
}

fun JsonFields.warnIfMissing(id: String, registry: Registry<*>) {
    val parsed = Identifier.tryParse(id)
    // An id that cannot be parsed and one absent from the registry get the same warning; neither
    // throws, so loading goes on.
    if (parsed == null || !registry.containsKey(parsed)) {
        SCHEMA_LOGGER.warn(
            "{}: '{}' does not resolve in {}; the entry will have no effect",
            file,
            id,
            registry.key().identifier(),
        )
    }
}

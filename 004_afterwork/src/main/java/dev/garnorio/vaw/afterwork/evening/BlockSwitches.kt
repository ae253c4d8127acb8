package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.data.JsonFields
import dev.garnorio.vaw.data.SchemaException
import dev.garnorio.vaw.data.SchemaLoader
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property
import net.minecraft.world.level.gameevent.GameEvent
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Blocks that act as switches through one of their blockstate properties, as
 * named by the pack's entries: which property, and which of its values count as
 * on and which as off.
 *
 * An entry names a block id or a `#tag`. A block id that is not in the registry
 * is not an error: it is logged and the entry does nothing.
 */
class BlockSwitches(
    directory: String,
    private val onKey: String,
    private val offKey: String,
    private val takesOnGlass: Boolean = false,
) {
    /** The pack's entries, keyed by their block id or tag. */
    val schema = SchemaLoader<Entry>(
        directory = directory,
        keyOf = { it.block },
        parse = ::parse,
    )

    /**
     * One entry from the pack: a block id or `#tag`, the property to read, and
     * the names of its on and off values.
     */
    data class Entry(
        val block: String,
        val property: String,
        val on: List<String>,
        val off: List<String>,
        /** The entry's `on_glass` flag; always false where this set does not take it. */
        val onGlass: Boolean,
    )

    private fun parse(f: JsonFields): Entry {
        val id = f.string("block")
        if (id.startsWith("#") && Identifier.tryParse(id.removePrefix("#")) == null) {
            throw SchemaException("'$id' is not a block tag")
        }
        if (!id.startsWith("#")) {
            // A malformed id fails the entry; a well-formed id that names no block only warns.
            val block = Identifier.tryParse(id) ?: throw SchemaException("'$id' is not a block id")
            if (!BuiltInRegistries.BLOCK.containsKey(block)) {
                LOGGER.warn(
                    "{}: block '{}' names nothing; the entry does nothing",
                    f.file, id,
                )
            }
        }
        val up = f.stringOrStrings(onKey)
        val down = f.stringOrStrings(offKey)
        // A value in both lists would make a block count as on and off at once, so such an entry
        // is rejected.
        val both = up.firstOrNull { it in down }
        if (both != null) {
            throw SchemaException("'$onKey' and '$offKey' both hold '$both'")
        }
        // Where this set does not take on_glass, the flag stays false whatever the file says.
        val onGlass = takesOnGlass && f.bool("on_glass", false)
        return Entry(id, f.string("property"), up, down, onGlass)
    }

    /**
     * A switch derived for one block: its property and the on and off values as
     * blockstate values, the ones that are written back.
     */
    class Switch(
        val property: Property<*>,
        val on: List<Comparable<*>>,
        val off: List<Comparable<*>>,
        /** See [Entry.onGlass]. */
        val onGlass: Boolean,
    )

    // The switch derived for each block, or NONE for a block that has none.
    private val switches = ConcurrentHashMap<Block, Any>()

    // The entries the cached switches were derived from; when the schema hands
    // back a different map, the cache is emptied.
    @Volatile
    private var switchesFor: Map<Identifier, Entry>? = null

    fun switchOf(state: BlockState): Switch? {
        val entries = schema.entries
        // The schema hands back a new map when it reloads, so comparing by identity is enough to
        // tell that every cached switch may be stale.
        if (switchesFor !== entries) {
            switches.clear()
            switchesFor = entries
        }
        // A ConcurrentHashMap cannot hold null, so a block without a switch is stored as NONE,
        // which the safe cast turns back into null.
        return switches.computeIfAbsent(state.block) { find(it, entries.values) ?: NONE } as? Switch
    }

    private fun find(block: Block, entries: Collection<Entry>): Switch? {
        val id = BuiltInRegistries.BLOCK.getKey(block).toString()
        val state = block.defaultBlockState()
        // An entry naming the block itself wins over any tag; otherwise the first
        // tag entry the block is a member of.
        val entry = entries.firstOrNull { it.block == id }
            ?: entries.firstOrNull {
                it.block.startsWith("#") && state.`is`(TagKey.create(Registries.BLOCK, Identifier.parse(it.block.removePrefix("#"))))
            }
            ?: return null
        // An entry naming a property the block lacks gives the block no switch.
        val property = block.stateDefinition.getProperty(entry.property) ?: return null
        // Values the property does not have are dropped; a direction left with
        // none makes the block no switch.
        val on = entry.on.mapNotNull { property.getValue(it).orElse(null) }
        if (on.isEmpty()) return null
        val off = entry.off.mapNotNull { property.getValue(it).orElse(null) }
        if (off.isEmpty()) return null
        return Switch(property, on, off, entry.onGlass)
    }

    /** Whether the blockstate is one of this pack's switches at all. */
    fun isSwitch(state: BlockState) = switchOf(state) != null

    /** Whether the block stands on an on-value. False for a block the pack names no switch for. */
    fun isOn(level: ServerLevel, pos: BlockPos): Boolean {
        val here = level.getBlockState(pos)
        val s = switchOf(here) ?: return false
        return here.getValue(s.property) in s.on
    }

    /**
     * Not [isOn] reversed: a block the pack names no switch for is neither on
     * nor off.
     */
    fun isOff(level: ServerLevel, pos: BlockPos): Boolean {
        val here = level.getBlockState(pos)
        val s = switchOf(here) ?: return false
        return here.getValue(s.property) in s.off
    }

    /**
     * Turns the switch at [pos] on or off, together with the same blocks stacked
     * on it above and below (see [post]).
     */
    fun set(level: ServerLevel, pos: BlockPos, on: Boolean, by: Entity?) {
        for (at in post(level, pos)) {
            val here = level.getBlockState(at)
            val s = switchOf(here) ?: continue
            // Turning on writes the first listed on-value and needs the block to stand on an
            // off-value; turning off is the mirror image.
            val (to, from) = if (on) s.on to s.off else s.off to s.on
            // Only a block standing on one of the other values is moved.
            if (here.getValue(s.property) !in from) continue
            with(here, s.property, to.first())
                .also { level.setBlock(at, it, Block.UPDATE_ALL_IMMEDIATE) }
                .also { level.gameEvent(by, GameEvent.BLOCK_CHANGE, at) }
        }
    }

    /** Forgets every derived switch. */
    fun clear() { switches.clear(); switchesFor = null }

    /**
     * The block at [pos] and the same blocks continuing it straight up and down,
     * at most [POST_HEIGHT] in all.
     */
    private fun post(level: ServerLevel, pos: BlockPos): List<BlockPos> {
        // The post is matched by block, not by state, so stacked blocks in other states are
        // included; each is checked against its own switch in set.
        val block = level.getBlockState(pos).block
        val found = mutableListOf(pos)
        for (dy in listOf(1, -1)) {
            var at = pos.above(dy)
            // POST_HEIGHT counts both directions together, so the upward pass can use up every
            // slot. With three matching blocks above, the list holds pos and those three, and
            // nothing below is looked at.
            while (found.size < POST_HEIGHT && level.getBlockState(at).`is`(block)) {
                found.add(at)
                at = at.above(dy)
            }
        }
        return found
    }

    /**
     * The value came from property.getValue on this same property, so it is of type T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Comparable<T>> with(state: BlockState, property: Property<T>, value: Comparable<*>) =
        state.setValue(property, value as T)

    private companion object {
        val LOGGER = LoggerFactory.getLogger("vaw-after-work/data")

        // The most blocks one call to set switches together.
        const val POST_HEIGHT = 4

        // Cached for a block without a switch, so it is not searched again.
        val NONE = Any()
    }
}

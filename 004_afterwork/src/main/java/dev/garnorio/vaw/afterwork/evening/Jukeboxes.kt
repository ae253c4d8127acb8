package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.world.ShelfAccess
import kotlin.random.Random
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Containers
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.JukeboxBlock
import net.minecraft.world.level.block.entity.JukeboxBlockEntity

/**
 * The town's jukeboxes. One cache of where the jukeboxes are, so finding the music
 * and walking to it share the same scan.
 *
 * Music is a jukebox that is playing, one with a record on a shelf beside it to put
 * on, or one still holding a record with a shelf beside it to put that record back on.
 *
 * Records are only ever taken from, and put back on, a shelf beside the jukebox.
 */
object Jukeboxes {

    /** Where the jukeboxes are. */
    private val scans = Scans { it.`is`(Blocks.JUKEBOX) }

    fun clear() = scans.clear()

    /** Jukeboxes in range that are playing. */
    fun playing(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        scans.near(level, around, range).filter { isPlaying(level, it) }

    /** Jukeboxes in range that are providing music, or could be. */
    fun music(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        scans.near(level, around, range).filter { isMusic(level, it) }

    /** Playing, or a record on a shelf beside it, or a record inside with a shelf to put it on. */
    fun isMusic(level: ServerLevel, pos: BlockPos): Boolean =
        isPlaying(level, pos) ||
            shelfWithRecord(level, pos) != null ||
            (holdsRecord(level, pos) && shelfBeside(level, pos) != null)

    /**
     * Put a record on from a shelf beside the jukebox. A record still inside goes back
     * to a shelf first, and is not picked again if another record is there.
     */
    fun startMusic(level: ServerLevel, pos: BlockPos): Boolean {
        if (isPlaying(level, pos)) return false
        // Copied so the record can still be matched against after putBack has split it out of the
        // box.
        val current = record(level, pos).takeIf { !it.isEmpty }?.copy()
        if (current != null) {
            // A record inside with no shelf to return it to blocks starting music here; nothing is
            // changed.
            val shelf = shelfBeside(level, pos) ?: return false
            putBack(level, pos, shelf, current)
        }
        // The record just put back is passed as `not`, so another record is preferred and it is
        // only replayed when the shelf has nothing else.
        val shelf = shelfWithRecord(level, pos) ?: return false
        return play(level, pos, shelf, current) != null
    }

    fun isPlaying(level: ServerLevel, pos: BlockPos): Boolean =
        jukebox(level, pos)?.songPlayer?.isPlaying == true

    /** Read from the block state; anything that is not a jukebox counts as holding one. */
    fun hasRecord(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        // Unlike holdsRecord, a position that is not a jukebox counts as holding a record here.
        return !state.`is`(Blocks.JUKEBOX) || state.getValue(JukeboxBlock.HAS_RECORD)
    }

    /** The record itself, with its components; the state only says there is one. */
    fun record(level: ServerLevel, pos: BlockPos): ItemStack =
        jukebox(level, pos)?.theItem ?: ItemStack.EMPTY

    /** A jukebox whose block state says it has a record. */
    fun holdsRecord(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        return state.`is`(Blocks.JUKEBOX) && state.getValue(JukeboxBlock.HAS_RECORD)
    }

    /** Jukeboxes holding a record with a shelf beside them to put it on. */
    fun leftOver(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        scans.near(level, around, range).filter { holdsRecord(level, it) && shelfBeside(level, it) != null }

    /**
     * Take the record out and put it away. If it does not fit on a shelf it goes on
     * the floor above the box.
     */
    fun putAway(level: ServerLevel, pos: BlockPos, record: ItemStack?) {
        val entity = jukebox(level, pos) ?: return
        val inside = entity.theItem.takeIf { !it.isEmpty } ?: return
        val shelf = shelfBeside(level, pos)
        putBack(level, pos, shelf, record ?: inside.copy())
    }

    /** An adjacent shelf holding a record. */
    fun shelfWithRecord(level: ServerLevel, pos: BlockPos): BlockPos? =
        Direction.entries.map { pos.relative(it) }
            .firstOrNull { adjacent ->
                level.getBlockState(adjacent).`is`(VawTags.SHELVES) &&
                    ShelfAccess.at(level, adjacent)?.items?.any(::isRecord) == true
            }

    /**
     * The shelf a record goes back on: an adjacent shelf with a free slot, or failing
     * that the first adjacent shelf at all.
     */
    fun shelfBeside(level: ServerLevel, pos: BlockPos): BlockPos? {
        val adjacent = Direction.entries.map { pos.relative(it) }
            .filter { level.getBlockState(it).`is`(VawTags.SHELVES) }
        // A full shelf is still returned when no shelf has a free slot. What it cannot take is
        // dropped by putBack.
        return adjacent.firstOrNull { ShelfAccess.at(level, it)?.items?.any { s -> s.isEmpty } == true }
            ?: adjacent.firstOrNull()
    }

    /** Only stacks a jukebox can play. */
    fun isRecord(stack: ItemStack): Boolean =
        !stack.isEmpty && stack.has(DataComponents.JUKEBOX_PLAYABLE)

    /**
     * Take one record off the shelf and onto the box. A record matching [not] is only
     * picked when the shelf has no other. The pick is random among the candidates.
     */
    fun play(level: ServerLevel, pos: BlockPos, shelf: BlockPos, not: ItemStack?): ItemStack? {
        val entity = jukebox(level, pos) ?: return null
        // hasRecord counts anything that is not a jukebox as full, so this also refuses positions
        // that are not jukeboxes.
        if (hasRecord(level, pos)) return null
        val records = ShelfAccess.at(level, shelf)?.items?.filter(::isRecord).orEmpty()
        val others = records.filter { not == null || !ItemStack.isSameItemSameComponents(it, not) }
        // Seeded from the level's random so the pick follows the level's random source.
        val stack = (others.ifEmpty { records }).randomOrNull(Random(level.random.nextLong())) ?: return null
        // Takes one matching stack, by item and components, rather than the picked instance
        // itself. If nothing matches, the box is left empty.
        val moved = ShelfAccess.take(level, shelf, 1, false) {
            ItemStack.isSameItemSameComponents(it, stack)
        }.firstOrNull() ?: return null
        entity.setTheItem(moved)
        return moved
    }

    /** Back onto the shelf, or on the floor above the box if it does not fit. */
    fun putBack(level: ServerLevel, pos: BlockPos, shelf: BlockPos?, record: ItemStack) {
        val entity = jukebox(level, pos) ?: return
        // Only the given record is removed. If the box holds something else, it stays inside and
        // nothing is dropped.
        if (!ItemStack.isSameItemSameComponents(entity.theItem, record)) return
        val taken = entity.splitTheItem(1)
        // insert hands back what did not fit. With no shelf, the whole record is left over.
        val left = shelf?.let { ShelfAccess.insert(level, it, taken) } ?: taken
        if (!left.isEmpty) {
            // Centred on the block, one block up, so it lands on top of the box.
            Containers.dropItemStack(level, pos.x + 0.5, pos.y + 1.0, pos.z + 0.5, left)
        }
    }

    private fun jukebox(level: ServerLevel, pos: BlockPos): JukeboxBlockEntity? =
        level.getBlockEntity(pos) as? JukeboxBlockEntity
}

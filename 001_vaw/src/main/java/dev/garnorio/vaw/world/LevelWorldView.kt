package dev.garnorio.vaw.world

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.world.BlockKind
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.logic.world.WorldView
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

/**
 * The [WorldView] of a loaded server level.
 *
 * Four categories cover every block the logic cares about, and they come from data rather than
 * from a block's name: tags for shelves and chests, the vanilla POI registry for workstations.
 */
class LevelWorldView(private val level: ServerLevel) : WorldView {

    override fun kind(pos: Pos): BlockKind {
        val block = pos.toBlockPos()
        // Unloaded positions count as Other instead of having their block read.
        if (!level.isLoaded(block)) return BlockKind.Other

        val state = level.getBlockState(block)
        return when {
            // Shelves are checked first, so a block tagged as both shelf and chest counts as a
            // shelf.
            state.`is`(VawTags.SHELVES) -> BlockKind.Shelf

            state.`is`(VawTags.CHESTS) ->
                // A chest is a storage target only when tagged so and not also tagged as a buffer.
                BlockKind.Chest(state.`is`(VawTags.STORAGE_TARGETS) && !state.`is`(VawTags.BUFFER_STORAGE_TARGETS))

            else -> workstation(state)
        }
    }

    /** Maps a block to the profession whose job site its POI type is, through the vanilla POI registry. */
    private fun workstation(state: BlockState): BlockKind {
        // A block with no POI type, no registry key, or no profession for that key is Other.
        val poi = PoiTypes.forState(state).orElse(null) ?: return BlockKind.Other
        val id = BuiltInRegistries.POINT_OF_INTEREST_TYPE.getKey(poi.value()) ?: return BlockKind.Other
        return Profession.fromJobSite(id.toString())?.let(BlockKind::Workstation) ?: BlockKind.Other
    }

    /** The number of armor stands standing in this block. */
    override fun armorStandsAt(pos: Pos): Int {
        val block = pos.toBlockPos()
        if (!level.isLoaded(block)) return 0
        // The box can catch stands overlapping from neighbouring blocks; the filter keeps only
        // those whose block position is this block.
        return level.getEntitiesOfClass(ArmorStand::class.java, AABB(block)) { it.blockPosition() == block }.size
    }
}

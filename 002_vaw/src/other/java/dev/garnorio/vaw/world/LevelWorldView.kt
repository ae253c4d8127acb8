/*
 * Answers WorldView queries from a ServerLevel, treating unloaded positions as holding no armor
 * stands and as BlockKind.Other. Block kinds come first from mod tags, then from the block's
 * workstation point-of-interest type mapped to a Profession.
 */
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

/** The live world, read only. */
class LevelWorldView(private val level: ServerLevel) : WorldView {

    override fun armorStandsAt(pos: Pos): Int {
        val block = pos.toBlockPos()
        if (!level.isLoaded(block)) return 0
        // The search box is the block's cube, and the filter keeps only stands whose block
        // position is exactly this one.
        return level.getEntitiesOfClass(ArmorStand::class.java, AABB(block)) { it.blockPosition() == block }.size
    }

    override fun kind(pos: Pos): BlockKind {
        val block = pos.toBlockPos()
        if (!level.isLoaded(block)) return BlockKind.Other
        val state = level.getBlockState(block)
        return when {
            // Shelves are tested before chests, so a block in both tags is a Shelf.
            state.`is`(VawTags.SHELVES) -> BlockKind.Shelf
            // A chest counts as open when it is also in the storage-target tag.
            state.`is`(VawTags.CHESTS) -> BlockKind.Chest(open = state.`is`(VawTags.STORAGE_TARGETS))
            else -> workstation(state)
        }
    }

    private fun workstation(state: BlockState): BlockKind {
        // A block with no point-of-interest type, no registry key, or an id matching no Profession
        // is Other.
        val type = PoiTypes.forState(state).orElse(null) ?: return BlockKind.Other
        val id = BuiltInRegistries.POINT_OF_INTEREST_TYPE.getKey(type.value()) ?: return BlockKind.Other
        return Profession.fromId(id.toString())?.let(BlockKind::Workstation) ?: BlockKind.Other
    }
}

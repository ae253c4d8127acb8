package dev.garnorio.vaw.more.common

import dev.garnorio.vaw.more.profession.MoreProfessions
import net.minecraft.core.SectionPos
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunkSection

/**
 * When a chunk section loads, index any job-site block in it that one of our professions claims
 * and that the POI manager doesn't already know about.
 */
object JobSiteRescan {
    /**
     * Only sections whose palette may hold a claimed job-site state pay for the 4096-block scan
     * below.
     */
    fun onSectionLoaded(manager: PoiManager, sectionPos: SectionPos, section: LevelChunkSection) {
        if (!section.maybeHas { isJobSite(it) }) return
        sectionPos.blocksInside().forEach { pos ->
            val state = section.getBlockState(
                SectionPos.sectionRelative(pos.x),
                SectionPos.sectionRelative(pos.y),
                SectionPos.sectionRelative(pos.z)
            )
            // Positions the manager already indexes are skipped, so no block gets a second POI
            // record.
            if (isJobSite(state) && manager.getType(pos).isEmpty) {
                // The position is copied before storing, since the iterated position may be a
                // reused mutable one.
                PoiTypes.forState(state).ifPresent { manager.add(pos.immutable(), it) }
            }
        }
    }

    private fun isJobSite(state: BlockState): Boolean =
        PoiTypes.forState(state).map { MoreProfessions.ofJobSite(it) != null }.orElse(false)
}

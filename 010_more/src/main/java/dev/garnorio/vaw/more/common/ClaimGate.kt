package dev.garnorio.vaw.more.common

import dev.garnorio.vaw.more.lumberjack.Composting
import dev.garnorio.vaw.more.mixin.SectionStorageAccessor
import dev.garnorio.vaw.more.profession.MoreProfessions
import java.util.function.BiPredicate
import java.util.function.Predicate
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Holder
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiType
import net.minecraft.world.entity.npc.villager.Villager

/**
 * A villager may only claim a job site that is free: not reserved, and
 * claimable under its profession's rule.
 */
object ClaimGate {

    /**
     * Potential sites are checked too, so a villager still walking to a site also drops it.
     */
    private val SITES = listOf(MemoryModuleType.JOB_SITE, MemoryModuleType.POTENTIAL_JOB_SITE)

    /** How often, in ticks, [tick] re-checks a villager's remembered sites. */
    private const val EVERY_TICKS = 40

    /**
     * Re-checks the villager's remembered job sites and forgets any that is
     * reserved or no longer claimable, releasing its POI.
     */
    fun tick(villager: Villager, level: ServerLevel) {
        // Staggered by entity id so villagers don't all check on the same tick.
        if ((villager.tickCount + villager.id) % EVERY_TICKS != 0) return

        // Each villager checks once every 40 ticks; e.g. tickCount 35 with id 5 sums to 40, a
        // check tick.
        for (memory in SITES) {
            val site = villager.brain.getMemory(memory).orElse(null) ?: continue
            // A site in another dimension can't be looked up in this level's POIs.
            if (site.dimension() != level.dimension()) continue
            val pos = site.pos() ?: continue
            // Sites in unloaded chunks are left alone.
            if (!level.isLoaded(pos)) continue
            // Wait until every neighbouring block is loaded too.
            if (Direction.entries.any { !level.isLoaded(pos.relative(it)) }) continue
            // With no POI at the position there is nothing to release, so the memory is kept.
            val type = level.poiManager.getType(pos).orElse(null) ?: continue
            // A reserved site is always released; others only when their
            // profession no longer allows the claim.
            if (!reserved(level, type, pos)) {
                // Unreserved sites of types outside MoreProfessions are always kept.
                val profession = MoreProfessions.ofSite(type) ?: continue
                if (profession.claimable.claimable(level, pos)) continue
            }

            // releasePoi reads the memory to find the POI, so it must run before the memory is
            // erased.
            villager.releasePoi(memory)
            villager.brain.eraseMemory(memory)
        }
    }

    /**
     * Wraps a position filter of the manager so it also rejects reserved and
     * unclaimable job sites.
     */
    fun positions(manager: PoiManager, filter: Predicate<BlockPos>): Predicate<BlockPos> {
        // When the manager's level isn't a ServerLevel, the filter is returned unchanged.
        val level = levelOf(manager) ?: return filter
        return Predicate { pos -> filter.test(pos) && allows(manager, level, pos) }
    }

    /**
     * Wraps a claim filter of the manager so it also rejects reserved and
     * unclaimable job sites.
     */
    fun claims(manager: PoiManager, filter: BiPredicate<Holder<PoiType>, BlockPos>): BiPredicate<Holder<PoiType>, BlockPos> {
        val level = levelOf(manager) ?: return filter
        return BiPredicate { type, pos ->
            filter.test(type, pos) && !reserved(level, type, pos) &&
                (MoreProfessions.ofJobSite(type)?.claimable?.claimable(level, pos) ?: true)
        }
    }

    private fun allows(manager: PoiManager, level: ServerLevel, pos: BlockPos): Boolean {
        // A position with no recorded type passes, leaving the decision to the wrapped filter.
        val type = manager.getType(pos).orElse(null) ?: return true
        if (reserved(level, type, pos)) return false
        val claimable = MoreProfessions.ofJobSite(type)?.claimable
        return claimable == null || claimable.claimable(level, pos)
    }

    private fun reserved(level: ServerLevel, type: Holder<PoiType>, pos: BlockPos): Boolean =
        Composting.reserved(level, type, pos)

    private fun levelOf(manager: PoiManager): ServerLevel? =
        (manager as SectionStorageAccessor).`vawLevelHeightAccessor`() as? ServerLevel
}

package dev.garnorio.vaw.more.common

import dev.garnorio.vaw.addon.HeldSite
import dev.garnorio.vaw.more.profession.MoreProfession
import dev.garnorio.vaw.more.profession.MoreProfessions
import java.util.stream.Collectors
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.AcquirePoi
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession

/**
 * Idle adult villagers with no profession and no job site get a reachable site of a profession
 * that shares a job-site type, remembered as their *potential* job site so the vanilla
 * acquire-job AI walks them over.
 */
object SharedJobSites {
    private const val EVERY_TICKS = 40
    private const val RANGE = 48
    private const val BATCH = 5L

    fun tick(villager: Villager, level: ServerLevel) {
        // Adding the id spreads villagers across ticks. For example, id 7 runs whenever tickCount
        // % 40 == 33.
        if ((villager.tickCount + villager.id) % EVERY_TICKS != 0) return
        if (villager.isBaby || villager.isSleeping) return
        if (!villager.villagerData.profession().`is`(VillagerProfession.NONE)) return
        val brain = villager.brain
        // A villager that already has a site, or is heading to one, is left to the vanilla AI.
        if (brain.hasMemoryValue(MemoryModuleType.JOB_SITE)
            || brain.hasMemoryValue(MemoryModuleType.POTENTIAL_JOB_SITE)
        ) return
        // The first profession in this order with a reachable free site wins, and later ones are
        // not tried.
        for (profession in MoreProfessions.sharingJobSites()) {
            val pos = freeSite(level, villager, profession) ?: continue
            brain.setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, GlobalPos.of(level.dimension(), pos))
            return
        }
    }

    /**
     * Among the nearest sites of the profession's shared POI type that it is allowed to claim
     * and nobody else holds, the one the villager can actually reach.
     */
    private fun freeSite(level: ServerLevel, villager: Villager, profession: MoreProfession): BlockPos? {
        val sharesJobSite = profession.sharesJobSite ?: return null
        // Vanilla occupancy is ignored (ANY). JobSiteHolders decides whether a site is taken, and
        // a hold by this villager doesn't count.
        val sites = level.poiManager
            .findAllClosestFirstWithType({ type -> type.`is`(sharesJobSite) }, { pos ->
                profession.claimable.claimable(level, pos) && !JobSiteHolders.claimed(level, pos, villager)
            }, villager.blockPosition(), RANGE, PoiManager.Occupancy.ANY)
            .limit(BATCH)
            .collect(Collectors.toSet())
        // A path that stops short of its target is discarded.
        return AcquirePoi.findPathToPois(villager, sites)?.takeIf { it.canReach() }?.target
    }

    /**
     * Live check for a tracked held site: still claimable, and someone holds it.
     */
    fun held(profession: MoreProfession) = object : HeldSite {
        override fun held(level: ServerLevel, pos: BlockPos) =
            (profession.claimable.claimable(level, pos) && JobSiteHolders.holder(level, pos) != null)
    }
}

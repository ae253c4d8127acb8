package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.Beds
import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.api.VawApi
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.state.properties.BedPart
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB

/**
 * Breeding between villagers asleep in neighbouring beds.
 *
 * With [AfterWorkConfig.BEDTIME_BREEDING] on, a villager lying down next to a sleeping partner
 * may get a child, if both beds are under a roof and a free home bed is near.
 */
object Bedtime {
    /**
     * Entity event bytes broadcast to watching clients: HEARTS at a birth, NO_BED by noBed.
     */
    private const val HEARTS: Byte = 12
    private const val NO_BED: Byte = 13

    /** How far from a parent to look for a free home bed. */
    private const val BED_RANGE = 48

    fun onlyAtBedtime(): Boolean = AfterWorkConfig.get(AfterWorkConfig.BEDTIME_BREEDING)

    /**
     * Tries to breed a villager lying down with a partner asleep in a bed beside his.
     *
     * @param entity A villager being made to lie down in a bed.
     */
    fun onLieDown(entity: LivingEntity) {
        if (entity !is Villager) return
        // Babies don't breed.
        if (entity.isBaby) return
        if (!onlyAtBedtime()) return

        // Only a villager with a sleeping position can lie beside anyone.
        val bed = entity.sleepingPos.orElse(null) ?: return
        val level = entity.level() as? ServerLevel ?: return
        val partner = partnerBeside(level, entity, bed) ?: return

        if (!underRoof(level, bed)) return
        // The partner was matched by sleeping position, so this fallback to our bed is used only
        // if that position is gone.
        val theirBed = partner.sleepingPos.orElse(bed)
        if (!underRoof(level, theirBed)) return

        if (!Breeding.rolls(entity.random.nextDouble(), AfterWorkConfig.get(AfterWorkConfig.BEDTIME_BREEDING_CHANCE))) return

        val a = Breeding.Parent(entity.age, Foods.foodLevel(entity))
        val b = Breeding.Parent(partner.age, Foods.foodLevel(partner))
        // The chance roll comes before the parent checks, so a failed roll skips them.
        if (!Breeding.mayBreed(a, b)) return

        // Checked before the provider, so no provider is asked when the town has no free bed.
        if (!hasFreeBed(level, entity)) return noBed(level, entity, partner)

        // With no provider set, the child is born here.
        val answer = VawApi.breedingProvider?.breed(level, entity, partner)
            ?: dev.garnorio.vaw.api.Breeding.NOT_MINE // If no provider is set anyway.
        when (answer) {
            // The provider refused: nothing happens.
            dev.garnorio.vaw.api.Breeding.REFUSED -> {}

            // The provider took care of the child; the parents still pay food.
            dev.garnorio.vaw.api.Breeding.CONCEIVED -> fed(entity, partner)

            // No provider claimed it: the child is born here.
            dev.garnorio.vaw.api.Breeding.NOT_MINE -> birth(level, entity, partner)
        }
    }

    /**
     * Picks a random villager asleep in a bed beside [bed].
     */
    private fun partnerBeside(level: ServerLevel, villager: Villager, bed: BlockPos): Villager? {
        val state = level.getBlockState(bed)
        // Partners are found by bed heads, so lying in a foot half finds none.
        if (state.block !is BedBlock || state.getValue(BedBlock.PART) != BedPart.HEAD) return null

        val here = Beds.Bed(bed.x, bed.y, bed.z, state.getValue(BedBlock.FACING).get2DDataValue())
        val sleepers = buildList {
            for (next in Beds.besides(here)) {
                val pos = BlockPos(next.x, next.y, next.z)
                val other = level.getBlockState(pos)

                // A neighbour counts only if it is an occupied head facing the way Beds.besides
                // gives.
                val matches = other.block is BedBlock
                        && other.getValue(BedBlock.PART) == BedPart.HEAD
                        && other.getValue(BedBlock.FACING).get2DDataValue() == next.facing
                        && other.getValue(BedBlock.OCCUPIED)

                if (!matches) continue

                // One block around that head, leaving out the villager himself; at most one
                // sleeper per bed.
                level.getEntitiesOfClass(Villager::class.java, AABB(pos).inflate(1.0)) {
                    it != villager && it.isSleeping && it.sleepingPos.orElse(null) == pos
                }.firstOrNull()?.let { add(it) }
            }
        }

        // No sleepers gives null; one is taken without a roll.
        return sleepers.getOrNull(
            if (sleepers.size > 1) villager.random.nextInt(sleepers.size) else 0
        )
    }

    /**
     * Births the child and gives it the nearest free home bed under a roof.
     */
    private fun birth(level: ServerLevel, parent: Villager, partner: Villager) {
        // Find the nearest HOME that's under a roof and has a free bed.
        val pos = level.poiManager.findClosest(
            { it.`is`(PoiTypes.HOME) },
            { underRoof(level, it) },
            parent.blockPosition(),
            BED_RANGE,
            PoiManager.Occupancy.HAS_SPACE,
        ).orElse(null)

        // No bed to be had: the parents show it.
        if (pos == null) return noBed(level, parent, partner)
        // Claims exactly the found home; empty if it was claimed since the search.
        val poi = level.poiManager.take({ it.`is`(PoiTypes.HOME) }, { _, p -> p == pos }, pos, 1).orElse(null)
        if (poi == null) return noBed(level, parent, partner)

        // No child could be made: give the bed back.
        val child = parent.getBreedOffspring(level, partner)
        if (child == null) {
            // Give back the claimed home and sync it, so the bed stays free.
            level.poiManager.release(poi)
            level.debugSynchronizers().updatePoi(poi)
            return
        }

        // Food is paid only once a child exists.
        fed(parent, partner)

        // Born a baby, next to its parent.
        child.age = -24_000
        // Placed at the parent's position, turned to yaw and pitch 0.
        child.snapTo(parent.x, parent.y, parent.z, 0f, 0f)
        level.addFreshEntityWithPassengers(child)
        level.broadcastEntityEvent(child, HEARTS)

        // The bed just taken is the child's home.
        child.brain.setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), poi))
    }

    /**
     * Whether a villager would find a free home under a roof within [BED_RANGE].
     */
    private fun hasFreeBed(level: ServerLevel, villager: Villager): Boolean =
        level.poiManager.find(
            { it.`is`(PoiTypes.HOME) },
            { underRoof(level, it) },
            villager.blockPosition(),
            BED_RANGE,
            PoiManager.Occupancy.HAS_SPACE,
        ).isPresent

    /**
     * Whether something that blocks motion stands above this bed.
     */
    private fun underRoof(level: ServerLevel, bed: BlockPos): Boolean =
        level.getHeight(Heightmap.Types.MOTION_BLOCKING, bed.x, bed.z) > bed.y + 1

    /** The town has no bed to give a child born to it. */
    private fun noBed(level: ServerLevel, parent: Villager, partner: Villager) {
        // Both parents show it, not just the one who lay down.
        level.broadcastEntityEvent(parent, NO_BED)
        level.broadcastEntityEvent(partner, NO_BED)
    }

    /**
     * The parents pay food for a child and must wait before breeding again.
     */
    private fun fed(parent: Villager, partner: Villager) =
        listOf(parent, partner).forEach {
            // Each parent pays 12 food, and a positive age holds off breeding until it counts back
            // down.
            Foods.setFoodLevel(it, Foods.foodLevel(it) - 12)
            it.age = 6000
        }
}

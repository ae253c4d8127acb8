package dev.garnorio.vaw.logic.binding

import dev.garnorio.vaw.logic.profession.GearSide
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.world.BlockKind
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.logic.world.WorldView

/**
 * Derives a worker's Binding to its shelf, chests and armor stand from the world view.
 */
class BindingResolver(private val world: WorldView) {
    /**
     * Inert when there is no profession or the block is not that profession's workstation.
     */
    fun resolve(profession: Profession?, station: Pos): Binding {
        if (profession == null) return Binding.Inert
        val kind = world.kind(station)
        if (kind !is BlockKind.Workstation || kind.profession != profession) return Binding.Inert

        // The station needs exactly one neighbouring shelf.
        val shelves = station.neighbours().filter { world.kind(it) == BlockKind.Shelf }
        if (shelves.isEmpty()) return Binding.NoShelf
        // Several shelves fail rather than one being picked.
        if (shelves.size > 1) return Binding.Failed(BindingFailure.AMBIGUOUS_SHELVES)
        val shelf = shelves.single()

        // A shelf touching more than one workstation is shared.
        if (drivenStationsTouching(shelf) > 1) return Binding.Failed(BindingFailure.SHARED_SHELF)

        // At most one of the two is set; both are null without a gear side or a stand.
        val (perch, perchProblem) = resolveStand(profession, station)
        val chests = station.neighbours().mapNotNull { pos ->
            val chest = world.kind(pos) as? BlockKind.Chest ?: return@mapNotNull null
            classifyChest(profession, station, pos, chest)?.let { BoundChest(pos, it) }
        }
        // Chests with no role are left out; the rest are ordered by role.
        return Binding.Bound(shelf, chests.sortedBy { it.role }, perch, perchProblem)
    }

    /** How many workstations touch this shelf. */
    private fun drivenStationsTouching(shelf: Pos): Int =
        shelf.neighbours().count { world.kind(it) is BlockKind.Workstation }

    private fun resolveStand(profession: Profession, station: Pos): Pair<Pos?, StandProblem?> {
        val side = profession.gearSide ?: return null to null
        val spots = station.horizontalNeighbours().filter { world.armorStandsAt(it) > 0 }
        // Counts stands, not spots, so two stands on one spot are ambiguous.
        val stands = spots.sumOf { world.armorStandsAt(it) }
        if (stands == 0) return null to null
        if (stands > 1) return null to StandProblem.AMBIGUOUS_STANDS
        // Exactly one stand here, so exactly one spot.
        val spot = spots.single()
        // A stand beside another station of the same gear side is shared.
        return if (sharedWithSameSide(side, station, spot.horizontalNeighbours()))
            null to StandProblem.SHARED_STAND else spot to null
    }

    /** Whether any position around, other than the station, is a workstation of the same gear side. */
    private fun sharedWithSameSide(side: GearSide, station: Pos, around: List<Pos>): Boolean =
        around.any { it != station && (world.kind(it) as? BlockKind.Workstation)?.profession?.gearSide == side }

    /**
     * A gear maker's chest is its armory unless another station of the same gear side touches it;
     * other chests are a terminal when they are a storage target and a buffer otherwise.
     */
    private fun classifyChest(profession: Profession, station: Pos, pos: Pos, chest: BlockKind.Chest): ChestRole? =
        when {
            // For a gear maker, storageTarget is not consulted.
            profession.makesGear -> {
                val side = profession.gearSide
                if (side != null && sharedWithSameSide(side, station, pos.neighbours())) null else ChestRole.ARMORY
            }
            chest.storageTarget -> ChestRole.TERMINAL
            else -> ChestRole.BUFFER
        }
}

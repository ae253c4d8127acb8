package dev.garnorio.vaw.logic.binding

import dev.garnorio.vaw.logic.profession.GearSide
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.world.BlockKind
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.logic.world.WorldView

/**
 * Works out which shelf, chests and armour stand serve a workstation, reading block kinds
 * and armour stands through the given [WorldView].
 */
class BindingResolver(private val world: WorldView) {

    /** Resolve the station at [station] for [profession]; see [Binding] for the answers. */
    fun resolve(profession: Profession?, station: Pos): Binding {
        if (profession == null) return Binding.Inert
        val kind = world.kind(station)
        // A null profession, or a station whose block is not a workstation of that profession,
        // binds nothing.
        if (kind !is BlockKind.Workstation || kind.profession != profession) return Binding.Inert

        // --- Shelf: exactly one shelf must touch the station. ---
        val shelves = station.neighbours().filter { world.kind(it) == BlockKind.Shelf }
        val shelf = when {
            shelves.isEmpty() -> return Binding.NoShelf
            // Ambiguity is reported before the shared-shelf check, so that check only ever sees a
            // single shelf.
            shelves.size > 1 -> return Binding.Failed(BindingFailure.AMBIGUOUS_SHELVES)
            else -> shelves.single()
        }
        // A shelf touching more than one workstation is shared and cannot be bound.
        if (drivenStationsTouching(shelf) > 1) return Binding.Failed(BindingFailure.SHARED_SHELF)

        // --- Armour stand: bound, or reported with the reason it could not be. ---
        val (stand, standProblem) = resolveStand(profession, station)

        // --- Chests: each neighbouring chest gets a role, sorted by position. ---
        val chests = station.neighbours().mapNotNull { pos ->
            val chest = world.kind(pos) as? BlockKind.Chest ?: return@mapNotNull null
            // A chest given no role is dropped from the list.
            classifyChest(profession, station, pos, chest)?.let { BoundChest(pos, it) }
        }.sortedBy { it.pos }

        // At most one of stand and standProblem is set.
        return Binding.Bound(shelf, chests, stand, standProblem)
    }

    /**
     * Counts workstations of any profession, including the station being resolved, so a result of
     * 1 means unshared.
     */
    private fun drivenStationsTouching(shelf: Pos): Int =
        shelf.neighbours().count { world.kind(it) is BlockKind.Workstation }

    private fun resolveStand(profession: Profession, station: Pos): Pair<Pos?, StandProblem?> {
        // Professions without a gear side never look for a stand and report no problem.
        val side = profession.gearSide ?: return null to null
        // Look for armour stands on the station's horizontal neighbours.
        val candidates = station.horizontalNeighbours().filter { world.armorStandsAt(it) > 0 }
        // Sum the stand counts rather than the positions: two stands on one block give 2, which is
        // ambiguous.
        val stands = candidates.sumOf { world.armorStandsAt(it) }
        if (stands == 0) return null to null
        if (stands > 1) return null to StandProblem.AMBIGUOUS_STANDS
        // A total of exactly 1 implies exactly one candidate position, so single() cannot throw.
        val pos = candidates.single()
        // A stand next to another station of the same gear side is shared.
        return if (sharedWithSameSide(side, station, pos.horizontalNeighbours())) {
            null to StandProblem.SHARED_STAND
        } else {
            pos to null
        }
    }

    /** Whether any position in [around], other than [station], holds a workstation of the same gear side. */
    private fun sharedWithSameSide(side: GearSide, station: Pos, around: List<Pos>): Boolean =
        around.any { pos ->
            pos != station && (world.kind(pos) as? BlockKind.Workstation)?.profession?.gearSide == side
        }

    private fun classifyChest(
        profession: Profession,
        station: Pos,
        chestPos: Pos,
        chest: BlockKind.Chest,
    ): ChestRole? = if (profession.makesGear) {
        // A gear maker's chest is its armoury, unless another station of the same gear side
        // also touches it; then it takes no role.
        val side = profession.gearSide
        // Checks all of the chest's neighbours, not only horizontal ones. Without a gear side, a
        // chest is never shared.
        val shared = side != null && sharedWithSameSide(side, station, chestPos.neighbours())
        if (shared) null else ChestRole.ARMORY
    } else {
        // A storage target serves as the terminal; any other chest is a buffer.
        if (chest.storageTarget) ChestRole.TERMINAL else ChestRole.BUFFER
    }
}

package dev.garnorio.vaw.logic.signal

import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementStatus

/**
 * The most specific reason a station or binding isn't working.
 */
sealed interface Blocker {
    /** The binding itself failed. */
    data object ShelfBinding : Blocker

    /** The binding is bound but reports a problem with its ArmorStand. */
    data object ArmorStandBinding : Blocker

    /** A gear-making profession with no ArmorStand and no armory chest bound. */
    data object MissingArmory : Blocker

    /** The station has no water. */
    data object NoWater : Blocker

    /** [item] is a missing requirement. */
    data class MissingItem(val item: ItemRef) : Blocker

    /** The station's storage is blocked. */
    data object StorageFull : Blocker

    /** A requirement is blocked without a single missing item to name. */
    data object Generic : Blocker

    companion object {
        /**
         * Binding problems that can be explained without a station's state.
         * [forStation] falls back to this for unbound stations.
         */
        fun forBinding(binding: Binding, profession: Profession?): Blocker? = when (binding) {
            is Binding.Failed -> ShelfBinding
            is Binding.Bound -> when {
                // A stand problem wins over a missing armory when both apply.
                binding.standProblem != null -> ArmorStandBinding
                // With no profession known, the armory check is skipped.
                profession != null && missingArmory(binding, profession) -> MissingArmory
                else -> null
            }
            else -> null
        }

        /**
         * The blocker explaining why this station isn't running, or `null` when nothing
         * blocks it. Precedence: missing water, then requirements, then binding
         * problems, then blocked storage.
         */
        fun forStation(
            binding: Binding,
            profession: Profession?,
            noWater: Boolean = false,
            requirements: RequirementStatus = RequirementStatus.Satisfied,
            storageBlocked: Boolean = false,
        ): Blocker? {
            // Anything not bound returns early, so water, requirements and storage are never
            // reported for an unbound or failed binding.
            if (binding !is Binding.Bound) return forBinding(binding, profession)
            // No water outranks every requirement problem.
            if (noWater) return NoWater
            return when (requirements) {
                is RequirementStatus.Blocked -> MissingItem(requirements.missing)
                RequirementStatus.BlockedGeneric -> Generic
                // Binding problems are only checked once requirements are satisfied, so a missing
                // item outranks a missing armory, and StorageFull only shows when the binding is
                // fine too.
                RequirementStatus.Satisfied -> forBinding(binding, profession)
                    ?: if (storageBlocked) StorageFull else null
            }
        }

        /**
         * A gear profession whose armory isn't optional, with no ArmorStand bound and
         * no [ChestRole.ARMORY] chest among its bound chests.
         */
        private fun missingArmory(binding: Binding.Bound, profession: Profession): Boolean =
            profession.makesGear &&
                !profession.armoryOptional &&
                binding.stand == null &&
                binding.chests.none { it.role == ChestRole.ARMORY }
    }
}

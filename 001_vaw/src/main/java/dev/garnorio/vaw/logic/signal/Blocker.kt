package dev.garnorio.vaw.logic.signal

import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementStatus

/**
 * Why a single blocker came to be, as a closed set of cases.
 */
sealed interface Blocker {
    /** The station's shelf binding failed. */
    data object ShelfBinding : Blocker {
        override fun toString() = "ShelfBinding"
    }

    data object ArmorStandBinding : Blocker {
        override fun toString() = "ArmorStandBinding"
    }

    data object MissingArmory : Blocker {
        override fun toString() = "MissingArmory"
    }

    data object NoWater : Blocker {
        override fun toString() = "NoWater"
    }

    data class MissingItem(val item: ItemRef) : Blocker

    data object StorageFull : Blocker {
        override fun toString() = "StorageFull"
    }

    /** Something is wrong but there is nothing sensible to send someone to fix. */
    data object Generic : Blocker {
        override fun toString() = "Generic"
    }

    companion object {
        /**
         * The blocker a binding produces on its own, independent of any order's requirements.
         */
        fun forBinding(binding: Binding, profession: Profession?): Blocker? = when (binding) {
            is Binding.Failed -> ShelfBinding
            is Binding.Bound -> when {
                // A stand problem is reported before a missing armory, so it hides one.
                binding.standProblem != null -> ArmorStandBinding
                profession != null && missingArmory(binding, profession) -> MissingArmory
                else -> null
            }
            else -> null
        }

        /**
         * Why we wouldn't act on this station, if anything. Null means nothing to report.
         * Unmet requirements come before binding problems, which come before a wanted item
         * and then a full storage.
         */
        fun forStation(
            binding: Binding,
            profession: Profession?,
            noWater: Boolean = false,
            requirements: RequirementStatus = RequirementStatus.Satisfied,
            storageBlocked: Boolean = false,
            wants: ItemRef? = null,
        ): Blocker? {
            // Any binding other than Bound ends here, so water, requirements, wants and storage
            // are never looked at; Failed yields ShelfBinding and other cases yield null.
            if (binding !is Binding.Bound) return forBinding(binding, profession)
            // No water outranks unmet requirements and the stand and armory problems of a bound
            // station.
            if (noWater) return NoWater
            return when (requirements) {
                is RequirementStatus.Blocked -> MissingItem(requirements.missing)
                RequirementStatus.BlockedGeneric -> Generic
                // With requirements met, stand and armory problems come first, then a wanted item,
                // then full storage.
                RequirementStatus.Satisfied -> forBinding(binding, profession)
                    ?: wants?.let { MissingItem(it) }
                    ?: if (storageBlocked) StorageFull else null
            }
        }

        /**
         * A stand counts as an armory. Gear makers lack one only when it isn't optional and no
         * chest has the ARMORY role.
         */
        private fun missingArmory(binding: Binding.Bound, profession: Profession): Boolean =
            profession.makesGear && !profession.armoryOptional &&
                binding.stand == null &&
                binding.chests.none { it.role == ChestRole.ARMORY }
    }
}

/*
 * Immutable snapshot of a station's condition; defaults report water present, requirements
 * Satisfied, storage unblocked and nothing wanted.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementStatus

data class StationStatus(
    val noWater: Boolean = false,
    val requirements: RequirementStatus = RequirementStatus.Satisfied,
    val storageBlocked: Boolean = false,
    val wants: ItemRef? = null,
)

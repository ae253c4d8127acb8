package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.requirement.RequirementStatus

/** Per-station status the brain works with. */
data class StationStatus(
  val noWater: Boolean = false,
  val requirements: RequirementStatus = RequirementStatus.Satisfied,
  val storageBlocked: Boolean = false,
)

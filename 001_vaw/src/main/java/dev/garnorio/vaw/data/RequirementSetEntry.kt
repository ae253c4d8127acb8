/*
 * Pairs a profession with its requirement set; Requirements uses the last matching entry.
 */
package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.RequirementSet

data class RequirementSetEntry(val profession: Profession, val requirements: RequirementSet)

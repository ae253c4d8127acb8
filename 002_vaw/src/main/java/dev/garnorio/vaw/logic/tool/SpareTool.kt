package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.requirement.ItemRef

/** A tool a station can hold: any one of [members]; [mandatory] ones are ordered first. */
data class SpareTool(val members: List<ItemRef>, val mandatory: Boolean)

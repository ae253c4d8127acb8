package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.world.Pos

/**
 * A station and its shelf, with the spare tools its maker should stock. A spare is ordered only
 * while the shelf holds none of its members.
 */
data class ToolStation(
    val station: Pos,
    val shelf: Pos,
    val profession: Profession,
    val contents: ShelfSnapshot,
    /** The tag the station's tools are matched against. */
    val toolTag: ItemRef,
    /** The profession that makes this station's tools. */
    val madeBy: Profession,
    /** The spare tools to stock; by default a single spare of [toolTag]. */
    val spares: List<SpareTool> = listOf(SpareTool(listOf(toolTag), true)),
    val prefer: List<ItemRef> = emptyList(),
)

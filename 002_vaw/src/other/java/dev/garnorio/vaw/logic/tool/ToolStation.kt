package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.world.Pos

/**
 * A workstation this bot has adopted: the station block, the chest used as its toolshelf,
 * what that shelf held, and which tool this station runs on.
 */
data class ToolStation(
    val station: Pos,
    val shelf: Pos,
    val profession: Profession,
    val contents: ShelfSnapshot,
    /** The tag naming this station's tool. */
    val toolTag: ItemRef,
    /** The profession that supplies the tool. */
    val madeBy: Profession,
    /** The spare tools the station keeps; defaults to one [toolTag] tool that can be enchanted. */
    val spares: List<SpareTool> = listOf(SpareTool(listOf(toolTag), canEnchant = true)),
    /** Preferred items among those matching [toolTag]. */
    val prefer: List<ItemRef> = emptyList(),
)

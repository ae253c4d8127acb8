package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * A use for every open-ground tile in one sweep: each tile that can be tilled or has
 * cuttings to plant gets tilled or planted, whichever its neighbours favour.
 * Pure and total: everything comes in as plain data, every tile gets a use.
 */
object OpenGround {

    fun <C : Any> uses(
        tillable: Collection<Pos>,
        cuttings: Map<Pos, List<C>>,
        grows: (Pos) -> Grown<C>?,
        inField: (GroundUse<C>) -> Int = { 0 },
        carried: (GroundUse<C>) -> Int = { 0 },
    ): Map<Pos, GroundUse<C>> {
        // Duplicate tiles collapse here. A tile that is both tillable and holding cuttings is
        // keyed once and gets Till plus every cutting as options.
        val tillSet = tillable.toSet()
        return (tillSet + cuttings.keys).associateWith { pos ->
            val prep = if (pos in tillSet) listOf(GroundUse.Till) else emptyList()
            val cuts = cuttings[pos].orEmpty().map<C, GroundUse<C>> { GroundUse.Plant(it) }
            val options = prep + cuts

            // A growing neighbour counts as tilled ground if it stands on farmland,
            // otherwise as a plant of its seed.
            val neighbours = FieldRules.ring(pos).mapNotNull(grows)
                .map<Grown<C>, GroundUse<C>> { if (it.onFarmland) GroundUse.Till else GroundUse.Plant(it.seed) }

            // Options double as the fallback, so a tile with no matching neighbour still gets one,
            // picked by the in-field and carried tie-break.
            PlantChoice.choose(neighbours, options, options, inField, carried)!!
        }
    }
}

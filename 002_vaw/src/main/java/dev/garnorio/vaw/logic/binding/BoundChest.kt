/*
 * Records where a bound chest sits and which role it was given.
 */
package dev.garnorio.vaw.logic.binding

import dev.garnorio.vaw.logic.world.Pos

data class BoundChest(val pos: Pos, val role: ChestRole)

/*
 * DepositResolver picks the nearest reachable candidate with room within range.
 */
package dev.garnorio.vaw.logic.deposit

import dev.garnorio.vaw.logic.world.Pos

data class StorageCandidate(val pos: Pos, val distance: Double, val hasRoom: Boolean, val unreachable: Boolean)

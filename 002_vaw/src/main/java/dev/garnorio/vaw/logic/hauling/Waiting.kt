/*
 * Cargo waiting at a source; count reaching stackSize makes Hauling.takes true.
 */
package dev.garnorio.vaw.logic.hauling

data class Waiting(val count: Int, val stackSize: Int)

package dev.garnorio.vaw.client

/** A distance from a villager's position, in blocks. */
data class Offset(val x: Double, val y: Double, val z: Double)

package dev.garnorio.vaw.logic.world

/**
 * A block position for the logic layer, free of the game's types. Ordered by x, then y, then z,
 * so that sorted choices are stable.
 */
data class Pos(val x: Int, val y: Int, val z: Int) : Comparable<Pos> {

    override fun compareTo(other: Pos): Int = compareValuesBy(this, other, Pos::x, Pos::y, Pos::z)

    /** The six positions that share a face with this one. */
    fun neighbours(): List<Pos> = horizontalNeighbours() + listOf(Pos(x, y + 1, z), Pos(x, y - 1, z))

    /** The four positions beside this one on the same level. */
    fun horizontalNeighbours(): List<Pos> =
        listOf(Pos(x, y, z - 1), Pos(x + 1, y, z), Pos(x, y, z + 1), Pos(x - 1, y, z))
}

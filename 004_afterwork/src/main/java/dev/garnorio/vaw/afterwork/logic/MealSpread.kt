package dev.garnorio.vaw.afterwork.logic

/**
 * Chooses where the next plate goes, spreading plates out from those already set.
 *
 * Distances are compared squared, since only their order matters.
 */
internal object MealSpread {

    /**
     * The place in [free] farthest from its nearest place in [set], or `null` if [free] is
     * empty. Ties go to the place nearest [setter], then to the earlier one in [free].
     */
    fun next(
        free: List<TablePlaces.Pos>,
        set: List<TablePlaces.Pos>,
        setter: TablePlaces.Pos,
    ): TablePlaces.Pos? =
        free.minWithOrNull(
            compareBy<TablePlaces.Pos> { place ->
                -(set.minOfOrNull { distSq(it, place) } ?: 0)
            }.thenBy { distSq(it, setter) },
        )

    /**
     * Squared straight-line distance, with no square root, so the result stays exact. E.g. (0,0,0)
     * to (1,2,3) gives 1 + 4 + 9 = 14.
     */
    internal fun distSq(a: TablePlaces.Pos, b: TablePlaces.Pos): Int {
        val dx = a.x - b.x
        val dy = a.y - b.y
        val dz = a.z - b.z
        return dx * dx + dy * dy + dz * dz
    }
}

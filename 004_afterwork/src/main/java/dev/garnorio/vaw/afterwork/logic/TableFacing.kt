package dev.garnorio.vaw.afterwork.logic

/**
 * Keeps the setter's head turned towards the table.
 */
internal object TableFacing {

    /** How far off the table the head may point, either side, in degrees. */
    const val HEAD_CONE: Float = 30f

    /**
     * The head yaw [head], clamped to within [HEAD_CONE] degrees of the [table] yaw.
     */
    fun head(head: Float, table: Float): Float {
        // Wrapping first measures the short way round: head 350 and table 10 give -20, not 340.
        val off = wrap(head - table).coerceIn(-HEAD_CONE, HEAD_CONE)
        return table + off
    }

    /** Brings an angle in degrees into the range [-180, 180). */
    fun wrap(degrees: Float): Float {
        // % keeps the sign of degrees, so -190 stays -190 here and becomes 170 below.
        val turn = degrees % 360f
        return when {
            turn >= 180f -> turn - 360f
            turn < -180f -> turn + 360f
            else -> turn
        }
    }
}

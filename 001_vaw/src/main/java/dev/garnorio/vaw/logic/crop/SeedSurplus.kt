package dev.garnorio.vaw.logic.crop

/**
 * Seeds held beyond the cap go to the composter, unless they were taken for an order.
 */
object SeedSurplus {
    /**
     * How much of [carried] goes to the composter. [kept] is the cap; [ordered] is
     * whether the seeds belong to an order, in which case nothing goes.
     */
    fun toCompost(carried: Int, kept: Int, ordered: Boolean): Int =
        if (ordered) 0 else maxOf(0, carried - kept)
}

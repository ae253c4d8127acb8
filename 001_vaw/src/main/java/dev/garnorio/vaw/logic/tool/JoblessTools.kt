package dev.garnorio.vaw.logic.tool

/**
 * Rules for villagers without a job site who are still carrying things.
 */
object JoblessTools {

    /** How long a villager must be without a job in view before setting out. */
    const val GRACE_TICKS = 1_200L

    /**
     * Whether the rules apply: a grown villager with no job site that is either
     * workless or driven.
     */
    fun applies(grown: Boolean, hasJobSite: Boolean, workless: Boolean, driven: Boolean): Boolean =
        grown && !hasJobSite && (workless || driven)

    /**
     * Whether the villager sets out: no job in view, during working hours, and at
     * least [GRACE_TICKS] since [since].
     */
    fun setsOut(jobInView: Boolean, workingHours: Boolean, since: Long, now: Long): Boolean =
        !jobInView && workingHours && now - since >= GRACE_TICKS

    /**
     * What to put down, slot by slot: the count of each non-food stack beyond what
     * [cargo] still says is owed. Owed amounts are used up across slots in order.
     */
    fun toStore(slots: List<CarriedStack?>, cargo: Map<String, Int>): Map<Int, Int> {
        // Copied so the caller's cargo map is never changed; owed amounts shrink as slots use
        // them.
        val owed = HashMap(cargo)
        // Keeps slots in ascending order.
        val going = LinkedHashMap<Int, Int>()
        slots.forEachIndexed { slot, stack ->
            if (stack == null || stack.count <= 0) return@forEachIndexed
            // Food stacks also use up owed amounts. E.g. 10 wheat owed over slots of 6 and 8: slot
            // 0 keeps 6, slot 1 keeps 4 and puts down 4.
            val kept = minOf(owed[stack.item] ?: 0, stack.count)
            if (kept > 0) owed[stack.item] = (owed[stack.item] ?: 0) - kept
            val count = stack.count - kept
            if (!stack.food && count > 0) going[slot] = count
        }
        return going
    }
}

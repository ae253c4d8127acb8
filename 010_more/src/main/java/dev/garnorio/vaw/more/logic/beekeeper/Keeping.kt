package dev.garnorio.vaw.more.logic.beekeeper

import kotlin.math.max

/**
 * What the Beekeeper owes its hives and the flowers beside them.
 */
object Keeping {

    /** Bees each hive is counted for. */
    const val BEES_PER_HIVE = 3

    /** Flowers kept for each hive. */
    const val FLOWERS_PER_HIVE = 2

    /**
     * Free places in [hives] after the [bees] there are, with every two bees
     * [inLove] taking one more place.
     */
    fun emptySpots(hives: Int, bees: Int, inLove: Int): Int = max(0, hives * BEES_PER_HIVE - bees - inLove / 2)

    /**
     * The flower stock not to pick below: [FLOWERS_PER_HIVE] for each hive.
     */
    fun floor(hives: Int): Int = hives * FLOWERS_PER_HIVE

    /**
     * Whether there are more flowers than the floor, so some may be picked.
     */
    fun mayPick(flowers: Int, hives: Int): Boolean = flowers > floor(hives)

    /**
     * Whether the flowers are at or below the floor.
     */
    fun wantsFlowers(flowers: Int, hives: Int): Boolean = flowers <= floor(hives)

    /**
     * Whether to feed bees: only with a free spot, and then one food and one bee
     * that may breed when a bee is unpaired, else two of each.
     */
    fun feeds(spots: Int, food: Int, mayBreed: Int, unpaired: Int): Boolean = if (spots <= 0) false else if (unpaired > 0) food >= 1 && mayBreed >= 1 else food >= 2 && mayBreed >= 2

    /**
     * Food wanted: one when a bee is unpaired, else two.
     */
    fun foodWanted(unpaired: Int): Int = if (unpaired > 0) 1 else 2

    /**
     * What to clear with bone meal, if anything.
     */
    enum class Clearing { NONE, TALL, SHORT }

    /**
     * Nothing without [boneMeal]; tall growth while there is [tall]; short growth
     * when there is [short], [free] is zero and flowers are wanted.
     */
    fun clearing(tall: Int, short: Int, free: Int, flowers: Int, hives: Int, boneMeal: Boolean): Clearing = if (!boneMeal) {
        // Without bone meal nothing is cleared, even with tall growth waiting.
        Clearing.NONE
    } else if (tall > 0) {
        // Tall growth comes first, whatever the free count or flower stock.
        Clearing.TALL
    } else if (short > 0 && free == 0 && wantsFlowers(flowers, hives)) {
        // Short growth only when free is zero and flowers are at or below the floor. With 3 hives
        // the floor is 3 * 2 = 6, so 6 flowers still count as wanted and 7 do not.
        Clearing.SHORT
    } else {
        // Short growth with flowers above the floor, or with free above zero, is left.
        Clearing.NONE
    }
}

package dev.garnorio.vaw.brain

import kotlin.random.Random

/**
 * Which armorer job comes next, flipped fresh on each toss.
 */
internal object ArmorerCoin {

    /** Null in production; set only by tests to fix the outcome. */
    @Volatile
    private var pinned: Boolean? = null

    /** True when the next run should restock. */
    fun toss(): Boolean = pinned ?: Random.nextBoolean()

    /** Test hook — pins the roll so both outcomes are reachable in one run. */
    fun pinForTesting(restock: Boolean) {
        // The field is volatile, so a pin set on a test thread is seen by toss() on any thread.
        pinned = restock
    }

    /** Test hook — returns to chance so one test cannot bias the next. */
    fun releaseForTesting() {
        // With null, toss() falls back to Random.nextBoolean().
        pinned = null
    }
}

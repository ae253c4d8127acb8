package dev.garnorio.vaw.logic.signal

/**
 * Per-key rate limiter for error feedback.
 *
 * Time is passed in as [now] so the logic stays pure and testable.
 */
class SignalThrottle<K : Any>(private val intervalTicks: Long) {
    private val lastFired = HashMap<K, Long>()

    /** Fires for [key] at [now], or `false` if it fired within the interval. */
    fun tryFire(key: K, now: Long): Boolean {
        val last = lastFired[key]
        // With an interval of 20 and a last fire at 100, tick 119 is refused and tick 120 fires.
        if (last != null && now - last < intervalTicks) return false
        // Only successful fires move the window.
        lastFired[key] = now
        return true
    }

    /** Drops [key]'s history. */
    fun forget(key: K) {
        lastFired.remove(key)
    }
}

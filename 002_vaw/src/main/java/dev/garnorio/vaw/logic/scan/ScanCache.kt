package dev.garnorio.vaw.logic.scan

/**
 * Per-entry-TTL memoization with jittered lifetimes: an entry expires after a
 * stable per-key lifetime in [ttlTicks, ttlTicks + ttlTicks / 4]. The jitter
 * keeps entries computed at the same instant from all expiring together.
 * Take [now] in whatever unit the caller reads its clock in; the cache only
 * compares against itself.
 *
 * NOT thread-safe (plain HashMap).
 */
class ScanCache<K : Any, V : Any>(private val ttlTicks: Long) {

    private class Entry<V>(val value: V, val computedAt: Long)

    private val entries = HashMap<K, Entry<V>>()

    /** The cached value for [key], recomputing once it has expired. */
    fun get(key: K, now: Long, compute: () -> V): V = get(key, now, ttlTicks, compute)

    /**
     * [get] with a per-call TTL: the value is usable for this lifetime, plus
     * the key's stable jitter offset in [0, ttlTicks / 4].
     */
    fun get(key: K, now: Long, ttlTicks: Long, compute: () -> V): V {
        entries[key]?.let { entry ->
            if (now - entry.computedAt < lifetime(key, ttlTicks)) return entry.value
        }
        /**
         * If compute throws, the expired entry stays and nothing new is stored.
         */
        val value = compute()
        /**
         * Stamped with this call's now, so the lifetime restarts from the recompute.
         */
        entries[key] = Entry(value, now)
        return value
    }

    /**
     * floorMod keeps the offset non-negative for negative hash codes; ttlTicks 20 gives a lifetime
     * of 20 to 25.
     */
    private fun lifetime(key: K, ttlTicks: Long): Long =
        ttlTicks + Math.floorMod(key.hashCode().toLong(), ttlTicks / 4 + 1)

    fun invalidate(key: K) {
        entries.remove(key)
    }

    fun clear() = entries.clear()
}

package dev.garnorio.vaw.binding

import dev.garnorio.vaw.api.VawApi
import java.util.concurrent.atomic.AtomicInteger

/**
 * Knows whether *some* guard provider is wired: either one installed through
 * [VawApi], or one held by a test.
 */
internal object GuardProviders {

    /** Number of test holds; atomic so concurrent acquire and release cannot race. */
    private val holders = AtomicInteger(0)

    /** True when a guard provider is installed, or a test holds one. */
    fun registered(): Boolean = VawApi.guardProvider != null || holders.get() > 0

    /** Test hook — adds one hold. */
    fun acquireForTesting() {
        // Each acquire needs a matching release; registered() stays true until the count is back
        // at zero.
        holders.incrementAndGet()
    }

    /** Test hook — drops one hold. No-op at zero. */
    fun releaseForTesting() {
        // Clamping matters: at zero, an unclamped release would give -1, and one later acquire
        // would still leave registered() false.
        holders.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    /** Test hook — clears every hold. */
    fun noneForTesting() {
        holders.set(0)
    }
}

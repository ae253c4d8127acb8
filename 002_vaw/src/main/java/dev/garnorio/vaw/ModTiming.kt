package dev.garnorio.vaw

import java.util.concurrent.atomic.LongAdder
import kotlin.jvm.JvmField

/**
 * Optional timing of the mod's server-side work. Nothing is measured unless [enabled]
 * is set; otherwise [start] and [stop] cost one static read.
 */
object ModTiming {

    @JvmField
    var enabled: Boolean = false

    /**
     * LongAdder lets several threads add durations with little contention; take() sums and resets
     * in one call.
     */
    private val nanos: LongAdder = LongAdder()

    fun start(): Long = if (enabled) System.nanoTime() else 0L

    fun stop(started: Long) {
        if (enabled) nanos.add(System.nanoTime() - started)
    }

    /** Nanoseconds spent since the last call. */
    fun take(): Long = nanos.sumThenReset()
}

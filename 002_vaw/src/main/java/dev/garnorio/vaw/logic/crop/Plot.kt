package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * Defaults describe a lit, hydrated plot; approach may be null.
 */
data class Plot(
    val pos: Pos,
    val kind: PlotKind,
    /** Light level at [pos]. */
    val lightLevel: Int = 15,
    val hydrated: Boolean = true,
    /** Higher value = more desirable when picking a plot to till. */
    val tillPriority: Int = 0,
    /** Position to stand at when working this plot; defaults to [pos]. */
    val approach: Pos? = pos,
    /** Blocks from the nearest water; the nearer plots are sown and tilled first. */
    val fromWater: Int = 0,
)

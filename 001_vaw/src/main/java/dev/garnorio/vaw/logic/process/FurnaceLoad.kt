package dev.garnorio.vaw.logic.process

/**
 * What is in a furnace: the ticks one item takes to cook ([cookTicks]), how
 * many inputs are [queued], how many ticks are [done] on the current one, and
 * how many ticks of fuel it already holds ([fuelled]).
 */
data class FurnaceLoad(val cookTicks: Int, val queued: Int, val done: Int, val fuelled: Int)

package dev.garnorio.vaw.logic.animal

object PopulationLoop {
    /**
     * Whether the pen should be fed: there is feed, storage is not blocked, there is a tool or
     * only breeding is wanted, at least one animal is ready and at least two can pair.
     */
    fun shouldFeed(ready: Int, inLove: Int, hasFeed: Boolean, storageBlocked: Boolean, hasTool: Boolean, breedOnly: Boolean): Boolean =
        hasFeed && !storageBlocked && (hasTool || breedOnly) && ready >= 1 && ready + inLove >= 2

    /**
     * Culls only above the cap: 5 adults with cap 5 keeps all. A tool is needed even when only
     * breeding is wanted.
     */
    fun shouldCull(cullableAdults: Int, cap: Int, hasTool: Boolean): Boolean =
        hasTool && cullableAdults > cap
}

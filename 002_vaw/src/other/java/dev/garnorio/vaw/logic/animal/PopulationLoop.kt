package dev.garnorio.vaw.logic.animal

/** Herd regulation: breed while the herd is thin, cull surplus above the floor. */
object PopulationLoop {

    /**
     * Breed when feed is available, the cooldown has passed, storage is not blocked, a tool
     * is present (or [breedOnly] mode is on) and there are at least two breedable adults.
     */
    fun shouldBreed(
        breedableAdults: Int,
        hasFeed: Boolean,
        offCooldown: Boolean,
        storageBlocked: Boolean,
        hasTool: Boolean,
        breedOnly: Boolean,
    ): Boolean =
        hasFeed && offCooldown && !storageBlocked &&
            (hasTool || breedOnly) && breedableAdults >= 2

    /**
     * Cull only with a tool, while a culling episode is running, and never below the floor.
     */
    fun shouldCull(
        running: Boolean,
        cullableAdults: Int,
        floor: Int,
        hasTool: Boolean,
    ): Boolean {
        if (!hasTool) return false
        return running && cullableAdults > floor
    }

    /** Feed is spent only while more than one unit is available. */
    fun spendsFeed(feedAvailable: Int): Boolean = feedAvailable > 1

    /**
     * Culling episode state: ends at or below the floor, keeps its previous state while the
     * population is not growing, and starts when the population is above the floor and
     * growing (or has no previous reading).
     */
    fun cullingEpisode(
        previous: Int?,
        population: Int,
        floor: Int,
        running: Boolean,
    ): Boolean = when {
        // Checked first, so reaching the floor ends an episode even when the population grew since
        // the last reading.
        population <= floor -> false
        // A flat or falling population keeps the current state: with floor 4, previous 6 and
        // population 5, a running cull continues and a stopped one stays stopped.
        previous != null && population <= previous -> running
        else -> true
    }
}

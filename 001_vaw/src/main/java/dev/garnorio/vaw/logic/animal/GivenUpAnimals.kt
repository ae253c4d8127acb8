package dev.garnorio.vaw.logic.animal

/**
 * Animals given up on, each until a given tick. An expired entry is dropped when it is checked.
 */
class GivenUpAnimals<K> {
    private val until = HashMap<K, Long>()

    fun giveUp(animal: K, now: Long, cooldownTicks: Long) {
        // Giving up again replaces the end tick, so the latest call wins even if it is shorter.
        until[animal] = now + cooldownTicks
    }

    fun isOff(animal: K, now: Long): Boolean {
        val end = until[animal] ?: return false
        // Off only while end > now; at the end tick itself the entry expires.
        if (end > now) return true
        until.remove(animal)
        return false
    }

    /** Everything still given up on at [now]. */
    fun off(now: Long): Set<K> = until.filterValues { it > now }.keys
}

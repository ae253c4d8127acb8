package dev.garnorio.vaw.addon

import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.Jobs
import dev.garnorio.vaw.logic.profession.Profession
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Add-ons register through here; the core asks it what to do each AI step.
 */
@AddOnApi
object AddOns {
    /**
     * Registers a behavior family: registers [id]'s profession pinned to [jobSite] (the id itself
     * by default) and wires its loops in per [job].
     */
    fun register(
        id: String, job: Job, pantry: PantryRule? = null,
        heldSite: HeldSite? = null, jobSite: String = id, uniform: Uniform? = null,
    ): Profession {
        // Jobs.register takes the profession, so the profession is registered first.
        val profession = Profession.register(id, jobSite)
        Jobs.register(profession, job, pantry, heldSite, uniform)
        return profession
    }

    /** Registers a driver that steps its own villagers. Drivers are asked in registration order. */
    @Synchronized
    fun registerDriver(driver: Driver) {
        // Copy-on-write swaps in a new list, so drive and drives iterate a stable snapshot without
        // locking. Synchronization keeps two concurrent registrations from dropping one.
        drivers = drivers + driver
    }

    /** True when a driver stepped [villager], so the core brain should yield. */
    internal fun drive(villager: Villager, level: ServerLevel): Boolean =
        drivers.any { it.onServerAiStep(villager, level) }

    /** Whether any driver handles [villager]. */
    internal fun drives(villager: Villager): Boolean = drivers.any { it.has(villager) }

    /**
     * Volatile so a step on any thread sees the latest list.
     */
    @Volatile
    private var drivers: List<Driver> = emptyList()
}

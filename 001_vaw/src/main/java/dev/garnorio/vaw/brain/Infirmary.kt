package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.Standing
import dev.garnorio.vaw.world.Transport
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import java.util.HashMap
import java.util.UUID
import kotlin.math.sqrt

/**
 * Takes a wounded Villager to a Brewing Stand holding healing potions and has
 * it drink one.
 *
 * The empty glass bottles left over are carried back to a Fisherman's shelf
 * rather than kept. [world.BrewingStands] reads the stand; [world.Standing] /
 * [brain.Reach] handle walking to it.
 */
object Infirmary : dev.garnorio.vaw.api.Infirmary {
    private class Patient {
        /** Stand being walked to or drunk from, or null. */
        var stand: BlockPos? = null

        /** Tick the drink finishes, or -1 when not drinking. */
        var drinkingUntil: Long = -1L

        /** Rate-limited re-look timer for a whole unsuccessful pass. */
        var nextLookAt: Long = 0L

        /** Closest distance reached toward the current target — see [shouldGiveUp]. */
        var walkClosest: Double = Double.MAX_VALUE

        /** Tick [walkClosest] last improved by a meaningful amount. */
        var walkProgressAt: Long = 0L

        /** "Can't reach this" cache — see [Unreachable]. */
        val unreachable = Unreachable()

        /** Empty bottles awaiting a Fisherman's shelf. */
        var empties: Int = 0

        /** Shelf being walked to for [empties], or null. */
        var shelf: Arrival.Pantry? = null
    }

    private val patients = HashMap<UUID, Patient>()

    // --- Interest gate ----------------------------------------------------

    /** A hurt Villager should go to the Infirmary even while busy, but not while resting/fleeing/raiding. */
    private val QUIET = listOf(Activity.REST, Activity.PANIC, Activity.HIDE, Activity.PRE_RAID, Activity.RAID)

    // --- Tunables ----------------------------------------------------------

    /** Ticks to wait before looking for a stand again after a failed pass. */
    private const val LOOK_INTERVAL = 100L

    /** Drink duration when the potion has no consumable component. */
    private const val DRINK_TICKS = 32L

    /** Distance to a stand at which the villager can drink from it. */
    private const val REACH = 2.5

    /** Walking speed toward stands and shelves. */
    private const val SPEED = 0.5F

    /** Drop all patient state. */
    fun clear() { patients.clear() }

    /** Forget any state held for this villager. */
    fun forget(villager: Villager) {
        patients.remove(villager.uuid)
    }

    /** The stand this villager is currently headed for, or null. */
    fun target(villager: Villager): BlockPos? = patients[villager.uuid]?.stand

    // --- Tick --------------------------------------------------------------

    /**
     * Server-only: walk a wounded Villager to a Brewing Stand and drink.
     * Returns true while it should be left alone.
     */
    fun onServerAiStep(villager: Villager, level: ServerLevel): Boolean {
        val now = level.gameTime

        // Not cared for or busy: drop any state.
        if (!cared(villager, level) || !free(villager)) {
            // Leaving care also consumes any held potion and discards the unreachable cache.
            patients.remove(villager.uuid)?.let { stop(villager, it) }
            return false
        }

        // If in the middle of drinking, wait for the tick to finish
        val existing = patients[villager.uuid]
        if (existing != null && existing.drinkingUntil >= 0) {
            if (now < existing.drinkingUntil) return true
            finishDrink(villager, level, existing)
        }

        // Once healed, any owed empties are returned before the entry is dropped.
        if (!needsHealing(villager)) {
            val resolved = patients[villager.uuid] ?: return false
            if (resolved.empties > 0) return returnBottles(villager, level, resolved)

            patients.remove(villager.uuid)?.let { stop(villager, it) }
            return false
        }

        val patient = patients.getOrPut(villager.uuid) { Patient() }

        var stand = patient.stand
        if (stand == null) {
            // Throttle re-looking: an unusable *pass* (everything in range
            // drifted out of reach) means "retry later", not
            // "rescan the whole volume and do pathfinding every tick."
            if (now < patient.nextLookAt) {
                // The bottle return carries on while stand searches are throttled.
                if (patient.empties > 0) return returnBottles(villager, level, patient)

                return false
            }
            // Set before searching, so a failed pass waits the full interval: failing at tick 1000
            // means the next look is at tick 1100.
            patient.nextLookAt = now + LOOK_INTERVAL
            stand = choose(villager, level, patient)
            if (stand == null) {
                if (patient.empties > 0) return returnBottles(villager, level, patient)

                return false
            }
            patient.stand = stand
            // Heading for a stand supersedes the bottle return, but the empties count is kept for
            // later.
            patient.shelf = null

            // Progress tracking restarts for the new target, so a best distance left over from an
            // earlier target cannot trigger an immediate give-up.
            patient.walkClosest = Double.MAX_VALUE

            patient.walkProgressAt = now
        }

        val distance = sqrt(stand.distToCenterSqr(villager.position()))
        if (distance <= REACH) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            if (!startDrink(villager, level, patient, stand)) {
                // Stand had no bottles by the time we arrived (drained /
                // stolen since the grid was scanned) — forget it and let the next pass re-pick instead of retrying it.
                patient.stand = null
                // Resetting to now skips the throttle, so the next tick can pick a different stand
                // straight away.
                patient.nextLookAt = now
                return false
            }
            return true
        }

        // Track walking progress; give up on a stand that stops getting closer.
        if (distance < patient.walkClosest - 1.0) {
            patient.walkClosest = distance
            patient.walkProgressAt = now
        }
        if (shouldGiveUp(now, patient.walkProgressAt)) {
            // stop() clears the stand. Because nextLookAt is unchanged, the retry still waits out
            // the look interval.
            patient.unreachable.mark(level, stand)
            stop(villager, patient)
            return false
        }

        // Keep (or re-issue) the stand's WALK_TARGET.
        val current = villager.brain.getMemory<WalkTarget>(MemoryModuleType.WALK_TARGET).orElse(null)
        // The target is re-issued only when it differs, so the current path is not reset every
        // tick.
        if (current == null || current.target.currentBlockPosition() != stand) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(stand, SPEED, 1))
        }
        return true
    }

    /** True if no walking progress was made for longer than the unreachable timeout. */
    private fun shouldGiveUp(now: Long, since: Long): Boolean =
        now - since > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS).toInt()

    /** Is this Villager committed to a stand, drinking, or returning bottles? */
    fun has(villager: Villager): Boolean {
        val patient = patients[villager.uuid] ?: return false
        return patient.stand != null || patient.drinkingUntil >= 0 || patient.shelf != null
    }

    /** True if [villager] is at or below half health. */
    override fun needsHealing(villager: Villager): Boolean = villager.health <= (villager.maxHealth / 2)

    /**
     * Public one-shot query for other brain paths: the [world.Stations]
     * Infirmary with a healing potion nearest [villager], within [range], or null.
     */
    override fun standFor(level: ServerLevel, villager: Villager, range: Int): BlockPos? =
        stands(level, villager, range).firstOrNull()

    /**
     * Drinks at once with no timer, and the bottles this leaves are not added to any patient's
     * empties.
     */
    override fun drink(level: ServerLevel, villager: Villager, stand: BlockPos): Boolean {
        val potion = takePotion(level, stand) ?: return false
        swallow(villager, level, potion)
        drank(level, villager, stand)
        return true
    }

    /** A [stand] this [villager] actually drank from — awards HEALTHY_VILLAGE at its site. */
    private fun drank(level: ServerLevel, villager: Villager, stand: BlockPos) {
        VillageAdvancements.award(level, VillageAdvancement.HEALTHY_VILLAGE, villager) {
            VillageAdvancements.workerAt(level, stand)
        }
    }

    /**
     * Babies and haulers are always cared for. Anyone else needs a Bound binding with a job site
     * and must not be holding anything.
     */
    private fun cared(villager: Villager, level: ServerLevel): Boolean {
        if (villager.isBaby) return true
        if (Haulers.hauls(villager)) return true
        val binding = BindingService.current(villager)
        if (binding !is Binding.Bound || BindingService.jobSite(villager, level) == null) return false
        return Transport.held(level, villager) == null
    }

    /** nothing urgent is in progress */
    private fun free(villager: Villager): Boolean {
        if (!villager.isSleeping)
            // Sleeping villagers are never free, whatever activity is active.
            return QUIET.none { villager.brain.isActive(it) }
        return false
    }

    /** The nearest reachable Infirmary stand among the first two candidates, or null. */
    private fun choose(villager: Villager, level: ServerLevel, patient: Patient): BlockPos? {
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE).toInt()
        val candidates = stands(level, villager, range)
            .filterNot { patient.unreachable.isOff(level, it) }
        // Only the two nearest candidates get a reach check. A null result ends the pass without
        // marking that stand unreachable.
        for (stand in candidates.take(2)) {
            when (Reach.check(villager, stand)) {
                true -> return stand
                false -> { patient.unreachable.mark(level, stand); continue }
                null -> return null
            }
        }
        return null
    }

    /** Infirmary stands with a healing potion near [villager], nearest first. */
    private fun stands(level: ServerLevel, villager: Villager, range: Int): List<BlockPos> {
        val here = villager.blockPosition()
        return Stations.infirmaries(level, here, range, level.gameTime)
            .filter { stand ->
                val brewer = BrewingStands.at(level, stand)
                brewer != null && BrewingStands.bottles(brewer).any(BrewingStands::heals)
            }
            .sortedBy { it.distToCenterSqr(villager.position()) }
    }

    /**
     * The potion to drink from [stand], or null. Stands are shared, so it's
     * always re-checked that what's brewing is still medicine.
     */
    private fun takePotion(level: ServerLevel, stand: BlockPos): ItemStack? {
        // Range 0 around the stand itself confirms it is still an Infirmary, since it may have
        // changed since the scan.
        if (stand !in Stations.infirmaries(level, stand, 0, level.gameTime)) return null
        val brewer = BrewingStands.at(level, stand) ?: return null
        val slot = BrewingStands.BOTTLE_SLOTS.firstOrNull { BrewingStands.heals(brewer.getItem(it)) } ?: return null
        val potion = brewer.removeItem(slot, 1)
        brewer.setChanged()
        return potion
    }

    // --- Drinking ----------------------------------------------------------

    /** Take a potion from [stand] and start drinking it. */
    private fun startDrink(
        villager: Villager,
        level: ServerLevel,
        patient: Patient,
        stand: BlockPos
    ): Boolean {
        val potion = takePotion(level, stand) ?: return false
        // The potion is held in an attachment until the drink ends, so drinking() can see it and
        // stop() can still consume it if the drink is interrupted.
        villager.setAttached(VawAttachments.HELD_CONSUMABLE, potion)
        // The advancement is awarded when the drink starts, not when it finishes.
        drank(level, villager, stand)
        val consumable = potion.get(DataComponents.CONSUMABLE)
        // DRINK_TICKS applies only when the potion has no consumable component.
        val ticks = consumable?.consumeTicks()?.toLong() ?: DRINK_TICKS
        patient.drinkingUntil = level.gameTime + ticks
        return true
    }

    /** Finish the drink and count the empty bottles it left. */
    private fun finishDrink(villager: Villager, level: ServerLevel, patient: Patient) {
        // Cleared before reading the attachment, so a missing potion still ends the drinking state
        // instead of leaving the villager waiting forever.
        patient.drinkingUntil = -1L
        val potion = villager.getAttached(VawAttachments.HELD_CONSUMABLE) ?: return
        villager.removeAttached(VawAttachments.HELD_CONSUMABLE)
        patient.empties += swallow(villager, level, potion)
    }

    /**
     * Consume [potion]; what's left goes into the Villager's inventory or is
     * dropped into the world. Returns the number of glass bottles kept.
     */
    private fun swallow(villager: Villager, level: ServerLevel, potion: ItemStack): Int {
        val bottle = potion.finishUsingItem(level, villager)
        if (bottle.isEmpty) return 0
        val made = bottle.count
        val overflow = villager.inventory.addItem(bottle)
        if (!overflow.isEmpty) villager.spawnAtLocation(level, overflow)
        // Only glass bottles that actually went into the inventory are counted. If the inventory
        // is full, the single bottle is dropped and this returns 0.
        return if (bottle.`is`(Items.GLASS_BOTTLE)) made - overflow.count else 0
    }

    /**
     * Walk the [patient]'s empty bottles back to a Fisherman's shelf, one stop.
     * Returns true while it should be left alone; once there's nowhere to take
     * them (or they're gone), just stays quiet.
     */
    private fun returnBottles(villager: Villager, level: ServerLevel, patient: Patient): Boolean {
        val now = level.gameTime
        if (patient.stand != null) { patient.stand = null; villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET) }
        if (patient.shelf == null) {
            val bottle = ItemStack(Items.GLASS_BOTTLE)
            patient.shelf = WorkService.pushTarget(level, villager.blockPosition(), Profession.FISHERMAN.id, bottle, now) {
                patient.unreachable.isOff(level, it)
            }?.let { it.copy(count = minOf(it.count, patient.empties)) }
            if (patient.shelf != null) { patient.walkClosest = Double.MAX_VALUE; patient.walkProgressAt = now }
        }
        val pantry = patient.shelf ?: return doneReturning(villager, patient)
        // If the bottles have already left the inventory, there is nothing left to carry.
        if (villager.inventory.countItem(Items.GLASS_BOTTLE) == 0) return doneReturning(villager, patient)

        val distance = sqrt(pantry.container.distToCenterSqr(villager.position()))
        // Shelves use a reach of 3.0, larger than the stand REACH of 2.5.
        if (distance <= 3.0) {
            // The trip ends after one push whatever amount was accepted, and any bottles left over
            // are no longer tracked.
            if (WorkService.pushOnto(level, villager, pantry) > 0) Tools.swing(villager)
            return doneReturning(villager, patient)
        }
        if (distance < patient.walkClosest - 1.0) { patient.walkClosest = distance; patient.walkProgressAt = now }
        if (shouldGiveUp(now, patient.walkProgressAt)) {
            patient.unreachable.mark(level, pantry.container)
            patient.shelf = null
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            // Empties are kept, so the next tick looks for another shelf while the marked one is
            // skipped.
            return false // retarget to a different shelf next tick
        }
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        val walk = Standing.walkTarget(level, pantry.container, villager, SPEED)
        // Compares against the standing spot from Standing.walkTarget, not the container itself.
        if (current == null || current.target.currentBlockPosition() != walk.target.currentBlockPosition()) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, walk)
        }
        return true
    }

    /** Wrap up. */
    private fun doneReturning(villager: Villager, patient: Patient): Boolean {
        if (patient.shelf != null) villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        patient.shelf = null
        patient.empties = 0
        // The entry is kept while the villager is still hurt, so its look timer and unreachable
        // cache survive.
        if (!needsHealing(villager)) patients.remove(villager.uuid)
        return false
    }

    private fun stop(villager: Villager, patient: Patient) {
        // The walk target is erased only if this object set one, so other behaviours keep their
        // targets.
        if (patient.stand != null) villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        patient.stand = null
        val held = villager.getAttached(VawAttachments.HELD_CONSUMABLE)
        if (held != null) {
            villager.removeAttached(VawAttachments.HELD_CONSUMABLE)
            (villager.level() as? ServerLevel)?.let { swallow(villager, it, held) }
        }
        if (patient.shelf != null) villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        patient.shelf = null
        patient.drinkingUntil = -1L
    }

    /**
     * Is [villager] drinking right now? Read from the
     * [VawAttachments.HELD_CONSUMABLE] attachment.
     */
    override fun drinking(villager: Villager): Boolean {
        val held = villager.getAttached(VawAttachments.HELD_CONSUMABLE) ?: return false
        return !held.isEmpty
    }

}

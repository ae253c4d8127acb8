package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.Transport
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack
import java.util.UUID
import kotlin.math.sqrt

object Infirmary : dev.garnorio.vaw.api.Infirmary {

    /**
     * One entry per villager. It survives a dropped stand, so stands marked unreachable stay
     * marked and are skipped on later searches.
     */
    private class Patient {
        var stand: BlockPos? = null
        /**
         * -1 means not drinking. Otherwise it is the game tick when the current drink ends.
         */
        var drinkingUntil: Long = -1
        var nextLookAt: Long = 0
        /**
         * Starts at MAX_VALUE so the first distance measured always counts as progress.
         */
        var walkClosest = Double.MAX_VALUE
        var walkProgressAt = 0L
        val unreachable = Unreachable()
    }

    /** Per-villager healing state. */
    private val patients = HashMap<UUID, Patient>()

    /** Activities during which a villager won't go to drink. */
    private val QUIET = listOf(
        Activity.REST, Activity.PANIC, Activity.HIDE, Activity.PRE_RAID, Activity.RAID,
    )

    private const val LOOK_INTERVAL = 100L
    private const val DRINK_TICKS = 32L
    private const val REACH = 2.5
    private const val SPEED = 0.5f

    /** Drop every patient. */
    fun clear() = patients.clear()

    /** Let go of one villager. They may never have been healing. */
    fun forget(villager: Villager) {
        patients.remove(villager.uuid)
    }

    /** Where this villager is heading to drink, or null. */
    fun target(villager: Villager): BlockPos? = patients[villager.uuid]?.stand

    /**
     * Walk to a filled Infirmary and drink. True when healing holds this
     * tick.
     */
    fun onServerAiStep(villager: Villager, level: ServerLevel): Boolean {
        val now = level.gameTime

        // Not eligible or busy: drop any healing state.
        if (!cared(villager, level) || !free(villager)) {
            // stop() swallows any potion still held, so a drink cut short still takes effect.
            patients.remove(villager.uuid)?.let { stop(villager, it) }
            return false
        }

        patients[villager.uuid]?.let { drinker ->
            if (drinker.drinkingUntil >= 0) {
                // Mid-drink. Nothing may interrupt: wait the bottle out.
                if (now < drinker.drinkingUntil) return true
                // The drink has run out, so apply it. The health check below then decides whether
                // healing goes on.
                finishDrink(villager, level, drinker)
            }
        }

        // Healed: drop the state.
        if (!needsHealing(villager)) {
            patients.remove(villager.uuid)?.let { stop(villager, it) }
            return false
        }
        val patient = patients.getOrPut(villager.uuid) { Patient() }
        val stand = patient.stand ?: run {
            // Only search for a stand every LOOK_INTERVAL ticks.
            if (now < patient.nextLookAt) return false
            // For example, a failed search at tick 1000 is not retried before tick 1100.
            patient.nextLookAt = now + LOOK_INTERVAL

            choose(villager, level, patient)
                ?.also {
                    patient.stand = it
                    // Reset walk progress for the new stand.
                    patient.walkClosest = Double.MAX_VALUE
                    patient.walkProgressAt = now
                }
                ?: return false
        }

        val distance = sqrt(stand.distToCenterSqr(villager.position()))
        if (distance > REACH) {
            // Still walking: track progress toward the stand.
            if (distance < patient.walkClosest - 1.0) {
                patient.walkClosest = distance
                patient.walkProgressAt = now
            }
            if (now - patient.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
                // No progress in time: mark the stand unreachable and give up.
                patient.unreachable.mark(level, stand)
                // This drops the stand but keeps the patient. The next search waits for nextLookAt
                // and skips the marked stand.
                stop(villager, patient)
                return false
            }

            val walk = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
            // Rewrite the walk target only when it is missing or points elsewhere, so pathing is
            // not restarted every tick.
            if (walk == null || walk.target.currentBlockPosition() != stand) {
                villager.brain.setMemory(
                    MemoryModuleType.WALK_TARGET,
                    WalkTarget(stand, SPEED, 1),
                )
            }
            return true
        }

        // In reach: stop walking and start drinking.
        villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        // The potion leaves the stand now, but its effect only applies in finishDrink once the
        // drink time has passed.
        if (!startDrink(villager, level, patient, stand)) {
            // No potion left: forget the stand and look again right away.
            patient.stand = null
            // Setting this to now lets the very next tick search for another stand.
            patient.nextLookAt =
                now
            return false
        }
        return true
    }

    /**
     * Half health or less counts. With max 20, health 10 needs healing and 10.5 does not.
     */
    override fun needsHealing(villager: Villager): Boolean = villager.health <= villager.maxHealth / 2

    /** The nearest stand within [range] holding a healing potion, or null. */
    override fun standFor(level: ServerLevel, villager: Villager, range: Int): BlockPos? =
        stands(level, villager, range).firstOrNull()

    /** Drink one healing potion from the stand at [stand]. False if none could be taken. */
    override fun drink(level: ServerLevel, villager: Villager, stand: BlockPos): Boolean {
        // Unlike onServerAiStep, this takes and applies the potion at once, with no walking or
        // drinking time.
        val potion = takePotion(level, stand) ?: return false
        swallow(villager, level, potion)
        drank(level, villager, stand)
        return true
    }

    private fun drank(level: ServerLevel, villager: Villager, stand: BlockPos) {
        VillageAdvancements.award(level, VillageAdvancement.HEALTHY_VILLAGE, villager) {
            VillageAdvancements.workerAt(level, stand)
        }
    }

    /**
     * && binds tighter than ||, so babies and haulers qualify whatever their binding or held
     * transport.
     */
    private fun cared(villager: Villager, level: ServerLevel): Boolean =
        villager.isBaby || Haulers.hauls(villager) ||
            BindingService.current(villager) is Binding.Bound && BindingService.jobSite(villager, level) != null &&
            Transport.held(level, villager) == null

    private fun free(villager: Villager): Boolean =
        !villager.isSleeping && QUIET.none { villager.brain.isActive(it) }

    /** The nearest Infirmary this villager can reach, or null. */
    private fun choose(
        villager: Villager,
        level: ServerLevel,
        patient: Patient,
    ): BlockPos? {
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE)
        // Check at most the two nearest; stands found unreachable are marked.
        val candidates = stands(level, villager, range)
            .filterNot { patient.unreachable.isOff(level, it) }
        // Reach checks are limited to the two nearest unmarked stands per search.
        for (stand in candidates.take(2)) {
            when (Reach.check(villager, stand)) {
                true -> return stand
                false -> patient.unreachable.mark(level, stand)
                // Reach is not known yet. The search stops without marking, so the stand is tried
                // again at the next look.
                null -> return null // reach not known yet
            }
        }
        return null
    }

    /** Infirmary stands in range holding a healing potion, nearest first. */
    private fun stands(level: ServerLevel, villager: Villager, range: Int): List<BlockPos> =
        Stations.infirmaries(level, villager.blockPosition(), range, level.gameTime)
            .filter { stand ->
                BrewingStands.at(level, stand)?.let { s ->
                    BrewingStands.bottles(s).any { BrewingStands.heals(it) }
                } ?: false
            }
            .sortedBy { it.distSqr(villager.blockPosition()) }

    /**
     * One healing potion from the stand, or null if it isn't an infirmary
     * or holds none.
     */
    private fun takePotion(level: ServerLevel, stand: BlockPos): ItemStack? {
        // A range of 0 around the stand itself confirms it still counts as an infirmary.
        if (stand !in Stations.infirmaries(level, stand, 0, level.gameTime)) return null
        val brewer = BrewingStands.at(level, stand) ?: return null
        val slot = BrewingStands.BOTTLE_SLOTS
            .firstOrNull { BrewingStands.heals(brewer.getItem(it)) }
            ?: return null

        val drunk = brewer.removeItem(slot, 1)
        // Marks the brewing stand changed after removing the bottle.
        brewer.setChanged()
        return drunk
    }

    private fun startDrink(
        villager: Villager,
        level: ServerLevel,
        patient: Patient,
        stand: BlockPos,
    ): Boolean {
        val potion = takePotion(level, stand) ?: return false

        // The potion is held here until finishDrink or stop() swallows it.
        villager.setAttached(VawAttachments.HELD_CONSUMABLE, potion)
        drank(level, villager, stand)

        // Drink duration from the potion's consumable component, else DRINK_TICKS.
        val ticks = (potion.get(DataComponents.CONSUMABLE)
            ?.consumeTicks()?.toLong()
            ?: DRINK_TICKS)
        patient.drinkingUntil = level.gameTime + ticks
        return true
    }

    private fun finishDrink(villager: Villager, level: ServerLevel, patient: Patient) {
        patient.drinkingUntil = -1
        val potion = villager.getAttached(VawAttachments.HELD_CONSUMABLE) ?: return
        villager.removeAttached(VawAttachments.HELD_CONSUMABLE)
        swallow(villager, level, potion)
    }

    /**
     * Works the potion. Puts whatever the item left behind, such as the
     * glass bottle, into the inventory.
     */
    private fun swallow(villager: Villager, level: ServerLevel, potion: ItemStack) {
        // Applies the potion to the villager and returns whatever item is left over.
        val bottle = potion.finishUsingItem(level, villager)
        if (bottle.isEmpty) return

        // Keep the leftover, or drop it if the inventory is full.
        val left = villager.inventory.addItem(bottle)
        if (!left.isEmpty) villager.spawnAtLocation(level, left)
    }

    /**
     * Stop healing: clear the walk target and stand, and finish any held
     * potion.
     */
    private fun stop(villager: Villager, patient: Patient) {
        // Erase the walk target only if healing set one, leaving other behaviours' targets alone.
        if (patient.stand != null) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        }
        patient.stand = null

        villager.getAttached(VawAttachments.HELD_CONSUMABLE)?.let { potion ->
            villager.removeAttached(VawAttachments.HELD_CONSUMABLE)
            (villager.level() as? ServerLevel)?.let { swallow(villager, it, potion) }
        }
        patient.drinkingUntil = -1
    }

    /** Whether the villager holds a potion it is drinking. */
    fun drinking(villager: Villager): Boolean =
        villager.getAttached(VawAttachments.HELD_CONSUMABLE)?.isEmpty == false
}

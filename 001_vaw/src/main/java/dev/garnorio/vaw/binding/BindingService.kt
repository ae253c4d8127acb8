package dev.garnorio.vaw.binding

import dev.garnorio.vaw.advancement.Moments
import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.api.BlockCause
import dev.garnorio.vaw.api.Blocked
import dev.garnorio.vaw.api.SignalListener
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.brain.AllayHaulers
import dev.garnorio.vaw.brain.ChildErrands
import dev.garnorio.vaw.brain.Haulers
import dev.garnorio.vaw.brain.Infirmary
import dev.garnorio.vaw.brain.ToolsToStorage
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.BindingChanges
import dev.garnorio.vaw.logic.binding.BindingResolver
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.signal.Blocker
import dev.garnorio.vaw.logic.signal.SignalThrottle
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.signal.LegacyErrorItem
import dev.garnorio.vaw.signal.Signals
import dev.garnorio.vaw.world.ItemComponents
import dev.garnorio.vaw.world.LevelWorldView
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * The live truth about where each villager works, kept up to date while it runs.
 *
 * Every configured rescan interval we re-read the villager and its station site
 * and fold the new [Binding] into what we had last time, so binding feedback
 * reacts as the player edits the site, without re-scanning the world per
 * villager per tick. A villager with an inert binding and no job site is
 * skipped without a scan.
 *
 * State is keyed by villager.
 */
object BindingService {

    private class Tracked(var binding: Binding?, var nextScan: Long) {
        /** The last report handed to the [SignalListener], so only changes reach it. */
        var reported: Blocked? = null

        /** True while the last known state was blocked, so [advance] can spot it clearing. */
        var blockedAtWork = false
    }

    /**
     * Entries are removed only by forget or clear.
     */
    private val tracked = HashMap<UUID, Tracked>()
    private const val TICKS_PER_SECOND = 20L

    /** Per-villager rate limit for the working-but-blocked fallback in [scan]. */
    private var throttle: SignalThrottle<UUID>? = null

    /** Drops all state. */
    fun clear() {
        tracked.clear()
        WorkService.clear()
        Haulers.clear()
        ToolsToStorage.clear()
        AllayHaulers.clear()
        ChildErrands.clear()
        Infirmary.clear()
        // Reset so the throttle is rebuilt with the configured interval on its next use.
        throttle = null
        ErrorIcon.reset()
    }

    /** The villager's binding from the last scan, or null if it is unknown. */
    fun current(villager: Villager): Binding? = tracked[villager.uuid]?.binding

    /** Drops everything kept for the villager. */
    fun forget(villager: Villager) {
        ErrorIcon.forget(villager)
        WorkService.forget(villager)
        Haulers.forget(villager)
        ToolsToStorage.forget(villager)
        ChildErrands.forget(villager)
        Infirmary.forget(villager)
        tracked.remove(villager.uuid)
        throttle?.forget(villager.uuid)
    }

    /** The exact site a villager works at, resolved straight from its brain memory. */
    fun jobSite(villager: Villager, level: ServerLevel): BlockPos? =
        villager.brain.getMemory(MemoryModuleType.JOB_SITE)
            .orElse(null)?.takeIf { it.dimension() == level.dimension() }?.pos()

    /** Resolves the villager's binding from its job site; inert without one in this dimension. */
    fun resolve(villager: Villager, level: ServerLevel): Binding {
        val jobSite = villager.brain.getMemory(MemoryModuleType.JOB_SITE)
            .orElse(null) ?: return Binding.Inert
        // A job site in another dimension is treated the same as no job site at all.
        if (jobSite.dimension() != level.dimension()) return Binding.Inert

        val profession = professionOf(villager)
        return resolve(level, profession, jobSite.pos().toPos())
    }

    fun resolve(level: ServerLevel, profession: Profession?, station: Pos): Binding =
        BindingResolver(LevelWorldView(level)).resolve(profession, station)

    /** Scans now rather than waiting for the ticker, then returns the result. */
    fun scanNow(villager: Villager, level: ServerLevel): Binding {
        val now = level.server.tickCount.toLong()
        val entry = tracked.getOrPut(villager.uuid) { Tracked(null, now) }
        // Pushing the schedule here stops the ticker from repeating this scan on the same tick.
        entry.nextScan = now + CoreConfig.get(CoreConfig.BINDING_RESCAN_TICKS).toLong()

        return scan(villager, level, entry, now)
    }

    /**
     * The villager's first look: a villager without an entry is scanned right
     * away instead of waiting for the ticker.
     */
    fun firstLook(villager: Villager, level: ServerLevel) {
        if (tracked.containsKey(villager.uuid)) return
        onServerAiStep(villager, level)
    }

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        val now = level.server.tickCount.toLong()
        val entry = tracked.getOrPut(villager.uuid) { Tracked(null, now) }
        // A fresh entry starts with nextScan equal to now, so its first call scans at once. Its
        // binding is null rather than Inert, so the bare-villager skip cannot apply to it.
        if (now < entry.nextScan) return
        // The next scan is scheduled before the bare-villager skip, so a skipped villager still
        // waits a full interval before it is checked again.
        entry.nextScan = now + CoreConfig.get(CoreConfig.BINDING_RESCAN_TICKS).toLong()

        // Bare villager to bare villager: skip without scanning.
        if (entry.binding == Binding.Inert &&
            !villager.brain.hasMemoryValue(MemoryModuleType.JOB_SITE)
        ) return

        scan(villager, level, entry, now)
    }

    private fun scan(villager: Villager, level: ServerLevel, entry: Tracked, now: Long): Binding {
        val resolved = resolve(villager, level)
        val changes = BindingChanges.between(entry.binding, resolved)
        entry.binding = resolved

        // Each kind of new binding confirms on its own, so one scan can fire several
        // confirmations.
        if (changes.shelfBound) {
            Signals.confirm(level, villager)
            jobSite(villager, level)?.let { Moments.bound(level, villager, it) }
        }
        if (changes.chestsBound.isNotEmpty()) Signals.confirm(level, villager)
        if (changes.standBound) Signals.confirm(level, villager)

        // Armory dressing rides the ordinary scan.
        (resolved as? Binding.Bound)?.stand?.let { stand ->
            if (professionOf(villager)?.armorStandArms == true) {
                ArmoryStands.giveArms(level, stand)
            }
        }

        // This runs on every scan, so an item left from the legacy error display is removed the
        // first time the villager is scanned.
        LegacyErrorItem.clearIfPresent(villager)

        val status = WorkService.statusFor(villager, level, resolved)

        val blocker = Blocker.forStation(
            resolved,
            professionOf(villager),
            status.noWater,
            status.requirements,
            status.storageBlocked,
            status.wants,
        )
        if (blocker == null) {
            ErrorIcon.clear(villager)
        } else if (blocker == Blocker.Generic) {
            // The angry particles are the signal while the villager works. No bubble.
            ErrorIcon.clear(villager)
            // The generic fallback gets angry particles only while working, at most once per
            // throttle window per villager.
            if (ErrorIcon.isWorking(villager) && throttle().tryFire(villager.uuid, now)) {
                Signals.angry(level, villager)
            }
        } else if (!ErrorIcon.allowedFor(villager)) {
            ErrorIcon.clear(villager)
        } else {
            ErrorIcon.show(villager, level, iconFor(blocker, villager, level))
        }
        report(villager, level, entry, blocker)
        advance(villager, level, entry, blocker)

        return resolved
    }

    /**
     * Advances the two work advancements off the same state that draws the
     * signal: [VillageAdvancement.READ_THE_SIGNS] on a blocked readout of a
     * working villager, and [VillageAdvancement.PROBLEM_SOLVED] once a villager
     * that was blocked is no longer blocked.
     *
     * Gated on [ErrorIcon.isWorking] so only working villagers count.
     */
    private fun advance(
        villager: Villager,
        level: ServerLevel,
        entry: Tracked,
        blocker: Blocker?,
    ) {
        // Non-working villagers leave blockedAtWork untouched. A block that clears while idle is
        // therefore credited as solved on the next working scan that finds no blocker.
        if (!ErrorIcon.isWorking(villager)) return

        val blockedNow = blocker != null
        // This award is attempted on every blocked scan, not only when the block first appears.
        if (blockedNow) VillageAdvancements.award(level, VillageAdvancement.READ_THE_SIGNS, villager)
        if (!blockedNow && entry.blockedAtWork) {
            VillageAdvancements.award(level, VillageAdvancement.PROBLEM_SOLVED, villager)
        }
        entry.blockedAtWork = blockedNow
    }

    /**
     * Hands the [SignalListener] the blocked state, only on change.
     *
     * A working villager blocked by something the bubble does not show (the
     * generic fallback) still reports a [BlockCause].
     */
    private fun report(villager: Villager, level: ServerLevel, entry: Tracked, blocker: Blocker?) {
        // Without a listener nothing is recorded, so a listener set later gets the current state
        // on its first differing scan.
        val listener = VawApi.signalListener ?: return

        // A villager that stops working reports null, so the listener sees the block clear even
        // though the blocker may remain.
        val now: Blocked? = if (blocker == null || !ErrorIcon.isWorking(villager)) null
            else blocked(blocker, villager, level)

        // Only a value different from the last one reported reaches the listener.
        if (now == entry.reported) return
        entry.reported = now
        listener.onBlockedChanged(villager, now)
    }

    private fun blocked(blocker: Blocker, villager: Villager, level: ServerLevel): Blocked =
        when (blocker) {
            Blocker.ShelfBinding -> Blocked(BlockCause.SHELF, itemFor(blocker, villager, level))
            Blocker.ArmorStandBinding -> Blocked(BlockCause.ARMOR_STAND, itemFor(blocker, villager, level))
            Blocker.MissingArmory -> Blocked(BlockCause.ARMORY, itemFor(blocker, villager, level))
            Blocker.NoWater -> Blocked(BlockCause.WATER, itemFor(blocker, villager, level))
            Blocker.StorageFull -> Blocked(BlockCause.STORAGE_FULL, itemFor(blocker, villager, level))
            is Blocker.MissingItem -> Blocked(
                BlockCause.MISSING_ITEM,
                itemFor(blocker, villager, level),
                if (blocker.item.isTag) Identifier.tryParse(blocker.item.id) else null,
            )
            // The generic cause carries no item, because no single item stands for it.
            Blocker.Generic -> Blocked(BlockCause.SEVERAL_ITEMS)
        }

    /**
     * Built lazily and kept, so the interval is read from config once; clear() drops it and the
     * next use picks up the current value. For example, 5 seconds gives a 100-tick window per
     * villager.
     */
    private fun throttle(): SignalThrottle<UUID> =
        throttle ?: SignalThrottle<UUID>(
            CoreConfig.get(CoreConfig.SIGNAL_INTERVAL_SECONDS).toLong() * TICKS_PER_SECOND,
        ).also { throttle = it }

    private fun iconFor(blocker: Blocker, villager: Villager, level: ServerLevel): ItemStack {
        val item = itemFor(blocker, villager, level)
        val stack = ItemStack(item)

        if (blocker is Blocker.MissingItem) ItemComponents.write(stack, blocker.item.components)

        return stack
    }

    private fun itemFor(blocker: Blocker, villager: Villager, level: ServerLevel): Item =
        when (blocker) {
            Blocker.ShelfBinding -> shelfNextTo(villager, level)
            Blocker.ArmorStandBinding -> Items.ARMOR_STAND
            Blocker.MissingArmory -> Items.CHEST
            Blocker.NoWater -> Items.COD
            Blocker.StorageFull -> BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("copper_chest"))
            is Blocker.MissingItem -> itemOf(blocker.item)
            Blocker.Generic -> Items.AIR
        }

    /**
     * Prefers an iron item for a tag, then the tag's first item. A concrete id
     * resolves to itself, and an id that does not parse to a barrier rather
     * than breaking the scan.
     */
    private fun itemOf(ref: ItemRef): Item {
        val id = Identifier.tryParse(ref.id) ?: return Items.BARRIER
        if (!ref.isTag) return BuiltInRegistries.ITEM.getValue(id)

        // An unknown or empty tag yields no options and falls through to a barrier.
        val options = BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, id))
            .map { it.value() }

        return options.firstOrNull {
            // The match is on the path only, so an id like "iron_hoe" in any namespace qualifies.
            BuiltInRegistries.ITEM.getKey(it).path.startsWith(IRON)
        } ?: options.firstOrNull() ?: Items.BARRIER
    }

    /**
     * The shelf next to the job site, or an oak shelf when there is none or
     * the job site is unknown.
     */
    private fun shelfNextTo(villager: Villager, level: ServerLevel): Item {
        val station = villager.brain.getMemory(MemoryModuleType.JOB_SITE)
            .orElse(null)?.pos()?.toPos() ?: return Items.OAK_SHELF

        // Neighbours are tried in the order neighbours() returns them, and the first shelf found
        // wins.
        return station.neighbours()
            .map { level.getBlockState(it.toBlockPos()) }
            .firstOrNull { it.`is`(VawTags.SHELVES) }
            ?.block?.asItem() ?: Items.OAK_SHELF
    }

    /** Maps the villager's registered profession to ours by its id. */
    fun professionOf(villager: Villager): Profession? {
        val key = BuiltInRegistries.VILLAGER_PROFESSION
            .getKey(villager.villagerData.profession().value())

        // The key text has the "namespace:path" form, and that whole string is looked up.
        return Profession.fromId(key.toString())
    }

    private const val IRON = "iron_"
}

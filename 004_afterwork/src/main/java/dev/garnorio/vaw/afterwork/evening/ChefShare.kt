package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.Pantry
import dev.garnorio.vaw.brain.Stations
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.deposit.PantryRoom
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * A butcher or fisherman who cooks hands about half of his kept share to the
 * nearest other pantry that accepts it; what that pantry has no room for goes
 * to storage instead.
 */
object ChefShare {

    /** One sharing round: the target pantry (null when nothing goes there),
     *  the amounts for that pantry and the amounts left for storage. */
    data class Round(
        val pantry: Pantry?,
        val toPantry: Map<Item, Int>,
        val toStorage: Map<Item, Int>
    )

    private val SHARERS = setOf(Profession.BUTCHER, Profession.FISHERMAN)

    /**
     * Plans what this cook shares: picks the nearest pantry other than his own
     * station that accepts any of his share, and splits half of each accepted
     * item (odd counts rounded up at random) between that pantry and storage.
     */
    fun plan(villager: Villager, level: ServerLevel): Round? {
        if (!Cooks.isCook(villager)) return null
        if (BindingService.professionOf(villager) !in SHARERS) return null
        val kept = Cooks.share(villager, level)
        if (kept.isEmpty()) return null
        val station = BindingService.jobSite(villager, level) ?: return null

        val pantries = Stations.pantries(
            level, station, CoreConfig.get(CoreConfig.DEPOSIT_RANGE),
            level.gameTime
        ).filter { it.station != station }.sortedBy { it.station.distSqr(station) }
        /**
         * Nearest first, skipping the cook's own station; the first pantry that accepts any kept
         * item wins.
         */
        val pantry = pantries.firstOrNull { p ->
            kept.keys.any { item -> p.rule.accepts(level, p.station, ItemStack(item)) }
        } ?: return null

        val toPantry = LinkedHashMap<Item, Int>()
        val toStorage = LinkedHashMap<Item, Int>()
        for ((item, n) in kept) {
            val stack = ItemStack(item)
            // Items this pantry rejects go neither to the pantry nor to storage; the cook keeps
            // them.
            if (!pantry.rule.accepts(level, pantry.station, stack)) continue
            // Half of each count, with an odd count rounded up on a coin flip: 5 gives 2 or 3, and
            // 1 gives 0 or 1, so take can be zero.
            val take = n / 2 + if (n % 2 == 1 && villager.random.nextBoolean()) 1 else 0
            if (take <= 0) continue
            val fits = take.coerceAtMost(room(level, pantry, stack))
            if (fits > 0) toPantry[item] = fits
            if (take > fits) toStorage[item] = take - fits // the pantry is full: the rest goes to storage
        }
        if (toPantry.isEmpty() && toStorage.isEmpty()) return null
        /**
         * With nothing for the pantry, the round carries no pantry and fill returns only the
         * storage share.
         */
        return Round(if (toPantry.isNotEmpty()) pantry else null, toPantry, toStorage)
    }

    /**
     * Put the pantry's share in the chest and return what did not fit. Bounded by
     * the pantry's own room per item.
     */
    fun fill(villager: Villager, level: ServerLevel, round: Round): Map<Item, Int> {
        val pantry = round.pantry ?: return round.toStorage
        // If no container can be opened, the whole pantry share joins storage.
        val container = ContainerUse.opened(level, pantry.containers(level), villager)
            ?: return round.toStorage + round.toPantry

        val spill = LinkedHashMap(round.toStorage)
        for ((item, n) in round.toPantry) {
            val stack = ItemStack(item)
            // The planned amount is capped again by what the villager holds now and by the
            // pantry's current room.
            val want = n.coerceAtMost(villager.inventory.countItem(item))
                .coerceAtMost(room(level, pantry, stack))
            val placed = if (want <= 0) 0
                else {
                    val taken = villager.inventory.removeItemType(item, want)
                    val rest = Containers.insert(container, taken)
                    // Whatever the chest refused goes back to the villager, so only the inserted
                    // amount counts as placed.
                    if (!rest.isEmpty) villager.inventory.addItem(rest)
                    taken.count - rest.count
                }
            if (n > placed) spill[item] = (spill[item] ?: 0) + n - placed // whatever was not placed joins the storage share
        }
        villager.inventory.setChanged(); container.setChanged()
        return spill
    }

    /** How much of [stack] this pantry can still take, counting what it holds. */
    private fun room(level: ServerLevel, pantry: Pantry, stack: ItemStack): Int {
        val container = pantry.inventory(level) ?: return 0
        if (!pantry.rule.accepts(level, pantry.station, stack)) return 0
        var held = 0
        var space = 0
        for (slot in 0 until container.containerSize) {
            val s = container.getItem(slot)
            when {
                // An empty slot counts as a full stack of this item, and a matching stack counts
                // its remaining space.
                s.isEmpty -> space += stack.maxStackSize
                ItemStack.isSameItemSameComponents(s, stack) -> {
                    held += s.count; space += s.maxStackSize - s.count
                }
            }
        }
        return PantryRoom.room(stack.maxStackSize, held, space)
    }
}

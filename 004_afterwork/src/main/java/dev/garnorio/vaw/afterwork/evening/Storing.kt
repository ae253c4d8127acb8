package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.brain.Stations
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * Stores a villager's food into the nearest storage chest, holding back the
 * portion counted as its attached cargo.
 */
object Storing {

    /** Whether bedtime breeding is enabled and there is food beyond the cargo to stow. */
    fun hasFoodToStore(villager: Villager): Boolean =
        AfterWorkConfig.get(AfterWorkConfig.BEDTIME_BREEDING) && own(villager).isNotEmpty()

    /** Nearest storage chest, not skipped, with room for any of the food to move. */
    fun storageFor(
        villager: Villager,
        level: ServerLevel,
        only: Map<Item, Int>? = null,
        skipped: (BlockPos) -> Boolean,
    ): BlockPos? {
        // These copies only test for room and leave the inventory untouched.
        val food = going(villager, only).map { (slot, count) ->
            villager.inventory.getItem(slot).copyWithCount(count)
        }
        if (food.isEmpty()) return null
        val here = villager.blockPosition()
        return Stations.storage(
            level, here, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), level.gameTime,
        ).filter { chest ->
            !skipped(chest) && Containers.at(level, chest)
                ?.let { c -> food.any { Containers.hasRoomFor(c, it) } } ?: false
        }.minByOrNull { it.distSqr(here) }
    }

    /**
     * Pack the food into [chest]. Returns, per item of [only], how much is
     * still left to store; empty when [only] is null.
     */
    fun store(
        villager: Villager,
        level: ServerLevel,
        chest: BlockPos,
        only: Map<Item, Int>? = null,
    ): Map<Item, Int> {
        val container = ContainerUse.opened(level, chest, villager)
            ?: return only ?: emptyMap()
        val inventory = villager.inventory
        val left = HashMap(only ?: emptyMap<Item, Int>())

        for ((slot, count) in going(villager, only)) {
            val stack = inventory.getItem(slot)
            val batch = stack.copyWithCount(count)
            // count of the batch that did not fit and comes back
            val placed = Containers.insert(container, batch).count
            // The slot keeps what was not moved plus what bounced back; a stack of 10 with a batch
            // of 6 and 2 returned is left at 6.
            inventory.setItem(slot, stack.copyWithCount(stack.count - count + placed))
            // Only the amount actually stored counts against the demand, and an entry is dropped
            // once it reaches zero.
            left.computeIfPresent(stack.item) { _, n -> (n - (count - placed)).takeIf { it > 0 } }
        }
        inventory.setChanged()
        container.setChanged()
        return left
    }

    /** Inventory slots and counts to move, capped at the demanded counts. */
    private fun going(villager: Villager, only: Map<Item, Int>?): List<Pair<Int, Int>> {
        if (only == null) return own(villager)
        // Works on a copy so the caller's map stays unchanged.
        val wanted = HashMap(only)
        val inventory = villager.inventory
        return (0..<inventory.containerSize).mapNotNull { slot ->
            val held = inventory.getItem(slot)
            val need = wanted[held.item] ?: return@mapNotNull null
            val take = minOf(need, held.count)
            // Later slots of the same item only supply what is still wanted, so the demand is
            // never exceeded.
            wanted[held.item] = need - take
            if (take > 0) slot to take else null
        }
    }

    /** Food slots minus each item's owed cargo portion, capped at the stack. */
    private fun own(villager: Villager): List<Pair<Int, Int>> {
        val owed = HashMap<Item, Int>()
        val inventory = villager.inventory
        return (0..<inventory.containerSize).mapNotNull { slot ->
            val stack = inventory.getItem(slot)
            if (!Foods.isFood(stack)) return@mapNotNull null
            // The cargo count is read once per item and charged against the earliest slots first;
            // with 3 owed and slots of 2 and 5, the first yields nothing and the second yields 4.
            val debt = owed.getOrPut(stack.item) { Cargo.count(villager, stack.item) }
            val take = minOf(debt, stack.count)
            owed[stack.item] = debt - take
            (stack.count - take).takeIf { it > 0 }?.let { slot to it }
        }
    }
}

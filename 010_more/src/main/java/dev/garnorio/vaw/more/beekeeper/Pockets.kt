package dev.garnorio.vaw.more.beekeeper

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB

/**
 * What is on him for this job, and what to do with what the job finds.
 */
object Pockets {

    /** How many of [matching] he is carrying. */
    fun count(villager: Villager, matching: (ItemStack) -> Boolean): Int =
        villager.inventory.items.filter(matching).sumOf { it.count }

    /** Takes one off him. */
    fun takeOne(villager: Villager, matching: (ItemStack) -> Boolean): ItemStack? {
        val inv = villager.inventory
        // Takes from the first matching slot in slot order; returns null when no slot matches.
        for (slot in 0 until inv.containerSize) {
            if (!matching(inv.getItem(slot))) continue
            val taken = inv.removeItem(slot, 1)
            inv.setChanged()
            return taken
        }
        return null
    }

    /** Puts the stack in his inventory and drops what did not fit at his feet. */
    fun give(level: ServerLevel, villager: Villager, stack: ItemStack) {
        val rest = villager.inventory.addItem(stack)
        // The remainder that did not fit is dropped at his position.
        if (!rest.isEmpty) villager.spawnAtLocation(level, rest)
    }

    /** Runs [action] and takes the item drops it left near [pos] into his
     *  inventory; whatever does not fit stays where it fell. */
    fun <T> catching(level: ServerLevel, villager: Villager, pos: BlockPos, action: () -> T): T {
        // The one-block box grown by 1.0 on every side covers the 3×3×3 blocks around pos.
        val area = AABB(pos).inflate(DROP_REACH)
        // Drops already lying here are remembered so only new drops are taken.
        val before = level.getEntitiesOfClass(ItemEntity::class.java, area) { true }
            .mapTo(HashSet()) { it.id }

        val result = action()

        for (drop in level.getEntitiesOfClass(ItemEntity::class.java, area) {
            it.isAlive && it.id !in before
        }) {
            val item = drop.item
            // A copy is offered so the drop keeps its stack until the amount taken is known. With
            // a drop of 10 where 3 fit, rest is 7, taken is 3 and the drop keeps 7.
            val rest = villager.inventory.addItem(item.copy())
            val taken = item.count - rest.count
            if (taken == 0) continue
            villager.take(drop, taken)
            if (rest.isEmpty) drop.discard() else drop.item = rest
        }
        return result
    }

    /** How far around the position drops are caught. */
    private const val DROP_REACH = 1.0
}

package dev.garnorio.vaw.afterwork.evening

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Ready-to-eat food lying on the ground as items.
 */
object FoodOnTheGround {
    /** How far from the fire it counts as being beside it. */
    private const val AREA = 3

    /** Ready food beside a campfire that no villager threw there. */
    fun at(level: ServerLevel, campfire: BlockPos): List<ItemEntity> =
        level.getEntitiesOfClass(
            ItemEntity::class.java,
            AABB(campfire).inflate(AREA.toDouble(), 1.0, AREA.toDouble()),
        ) { it.isAlive && !(it.owner is Villager) && Foods.readyToEat(level, it.item) }

    /** Ready food within [reach] of a spot. */
    fun near(level: ServerLevel, at: Vec3, reach: Double): List<ItemEntity> =
        level.getEntitiesOfClass(
            ItemEntity::class.java,
            AABB(at.x - reach, at.y - 1, at.z - reach, at.x + reach, at.y + 3, at.z + reach),
        ) { it.isAlive && Foods.readyToEat(level, it.item) }

    /** Ready food thrown by a villager within [reach] of [around]. */
    fun thrown(level: ServerLevel, around: BlockPos, reach: Int): List<ItemEntity> =
        level.getEntitiesOfClass(
            ItemEntity::class.java,
            AABB(around).inflate(reach.toDouble(), 8.0, reach.toDouble()),
        ) { it.isAlive && it.owner is Villager && Foods.readyToEat(level, it.item) }

    /** Move up to [most] of [item] into [villager]'s inventory and leave the rest on the ground. */
    fun take(villager: Villager, item: ItemEntity, most: Int = item.item.count) {
        val stack = item.item
        val wanted = minOf(most, stack.count)
        // addItem returns what did not fit. With a stack of 10, most 4 and room for 3, left is 1,
        // taken is 3 and 7 stay on the ground.
        val left = villager.inventory.addItem(stack.copyWithCount(wanted))
        val taken = wanted - left.count
        // Nothing fitted, so the item on the ground is left as it was.
        if (taken <= 0) return
        villager.take(item, taken)
        // stack still holds the old count here, so the rest is worked out from the count before
        // taking.
        if (taken >= stack.count) item.discard() else item.item = stack.copyWithCount(stack.count - taken)
    }
}

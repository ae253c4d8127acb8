package dev.garnorio.vaw.api

import net.minecraft.core.BlockPos
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

// The services the core registers with [VawApi] for add-ons to use.

/** Shelves that have ordered an item. */
interface Deliveries {
    fun ordersFor(level: ServerLevel, item: Item, from: BlockPos, range: Int): List<ShelfOrder>
}

/** One shelf's order: [count] still wanted at [shelf]. */
interface ShelfOrder {
    val shelf: BlockPos
    val count: Int

    /** Puts what the shelf still wants of [stack] on it; returns how many it took. */
    fun deliver(stack: ItemStack): Int
}

/** The village armories a guard of a type may take kit from. */
interface ArmoryAccess {
    fun armoriesFor(level: ServerLevel, guardType: String, from: BlockPos, range: Int): List<ArmoryView>
}

/** One armory: where it is, what it holds, and taking one piece from it. */
interface ArmoryView {
    val pos: BlockPos
    fun contents(): List<ItemStack>

    /** Takes one piece [wanted] accepts; empty when none does. */
    fun takeOne(wanted: (ItemStack) -> Boolean): ItemStack
}

/** Where wounded villagers heal. */
interface Infirmary {
    fun needsHealing(villager: Villager): Boolean
    fun standFor(level: ServerLevel, villager: Villager, range: Int): BlockPos?
    fun drink(level: ServerLevel, villager: Villager, stand: BlockPos): Boolean
    fun drinking(villager: Villager): Boolean
}

/** The village advancements. */
interface Advancements {
    /** Grants [advancement]; [other] names a second villager where the advancement shows two. */
    fun award(level: ServerLevel, advancement: Identifier, actor: Villager?, other: () -> Villager?)

    /** The worker whose station, shelf, stand or chests are at [pos]. */
    fun workerAt(level: ServerLevel, pos: BlockPos): Villager?
}

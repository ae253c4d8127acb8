package dev.garnorio.vaw.api

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.state.BlockState
import java.util.UUID

// The providers add-ons register with [VawApi]. A null answer leaves the decision to the core.

/** How much of an item a villager keeps back from storage, and what it stores at shift end. */
interface KeepBackProvider {
    fun keepsBack(villager: Villager, item: Item): Int
    fun storesAtShiftEnd(villager: Villager, stack: ItemStack): Boolean
}

/** Whether a child goes to school. */
interface SchoolProvider {
    fun attends(villager: Villager): Boolean?
}

/** A villager's productivity, from the profession's [base]. */
interface ProductivityProvider {
    fun productivity(villager: Villager, base: Double): Double?
}

/** A child's parents. */
interface FamilyProvider {
    fun parents(child: Villager): Set<UUID>?
}

/** Whether a villager eats [food]. */
interface DietProvider {
    fun eats(villager: Villager, food: ItemStack): Boolean?
}

/** Whether two villagers in side-by-side beds have a child. */
interface BreedingProvider {
    fun breed(level: ServerLevel, first: Villager, second: Villager): Breeding
}

/** Whether a worker keeps [stack] back. */
fun interface ReserveProvider {
    fun reserves(villager: Villager, stack: ItemStack): Boolean?
}

/** The cabinet [villager] sets the tables from, or null when it does not set them. */
fun interface TableSetters {
    fun mealsOf(villager: Villager): BlockPos?
}

/** The helping a served [meal] block gives, or null when it gives none. */
fun interface MealPortions {
    fun portion(meal: BlockState): ItemStack?
}

/** Told when a working villager's blocked state changes; null when it is no longer blocked. */
fun interface SignalListener {
    fun onBlockedChanged(villager: Villager, blocked: Blocked?)
}

package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.api.VawAttachments
import net.minecraft.core.component.DataComponents
import net.minecraft.core.particles.ItemParticleOption
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemStackTemplate

/**
 * Villagers eating over time.
 *
 * The food being eaten is kept in the villager's [VawAttachments.HELD_CONSUMABLE]
 * attachment, not in a hand or the inventory, and eating takes as long as the
 * food's consume time plus a random delay.
 */
object Eating {

    /** Eating time for a food without a positive consume time. */
    private const val EAT_TICKS = 32

    /** Item particles per burst of eating effects. */
    private const val CRUMBS = 5

    /**
     * Most extra ticks of random delay added to eating, so villagers do not
     * all finish on the same tick.
     */
    const val MAX_DELAY = 60

    /**
     * Start eating [food]: remember one of it and return the game time at
     * which eating ends.
     */
    fun start(villager: Villager, level: ServerLevel, food: ItemStack): Long {
        villager.setAttached(VawAttachments.HELD_CONSUMABLE, food.copyWithCount(1))
        // For a 32-tick food with a delay of 0..60 inclusive, eating ends 32 to 92 ticks from now.
        return level.gameTime + villager.random.nextInt(MAX_DELAY + 1) + ticks(food)
    }

    /**
     * What the villager is eating right now, or [ItemStack.EMPTY] when they are
     * not.
     */
    fun eating(villager: Villager): ItemStack =
        villager.getAttached(VawAttachments.HELD_CONSUMABLE) ?: ItemStack.EMPTY

    /**
     * Show eating effects every fourth tick, once the first part of the eating
     * time has passed.
     */
    fun tick(villager: Villager, level: ServerLevel, until: Long) {
        val food = eating(villager)
        if (food.isEmpty) return

        val left = until - level.gameTime
        val total = ticks(food)
        // total - left goes negative during the random delay, so effects start only after the
        // delay plus 7/32 of the eating time. For 32 ticks that is 7 ticks, and for 64 ticks it is
        // 14. After that they show when the ticks left are a multiple of 4.
        if (total - left > total * 7 / EAT_TICKS && left % 4 == 0L) effects(villager, level, food)
    }

    /**
     * Finish eating: forget the food, consume it, raise the villager's food
     * level by its nutrition when they are hungry, and deal with whatever the
     * food leaves behind. Returns the food's nutrition.
     *
     * @param atTable When true, a leftover is dropped where the villager is
     *   rather than put into their inventory.
     */
    fun finish(villager: Villager, level: ServerLevel, atTable: Boolean = false): Int {
        val food = eating(villager)
        // Removed before the empty check, so the attachment is always cleared.
        villager.removeAttached(VawAttachments.HELD_CONSUMABLE)
        if (food.isEmpty) return 0

        // Read before finishUsingItem, which may use up the stack.
        val nutrition = Foods.nutrition(food)

        // What eating leaves behind, such as an empty bowl.
        val rest = food.finishUsingItem(level, villager)
        val before = Foods.foodLevel(villager)
        // Only a hungry villager gains food level, and the new level is not capped here.
        if (Breeding.hungry(before)) Foods.setFoodLevel(villager, before + nutrition)

        if (!rest.isEmpty && atTable) {
            villager.spawnAtLocation(level, rest)
        } else if (!rest.isEmpty) {
            // Whatever does not fit in the inventory is dropped at the villager.
            villager.inventory.addItem(rest).takeIf { !it.isEmpty }?.let { villager.spawnAtLocation(level, it) }
        }
        return nutrition
    }

    /**
     * How long [food] takes to eat: its consume time when positive, otherwise
     * [EAT_TICKS].
     */
    private fun ticks(food: ItemStack): Int =
        food.get(DataComponents.CONSUMABLE)?.consumeTicks()?.takeIf { it > 0 } ?: EAT_TICKS

    /**
     * The particles and sounds of eating, plus item crumbs in front of the
     * villager's face. No consume effects are applied here.
     */
    private fun effects(villager: Villager, level: ServerLevel, food: ItemStack) {
        food.get(DataComponents.CONSUMABLE)
            ?.emitParticlesAndSounds(villager.random, villager, food, 0)

        val look = villager.lookAngle
        level.sendParticles(
            ItemParticleOption(ParticleTypes.ITEM, ItemStackTemplate.fromNonEmptyStack(food)),
            villager.x + look.x * 0.4, villager.eyeY - 0.3, villager.z + look.z * 0.4,
            CRUMBS, 0.1, 0.05, 0.1, 0.05,
        )
    }
}

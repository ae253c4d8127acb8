package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.more.config.MoreConfig
import dev.garnorio.vaw.more.logic.chef.KitchenBottles
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.Swinging
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.Container
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.AABB

/**
 * The chef's milking work: fetching a bucket, milking nearby animals, bottling the milk in the
 * cabinet and sending spare glass bottles on to the beekeeper.
 */
object Milking {

    /** Item id of the milk bottle. */
    const val MILK_BOTTLE = "farmersdelight:milk_bottle"


    /** Profession the spare glass bottles are pushed to. */
    const val BEEKEEPER = "vaw_more:beekeeper"

    /** Glass bottles needed to bottle one milk bucket. */
    private const val BOTTLES_PER_BUCKET = 4

    /** How close the villager must be to an animal to milk it. */
    private const val REACH = 3.0

    private val MILKED = setOf("minecraft:cow", "minecraft:mooshroom", "minecraft:goat")

    /** Turns every water bottle in the cabinet back into an empty glass bottle. */
    fun emptyWaterBottles(cabinet: Container) {
        for (slot in 0 until cabinet.containerSize) {
            val stack = cabinet.getItem(slot)
            if (ChefPantry.isWaterBottle(stack))
                // The stack count is kept, so each water bottle becomes one glass bottle.
                cabinet.setItem(slot, ItemStack(Items.GLASS_BOTTLE, stack.count))
        }
    }

    /** Takes a bucket from the shelf unless the villager already carries a bucket or milk bucket. */
    fun takeBucket(ctx: WorkContext) {
        // A milk bucket counts too, so a villager waiting to bottle is not handed a second bucket.
        if (carries(ctx) { it.`is`(Items.BUCKET) || it.`is`(Items.MILK_BUCKET) }) return
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return
        val slot = (0 until shelf.containerSize).firstOrNull { shelf.getItem(it).`is`(Items.BUCKET) } ?: return
        val bucket = shelf.removeItem(slot, 1)
        val left = ctx.villager.inventory.addItem(bucket)
        if (!left.isEmpty) shelf.setItem(slot, left.also { it.grow(shelf.getItem(slot).count) })
    }

    /**
     * Crafts milk bottles from a carried milk bucket when the cabinet has no milk bottles and
     * enough glass bottles.
     */
    fun bottle(ctx: WorkContext, cabinet: Container): Task? {
        if (!carries(ctx) { it.`is`(Items.MILK_BUCKET) }) return null
        val milk = RecipeBook.item(MILK_BOTTLE) ?: return null
        // Adding BOTTLES_PER_BUCKET to both sides leaves "any milk bottle present", so bottling
        // only starts when the cabinet holds none.
        if (cabinet.count { it.`is`(milk) } + BOTTLES_PER_BUCKET > BOTTLES_PER_BUCKET) return null
        if (cabinet.count { it.`is`(Items.GLASS_BOTTLE) } < BOTTLES_PER_BUCKET) return null
        return ChefJob.craft(ctx, cabinet, milk)
    }

    /**
     * With a bucket in hand and no milk bottles in the cabinet, follows the nearest milkable
     * animal within the configured range of the station.
     */
    fun milk(ctx: WorkContext, cabinet: Container): Task? {
        if (!carries(ctx) { it.`is`(Items.BUCKET) }) return null
        val milk = RecipeBook.item(MILK_BOTTLE) ?: return null
        if (cabinet.count { it.`is`(milk) } > 0) return null
        val reach = MoreConfig.get(MoreConfig.CHEF_MILKING_RANGE).toDouble()
        val animals = ctx.level.getEntitiesOfClass(Animal::class.java,
            AABB(ctx.station).inflate(reach)) { milkable(it) }
        // The search box is centred on the station, but candidates are ordered by distance to the
        // villager.
        val animal = WorkService.nextAnimal(ctx, animals.sortedBy { it.distanceToSqr(ctx.villager) })
            ?: return null
        return WorkService.follow(ctx, animal, Arrival.AddOn(ToMilk(animal.uuid)), true)
    }

    /** Milks the followed animal into a carried bucket once it is within reach. */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        // False only when the arrival is not a milking key; every other outcome returns true, even
        // when nothing was milked.
        val key = (arrival as? Arrival.AddOn)?.key as? ToMilk ?: return false
        val animal = ctx.level.getEntity(key.animal) as? Animal ?: return true
        if (!animal.isAlive || !milkable(animal)) return true
        if (animal.distanceTo(ctx.villager) > REACH) return true
        val inventory = ctx.villager.inventory
        val slot = (0 until inventory.containerSize)
            .firstOrNull { inventory.getItem(it).`is`(Items.BUCKET) } ?: return true
        // The bucket is shrunk before adding, so a slot that held a single bucket is free for the
        // milk bucket.
        inventory.getItem(slot).shrink(1)
        val left = inventory.addItem(ItemStack(Items.MILK_BUCKET))
        // Only a slot still holding buckets can leave the milk bucket without room: the bucket
        // goes back, and the animal is not milked.
        if (!left.isEmpty) {
            inventory.getItem(slot).grow(1)
            return true
        }
        val sound = if (typeOf(animal) == "minecraft:goat") SoundEvents.GOAT_MILK else SoundEvents.COW_MILK
        ctx.level.playSound(null, animal.blockPosition(), sound, SoundSource.NEUTRAL, 1f, 1f)
        Swinging.mainHand(ctx.villager)
        return true
    }

    /** Carries the cabinet's spare glass bottles to the beekeeper. */
    fun sendBack(ctx: WorkContext, cabinet: Container): Task? {
        val milk = RecipeBook.item(MILK_BOTTLE)
        val filled = if (milk != null) cabinet.count { it.`is`(milk) } else 0
        val spare = KitchenBottles.spare(cabinet.count { it.`is`(Items.GLASS_BOTTLE) }, filled)
        if (spare <= 0) return null
        val push = WorkService.pushTo(ctx, BEEKEEPER, ItemStack(Items.GLASS_BOTTLE)) ?: return null
        // Never moves more than the receiver asked for, nor more than the cabinet can spare.
        var left = minOf(spare, push.count)
        for (slot in 0 until cabinet.containerSize) {
            if (left <= 0) break
            val stack = cabinet.getItem(slot)
            if (!stack.`is`(Items.GLASS_BOTTLE)) continue
            val taken = cabinet.removeItem(slot, left)
            val over = ctx.villager.inventory.addItem(taken)
            // Only what actually entered the inventory is subtracted: taking 5 with 2 not fitting
            // lowers left by 3.
            left -= taken.count - over.count
            if (!over.isEmpty) {
                cabinet.setItem(slot, over.also { it.grow(cabinet.getItem(slot).count) })
                // A leftover means the villager's inventory is full, so later slots would not fit
                // either.
                break
            }
        }
        // Slots were changed directly, so the cabinet is marked changed once afterwards.
        cabinet.setChanged()
        // Walk only what was actually carried, capped at what was asked for.
        val carried = ctx.villager.inventory.countItem(Items.GLASS_BOTTLE)
        return if (carried > 0) WorkService.walk(ctx, push.container, push.copy(count = minOf(carried, push.count)))
        else null
    }

    /**
     * Babies are never milked.
     */
    private fun milkable(animal: LivingEntity): Boolean = !animal.isBaby && typeOf(animal) in MILKED

    private fun typeOf(entity: LivingEntity): String =
        BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString()

    private fun carries(ctx: WorkContext, matches: (ItemStack) -> Boolean): Boolean =
        ctx.villager.inventory.items.any { !it.isEmpty && matches(it) }

    /** Total count of the non-empty stacks in this container that match. */
    private fun Container.count(matches: (ItemStack) -> Boolean): Int =
        (0 until containerSize).sumOf { slot -> getItem(slot).let { if (!it.isEmpty && matches(it)) it.count else 0 } }

    /** Follow key naming the animal to milk. */
    private data class ToMilk(val animal: UUID)
}

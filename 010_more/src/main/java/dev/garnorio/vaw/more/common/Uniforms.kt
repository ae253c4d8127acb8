/*
 * Keeps villagers dressed in their profession's uniform headwear. Every 20 ticks, tick decides
 * whether a villager should wear the uniform. It then marks a worn hat for armour rendering, moves
 * it into the inventory outside wearing hours, or puts on one taken from the inventory, the
 * job-site container or a shelf beside the site. rule wraps the same wearer and putOn logic as a
 * Uniform hook. register strips uniform headwear from mobs produced by a conversion.
 */
package dev.garnorio.vaw.more.common

import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.more.logic.uniform.HatHours
import dev.garnorio.vaw.more.logic.uniform.HatOff
import dev.garnorio.vaw.more.profession.MoreProfessions
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.ShelfAccess
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.equipment.Equippable

object Uniforms {
    private const val EVERY_TICKS = 20

    fun register() {
        ServerLivingEntityEvents.MOB_CONVERSION.register { _, converted, _ ->
            takeOff(converted)
        }
    }

    fun rule(uniform: () -> Item): Uniform = object : Uniform {
        override fun wearer(level: ServerLevel, station: BlockPos, stack: ItemStack): LivingEntity? =
            if (stack.`is`(uniform())) Uniforms.wearer(level, station) as LivingEntity? else null

        override fun putOn(wearer: LivingEntity, stack: ItemStack): Boolean =
            wearer is Villager && stack.`is`(uniform()) && Uniforms.putOn(wearer, stack)
    }

    fun tick(villager: Villager, level: ServerLevel) {
        // Adding the entity id spreads villagers across ticks, so they do not all check on the
        // same tick; with id 7 the check runs when tickCount is 13, 33, 53 and so on.
        if ((villager.tickCount + villager.id) % EVERY_TICKS != 0) return
        val head = villager.getItemBySlot(EquipmentSlot.HEAD)
        val profession = MoreProfessions.of(villager)
        val uniform = profession?.uniform?.invoke()
        // A villager whose profession has no uniform loses any uniform item from its head; the
        // slot is simply emptied.
        if (uniform == null) {
            if (MoreProfessions.isUniform(head)) takeOff(villager)
            return
        }
        // Outside wearing hours a worn uniform goes into the inventory, while any other head item
        // stays where it is.
        if (!wearsNow(villager, level, profession.hatOff)) {
            if (head.`is`(uniform)) pocket(villager, head)
            return
        }
        if (head.`is`(uniform)) {
            drawnAsArmour(villager, head)
            return
        }
        // Any other item already on the head is never replaced.
        if (!head.isEmpty) return

        val inventory = villager.inventory
        val carried = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).`is`(uniform) }
        if (carried != null) {
            putOn(villager, inventory.getItem(carried))
            // putOn shrinks the inventory stack in place, so the container is marked changed.
            inventory.setChanged()
            return
        }

        val site = villager.brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null) ?: return
        // Fetching from the job site needs the site to be in the villager's own dimension and
        // WorkService.near to accept the villager at 2.5 from it.
        if (site.dimension() != level.dimension() || !WorkService.near(villager, site.pos(), 2.5)) return
        val stack = takeFrom(level, site.pos()) { it.`is`(uniform) } ?: return
        putOn(villager, stack)
    }

    private fun wearsNow(villager: Villager, level: ServerLevel, off: HatOff): Boolean {
        val working = ErrorIcon.isWorking(villager) ||
            level.environmentAttributes().getValue(EnvironmentAttributes.VILLAGER_ACTIVITY, villager.position()) ==
            Activity.WORK

        // Either the error-icon working state or a WORK activity at the villager's position counts
        // as working for HatHours.
        return HatHours.wears(off, working, villager.isSleeping, level.overworldClockTime)
    }

    private fun pocket(villager: Villager, head: ItemStack) {
        // The hat leaves the head only if addItem returns no remainder, meaning the whole copy
        // fit; otherwise it stays worn.
        if (villager.inventory.addItem(head.copy()).isEmpty) villager.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY)
    }

    /**
     * Only a holder with an empty head and no uniform of its own in the inventory is offered a
     * station hat.
     */
    fun wearer(level: ServerLevel, station: BlockPos): Villager? =
        JobSiteHolders.holder(level, station)?.takeIf { it.getItemBySlot(EquipmentSlot.HEAD).isEmpty && !carriesOwn(it) }

    fun carriesOwn(villager: Villager): Boolean {
        val uniform = MoreProfessions.of(villager)?.uniform?.invoke() ?: return false
        return villager.inventory.items.any { it.`is`(uniform) }
    }

    fun putOn(villager: Villager, hat: ItemStack): Boolean {
        val uniform = MoreProfessions.of(villager)?.uniform?.invoke() ?: return false
        if (!hat.`is`(uniform) || !villager.getItemBySlot(EquipmentSlot.HEAD).isEmpty) return false
        // split(1) takes one item out of the caller's stack, so that stack shrinks by one.
        villager.setItemSlot(EquipmentSlot.HEAD, hat.split(1))
        // A drop chance of zero keeps the worn uniform from dropping when the villager dies.
        villager.setDropChance(EquipmentSlot.HEAD, 0F)
        return true
    }

    /**
     * When a container exists but holds no match, null is returned and the neighbouring shelves
     * are not searched.
     */
    private fun takeFrom(level: ServerLevel, site: BlockPos, matching: (ItemStack) -> Boolean): ItemStack? {
        Containers.at(level, site)?.let { container ->
            val slot = (0 until container.containerSize).firstOrNull { matching(container.getItem(it)) }
                ?: return null
            return container.removeItem(slot, 1).also { container.setChanged() }
        }

        // No container at the site: try the shelves next to it.
        return Direction.entries.asSequence()
            .map { site.relative(it) }
            .firstNotNullOfOrNull { ShelfAccess.take(level, it, 1, false, matching).firstOrNull() }
    }

    private fun drawnAsArmour(villager: Villager, head: ItemStack) {
        val asset = MoreProfessions.of(villager)?.uniformAsset ?: return
        if (villager.type !in VawApi.headwearAsArmourTypes) return
        // An existing matching asset means the item has already been marked, so the head slot is
        // not rewritten on every check.
        if (head.get(DataComponents.EQUIPPABLE)?.assetId()?.orElse(null) == asset) return
        val worn = head.copy()
        worn.set(
            DataComponents.EQUIPPABLE,
            Equippable.builder(EquipmentSlot.HEAD).setAsset(asset).build(),
        )
        villager.setItemSlot(EquipmentSlot.HEAD, worn)
    }

    /**
     * Only uniform items are removed; other headwear on the mob is kept.
     */
    private fun takeOff(mob: Mob) {
        if (MoreProfessions.isUniform(mob.getItemBySlot(EquipmentSlot.HEAD))) {
            mob.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY)
        }
    }
}

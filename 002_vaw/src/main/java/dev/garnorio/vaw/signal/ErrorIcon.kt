/*
 * Keeps at most one floating item display per villager, mounted on it as a passenger, and records
 * which displays this object spawned. Calls to show reuse a live icon and update only its item or
 * lift when these change, or else drop the stale entry and spawn a new display. The icons and
 * lifts maps are keyed by villager UUID, while spawned holds display UUIDs. When onEntityLoad
 * runs, any display tagged as an icon that is not in spawned is discarded.
 */
package dev.garnorio.vaw.signal

import com.mojang.math.Transformation

import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.mixin.DisplayAccessor
import dev.garnorio.vaw.mixin.ItemDisplayAccessor
import dev.garnorio.vaw.world.VawEntityTypes

import java.util.UUID

import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Brightness
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack

import org.joml.Quaternionf
import org.joml.Vector3f

/** Floating item display ridden by a villager as an error icon. */
object ErrorIcon {
    const val TAG = "vaw_error_icon"
    private const val LIFT = 0.45f
    private const val NAMED_LIFT = 0.8f
    /**
     * Entries can outlive their display or its mount, so lookups go through shownIcon, which
     * checks both.
     */
    private val icons = HashMap<UUID, Display.ItemDisplay>()
    private val lifts = HashMap<UUID, Float>()
    private val spawned = HashSet<UUID>()

    fun show(
        villager: Villager,
        level: ServerLevel,
        item: ItemStack,
    ) {
        val existing = shownIcon(villager)
        val lift = liftFor(villager)
        if (existing != null) {
            val display = existing as ItemDisplayAccessor
            val shown = display.vawGetItemStack()
            // Item and components are compared so an equal stack is not written again; stored
            // stacks are copies, so later edits to the caller's stack do not reach the display.
            if (!ItemStack.isSameItemSameComponents(shown, item)) {
                display.vawSetItemStack(item.copy())
            }
            // The lift changes from 0.45 to 0.8 when the villager gains a custom name, and back
            // when it loses it.
            if (lifts[villager.uuid] != lift) {
                (existing as DisplayAccessor).vawSetTransformation(transformation(lift))
                lifts[villager.uuid] = lift
            }
            return
        }

        // Reached with no live icon, so this drops any stale entry and discards its display if one
        // is still tracked.
        clear(villager)
        val icon = VawEntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.TRIGGERED) ?: return
        icon.addTag(TAG)
        val item_ = icon as ItemDisplayAccessor
        item_.vawSetItemStack(item.copy())
        item_.vawSetItemTransform(ItemDisplayContext.GUI)
        val display = icon as DisplayAccessor
        display.vawSetBillboardConstraints(Display.BillboardConstraints.CENTER)
        display.vawSetTransformation(transformation(lift))
        display.vawSetBrightnessOverride(Brightness.FULL_BRIGHT)
        // The icon starts at the top of the villager's bounding box.
        icon.snapTo(villager.x, villager.y + villager.bbHeight, villager.z)
        // Registered before addFreshEntity, so if onEntityLoad runs for this new display, it keeps
        // it.
        spawned += icon.uuid
        // If either adding or mounting fails, tracking is undone and the display is discarded, so
        // no unmounted icon is left behind.
        if (level.addFreshEntity(icon) && icon.startRiding(villager)) {
            icons[villager.uuid] = icon
            lifts[villager.uuid] = lift
        } else {
            spawned -= icon.uuid
            icon.discard()
        }
    }

    private fun liftFor(villager: Villager): Float = if (villager.hasCustomName()) NAMED_LIFT else LIFT

    // Raised by the lift, turned half a turn around Y and scaled to half size.
    private fun transformation(lift: Float): Transformation =
        Transformation(
            Vector3f(0f, lift, 0f),
            Quaternionf().rotateY(Math.PI.toFloat()),
            Vector3f(0.5f, 0.5f, 0.5f),
            Quaternionf(),
        )

    /** The mod's villager type or any type listed in `VawApi.errorIconTypes`, and only while working. */
    fun allowedFor(villager: Villager): Boolean =
        (
            villager.type == VawEntityTypes.VILLAGER ||
                villager.type in VawApi.errorIconTypes
        ) &&
            isWorking(villager)

    fun isWorking(villager: Villager): Boolean = villager.brain.isActive(Activity.WORK)

    fun clear(villager: Villager) {
        lifts.remove(villager.uuid)
        icons.remove(villager.uuid)?.let {
            spawned -= it.uuid
            it.discard()
        }
    }

    /**
     * Unlike clear, this leaves the display in the world; once its UUID leaves spawned,
     * onEntityLoad discards it the next time it loads.
     */
    fun forget(villager: Villager) {
        lifts.remove(villager.uuid)
        icons.remove(villager.uuid)?.let { spawned -= it.uuid }
    }

    fun shownIcon(villager: Villager): Display.ItemDisplay? =
        icons[villager.uuid]?.takeIf { !it.isRemoved && it.vehicle === villager }

    fun isIcon(entity: Entity): Boolean = entity is Display.ItemDisplay && entity.entityTags().contains(TAG)

    fun onEntityLoad(entity: Entity) {
        if (isIcon(entity) && entity.uuid !in spawned) entity.discard()
    }

    /**
     * Only the in-memory state is dropped, so tagged displays still in the world are discarded by
     * onEntityLoad when they next load.
     */
    fun reset() {
        icons.clear()
        lifts.clear()
        spawned.clear()
    }
}

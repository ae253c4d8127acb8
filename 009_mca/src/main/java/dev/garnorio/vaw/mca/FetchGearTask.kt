/*
 * Sends a guard to an armory for missing kit pieces and moves them into its inventory. choose asks
 * GuardKit what the guard lacks and lists armories within 48 blocks for the guard's profession
 * key. It reports to GuardNeeds the needs that no armory can fill, then targets the first armory
 * that stocks any missing piece. arrive takes up to need.take pieces per need while a free slot
 * remains. If anything was taken, it clears the WEARS_ARMOR memory and awards progress.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.ArmoryView
import dev.garnorio.vaw.api.VawApi
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.MemoryModuleTypeMCA
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack

class FetchGearTask : GuardErrand<ArmoryView>() {

    override fun checkExtraStartConditions(level: ServerLevel, guard: VillagerEntityMCA): Boolean {
        // This runs on every start check, before the base condition, so a villager that is not a
        // guard or is off duty is passed to GuardNeeds.offDuty.
        if (!guard.isGuard || !GuardNeeds.onDuty(guard)) GuardNeeds.offDuty(guard)
        if (guard.isGuard && ARMOUR.all { !guard.getItemBySlot(it).isEmpty }) {
            Progress.award(level, Progress.SUITED_UP, guard)
        }
        return super.checkExtraStartConditions(level, guard)
    }

    override fun choose(level: ServerLevel, guard: VillagerEntityMCA): ArmoryView? {
        val access = VawApi.armoryAccess ?: return null
        val missing = GuardKit.missing(guard, guard.inventory.items)
        if (missing.isEmpty()) {
            GuardNeeds.checked(guard, missing)
            return null
        }
        val job = BuiltInRegistries.VILLAGER_PROFESSION.getKey(guard.villagerData.profession().value())
            .toString()
        val armories = access.armoriesFor(level, job, guard.blockPosition(), 48)
            .map { it to it.contents() }
        // Unmet needs are reported before the free-slot check, so they are recorded even when the
        // guard cannot carry anything back.
        GuardNeeds.checked(guard, missing.filter { need ->
            armories.none { (_, stock) -> stock.any(need.fits) }
        })
        // No free slot to carry anything back.
        if (guard.inventory.items.none(ItemStack::isEmpty)) return null
        return armories.firstOrNull { (_, stock) ->
            stock.any { stack -> missing.any { need -> need.fits(stack) } }
        }?.first
    }

    override fun where(target: ArmoryView): BlockPos = target.pos

    override fun arrive(guard: VillagerEntityMCA, target: ArmoryView) {
        val inventory = guard.inventory
        var equipped = false
        for (need in GuardKit.missing(guard, inventory.items)) {
            // Free space is checked once per need, not per piece, so with take 3 all three pieces
            // are attempted after a single check.
            if (inventory.items.none(ItemStack::isEmpty)) break
            for (taken in 0 until need.take) {
                val piece = target.takeOne(need.fits)
                if (piece.isEmpty) break
                inventory.addItem(piece)
                equipped = true
            }
        }
        if (equipped) guard.brain.eraseMemory(MemoryModuleTypeMCA.WEARS_ARMOR)
        val server = guard.level() as? ServerLevel ?: return
        if (equipped) {
            Progress.award(server, Progress.ON_GUARD, guard) {
                VawApi.advancements?.workerAt(server, target.pos)
            }
        }
    }

    private companion object {
        val ARMOUR = listOf(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
        )
    }
}

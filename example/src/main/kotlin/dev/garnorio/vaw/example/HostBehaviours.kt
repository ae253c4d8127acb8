package dev.garnorio.vaw.example

import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.brain.tasks.EquipmentTask
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.behavior.GoToPotentialJobSite
import net.minecraft.world.entity.ai.behavior.SleepInBed
import net.minecraft.world.entity.ai.behavior.TradeWithVillager
import net.minecraft.world.entity.ai.behavior.VillagerMakeLove
import net.minecraft.world.entity.ai.sensing.HurtBySensor
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack

/** The host's villagers' [SleepInBed], with the hooks the mods' mixins inject ([Injected]). */
class HostSleepInBed : SleepInBed() {
    override fun checkExtraStartConditions(level: ServerLevel, body: LivingEntity): Boolean =
        Injected.sleepInBedHead.none { it(level, body) } &&
            super.checkExtraStartConditions(level, body) && Injected.sleepInBedReturn.none { it(level, body) }

    override fun start(level: ServerLevel, body: LivingEntity, now: Long) {
        super.start(level, body, now)
        Injected.sleepInBedStartTail.forEach { it(body) }
    }
}

/** The host's villagers' [VillagerMakeLove], with the hooks the mods' mixins inject. */
class HostVillagerMakeLove : VillagerMakeLove() {
    override fun checkExtraStartConditions(level: ServerLevel, villager: Villager): Boolean =
        Injected.makeLoveHead.none { it(villager) } && super.checkExtraStartConditions(level, villager)
}

/** The host's villagers' [TradeWithVillager], with the hooks the mods' mixins inject. */
class HostTradeWithVillager : TradeWithVillager() {
    override fun checkExtraStartConditions(level: ServerLevel, villager: Villager): Boolean =
        Injected.tradeHead.none { it(villager) } && super.checkExtraStartConditions(level, villager)
}

/** The host's villagers' [GoToPotentialJobSite], with the hooks the mods' mixins inject. */
class HostGoToPotentialJobSite : GoToPotentialJobSite(0.5f) {
    override fun tick(level: ServerLevel, villager: Villager, now: Long) {
        super.tick(level, villager, now)
        Injected.goToPotentialJobSiteTickTail.forEach { it(level, villager, this, now) }
    }
}

/** The host's villagers' [HurtBySensor], with the hooks the mods' mixins inject. */
class HostHurtBySensor : HurtBySensor() {
    override fun doTick(level: ServerLevel, body: LivingEntity) {
        super.doTick(level, body)
        Injected.hurtBySensorTail.forEach { it(level, body) }
    }
}

/** An MCA guard's [EquipmentTask], its calls of the guard's `setItemSlot` wrapped as the mods' mixins wrap them. */
class HostEquipmentTask : EquipmentTask() {
    override fun setItemSlot(villager: VillagerEntityMCA, slot: EquipmentSlot, stack: ItemStack) =
        super.setItemSlot(villager, slot, Injected.equipmentTaskSetItemSlot.fold(stack) { set, wrap -> wrap(villager, slot, set) })
}

/** A host villager's food level (the game's protected `Villager.foodLevel`): the world file sets it, the output shows it. */
interface Fed {
    var food: Int
}

package dev.garnorio.vaw.brain

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.signal.ErrorIcon

import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession

/**
 * Checks deciding how farmers driven by this mod differ from vanilla behaviour.
 */
object FarmerHooks {

    /** True when this villager's profession is this mod's farmer and it is currently bound. */
    @JvmName("drivenByThisMod")
    fun drivenByThisMod(villager: Villager): Boolean {
        // A villager that is not a farmer is never driven by this mod, whatever its binding.
        if (BindingService.professionOf(villager) != Profession.FARMER) return false
        return BindingService.current(villager) is Binding.Bound
    }

    /**
     * True when this villager must not share food.
     *
     * Applies to farmers driven by this mod while working, or when their
     * interaction target is a vanilla farmer or a villager wanting no more food.
     */
    @JvmName("sharesNoFood")
    fun sharesNoFood(villager: Villager): Boolean {
        if (!drivenByThisMod(villager)) return false
        // Working wins over any interaction target.
        if (ErrorIcon.isWorking(villager)) return true
        // A missing or non-villager target leaves food sharing allowed.
        val target = villager.brain.getMemory(MemoryModuleType.INTERACTION_TARGET).orElse(null) as? Villager
            ?: return false
        // A farmer target, or one wanting no more food, blocks sharing.
        return target.villagerData.profession().`is`(VillagerProfession.FARMER)
            || !target.wantsMoreFood()
    }

    /**
     * True when this villager must not pick anything up: it is driven by this
     * mod and not currently working.
     */
    @JvmName("picksUpNothing")
    fun picksUpNothing(villager: Villager): Boolean =
        drivenByThisMod(villager) && !ErrorIcon.isWorking(villager)
}

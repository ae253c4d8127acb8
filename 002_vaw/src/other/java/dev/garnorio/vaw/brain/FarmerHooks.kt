package dev.garnorio.vaw.brain

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Tells other code whether this mod, and not vanilla behaviour, is running a bound farmer.
 */
object FarmerHooks {
    /** True when the villager is a farmer whose current binding is bound. */
    fun drivenByThisMod(villager: Villager): Boolean =
        BindingService.professionOf(villager) == Profession.FARMER &&
            BindingService.current(villager) is Binding.Bound
}

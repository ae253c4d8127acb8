package dev.garnorio.vaw.addon

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/**
 * An add-on that steps its own villagers; dispatched before the core's loops.
 */
@AddOnApi
interface Driver {
    /** Steps [villager] if this family owns them; true when stepped. */
    fun onServerAiStep(villager: Villager, level: ServerLevel): Boolean

    /** Whether this driver handles [villager]. */
    fun has(villager: Villager): Boolean
}

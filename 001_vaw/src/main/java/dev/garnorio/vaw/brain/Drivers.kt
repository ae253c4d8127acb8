/*
 * Reports whether any drive currently claims a villager, so callers can check one place instead of
 * asking each drive separately.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOns
import dev.garnorio.vaw.school.Schooling
import dev.garnorio.vaw.world.Transport
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/** Every drive that can currently hold a villager, asked in one place. */
object Drivers {
    /**
     * Short-circuits on the first drive that claims the villager and returns false only when every
     * check says no.
     */
    fun hasVillager(
        villager: Villager,
        level: ServerLevel,
    ): Boolean =
        Infirmary.has(villager) ||
            WorkService.has(villager) ||
            ToolsToStorage.target(villager) != null ||
            Haulers.target(villager) != null ||
            ChildErrands.target(villager) != null ||
            Transport.held(level, villager) != null ||
            Schooling.has(villager) ||
            AddOns.drives(villager)
}

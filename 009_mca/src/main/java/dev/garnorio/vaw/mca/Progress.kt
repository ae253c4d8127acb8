/*
 * Names advancement identifiers in the vaw_mca namespace and forwards awards to
 * VawApi.advancements, doing nothing when that is null.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.VawApi
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

object Progress {

    val ON_GUARD: Identifier = id("military/on_guard")
    val SUITED_UP: Identifier = id("military/suited_up")
    val SPOILS: Identifier = id("military/spoils")
    val PATCHED_UP: Identifier = id("healing/patched_up")

    /**
     * other is passed on as an uncalled lambda, so any second villager is found only if the
     * receiver calls it; the default gives null.
     */
    fun award(level: ServerLevel, advancement: Identifier, guard: Villager, other: () -> Villager? = { null }) {
        VawApi.advancements?.award(level, advancement, guard, other)
    }

    private fun id(path: String): Identifier = Identifier.fromNamespaceAndPath("vaw_mca", path)
}

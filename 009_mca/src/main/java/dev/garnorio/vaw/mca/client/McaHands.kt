package dev.garnorio.vaw.mca.client

import dev.garnorio.vaw.client.WorkingTools
import net.conczin.mca.client.render.VillagerRenderState
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.npc.villager.Villager

/** The item a working MCA villager holds, as the core shows it in a vanilla villager's hand. */
object McaHands {
    /** Puts the stack [WorkingTools] would show onto MCA's render state. */
    fun extract(entity: Mob, state: VillagerRenderState) {
        // The swing is taken as of the latest tick; MCA's extraction passes no partial tick on.
        if (entity is Villager) WorkingTools.extract(entity, state, 1f)
    }
}

package dev.garnorio.vaw.brain

import dev.garnorio.vaw.api.ArmoryAccess
import dev.garnorio.vaw.api.ArmoryView
import dev.garnorio.vaw.binding.GuardProviders
import dev.garnorio.vaw.data.VawData
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack

/**
 * [ArmoryAccess] implementation: serves a guard type the armories of the
 * professions registered as its suppliers.
 */
object GuardArmories : ArmoryAccess {

    /**
     * Armories within [range] of [from] whose makers supply [guardType],
     * nearest first. Empty when no guard provider is registered or the type
     * has no supplier entry.
     */
    override fun armoriesFor(level: ServerLevel, guardType: String, from: BlockPos, range: Int): List<ArmoryView> {
        if (!GuardProviders.registered()) return emptyList()
        // When several entries name the same guard type, the last one wins.
        val entry = VawData.GUARD_SUPPLIERS.entries.values
            .lastOrNull { it.guardType == guardType } ?: return emptyList()
        val makers = entry.suppliers.toSet()
        val now = level.gameTime
        val stations = Stations.armories(level, from, range, now, makers)
            .distinct().sortedBy { it.pos.distSqr(from) }
        return stations.map { View(level, it) }
    }

    private class View(private val level: ServerLevel, private val armory: Armory) : ArmoryView {
        override val pos: BlockPos get() = armory.pos
        /**
         * Empty stacks are dropped and the rest copied, so changing the returned stacks leaves the
         * armory as it was.
         */
        override fun contents(): List<ItemStack> =
            (Armories.contents(level, armory) ?: emptyList()).filter { !it.isEmpty }.map { it.copy() }

        override fun takeOne(wanted: (ItemStack) -> Boolean): ItemStack =
            Armories.takeOne(level, armory, wanted)
    }
}

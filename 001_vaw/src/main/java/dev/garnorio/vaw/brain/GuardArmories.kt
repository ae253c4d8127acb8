package dev.garnorio.vaw.brain

import dev.garnorio.vaw.api.ArmoryAccess
import dev.garnorio.vaw.api.ArmoryView
import dev.garnorio.vaw.binding.GuardProviders
import dev.garnorio.vaw.data.VawData
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack

/**
 * Exposes the village's armories to guards: only the armories kept by the professions listed
 * as suppliers for a guard type.
 */
object GuardArmories : ArmoryAccess {

    override fun armoriesFor(level: ServerLevel, guardType: String, from: BlockPos, range: Int): List<ArmoryView> {
        // Without registered guard providers, no guard sees any armory.
        if (!GuardProviders.registered()) return emptyList()
        // The supplying professions of the last entry for this guard type; an unlisted type gets no armory.
        val sources = VawData.GUARD_SUPPLIERS.entries.values.lastOrNull { it.guardType == guardType }?.suppliers
            ?: return emptyList()
        val makers = sources.toSet()
        // Repeats are dropped and the nearest armory comes first. Squared distance gives the same
        // order as distance.
        return Stations.armories(level, from, range, level.gameTime, makers)
            .distinct()
            .sortedBy { it.pos.distSqr(from) }
            .map { View(level, it) }
    }

    /** A read-and-take view of one armory. */
    private class View(private val level: ServerLevel, private val armory: Armory) : ArmoryView {

        override val pos: BlockPos get() = armory.pos

        /**
         * Empty slots are dropped and copies returned, so changing them leaves the armory's stacks
         * untouched.
         */
        override fun contents(): List<ItemStack> =
            Armories.contents(level, armory).orEmpty().filterNot { it.isEmpty }.map { it.copy() }

        override fun takeOne(wanted: (ItemStack) -> Boolean): ItemStack =
            Armories.takeOne(level, armory, wanted)
    }
}

/*
 * install adds the three errands only for villagers that are guards, under Activity.CORE with
 * empty memory requirement sets.
 */
package dev.garnorio.vaw.mca

import com.google.common.collect.ImmutableList
import com.mojang.datafixers.util.Pair
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.world.entity.ai.Brain
import net.minecraft.world.entity.schedule.Activity

/** Adds the healing, gear-fetching and loot-delivery tasks to a guard's core activity. */
object GuardBrains {

    private const val GEAR = 1
    private const val LOOT = 2

    fun install(villager: VillagerEntityMCA, brain: Brain<*>) {
        if (!villager.isGuard) return
        // The first value of each pair is its priority: HealTask and FetchGearTask share 1, and
        // DeliverLootTask uses 2.
        brain.addActivity(
            Activity.CORE,
            ImmutableList.of(
                Pair.of(GEAR, HealTask()),
                Pair.of(GEAR, FetchGearTask()),
                Pair.of(LOOT, DeliverLootTask()),
            ),
            emptySet(),
            emptySet(),
        )
    }
}

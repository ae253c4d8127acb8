package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.item.ItemKind

import net.minecraft.core.BlockPos

/**
 * An arrival that put [count] of [item] into the station at [station]
 */
data class IntoStation(val station: BlockPos, val item: ItemKind, val count: Int) : Arrival

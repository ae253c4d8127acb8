package dev.garnorio.vaw.brain

import net.minecraft.core.BlockPos

/** Where to fish: stand [stand], cast along [water]. */
data class FishingSpot(val stand: BlockPos, val water: BlockPos)

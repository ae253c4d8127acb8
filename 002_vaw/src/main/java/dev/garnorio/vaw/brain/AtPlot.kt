package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.crop.FarmStep
import net.minecraft.core.BlockPos

/** Standing at the plot [ground], working [step]. */
data class AtPlot(val ground: BlockPos, val step: FarmStep) : Arrival

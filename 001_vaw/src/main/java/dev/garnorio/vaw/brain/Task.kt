package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOnApi
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.world.item.ItemStack

/** The current task in the AI's loop. What it's doing. */
@AddOnApi
sealed interface Task {
  /** Walking toward [target], finishing with [arrival]. */
  data class Walk(
    val target: BlockPos,
    val arrival: Arrival,
    // when the walk started.
    val startedAt: Long,
  ) : Task

  /** Making [result], done at [until]. */
  data class Make(
    val until: Long,
    // the resulting item.
    val result: ItemStack,
    val asTool: Boolean,
    val consume: () -> Boolean,
  ) : Task

  /** Fishing at [spot]. */
  data class Fish(val spot: FishingSpot, val nextCatch: Long) : Task

  /** Following [animal], finishing with [arrival]. */
  data class Follow(
    val animal: UUID, val arrival: Arrival, val startedAt: Long, val meet: Boolean = false,
    val patience: Int? = null,
  ) : Task

  /** Waiting until [until], standing at [at]. */
  data class Wait(
    val until: Long, val at: BlockPos,
    val exact: Boolean = false,
  ) : Task
}

package dev.garnorio.vaw.brain

import net.minecraft.core.BlockPos
import net.minecraft.world.item.ItemStack
import java.util.UUID

/** A unit of work the brain runs. */
sealed interface Task {
  /** Walk to a block and act on arrival. */
  data class Walk(
    val target: BlockPos,
    val arrival: Arrival,
    val startedAt: Long,
  ) : Task

  /** Make an item until the given time. */
  data class Make(
    val until: Long,
    val result: ItemStack,
    val asTool: Boolean,
    val consume: () -> Boolean,
  ) : Task

  /** Fish at a spot. */
  data class Fish(
    val spot: FishingSpot,
    val nextCatch: Long,
  ) : Task

  /** Follow an animal and act on arrival. */
  data class Follow(
    val animal: UUID,
    val arrival: Arrival,
    val startedAt: Long,
  ) : Task

  /** Wait at a position until the given time. */
  data class Wait(
    val until: Long,
    val at: BlockPos,
    val exact: Boolean = false,
  ) : Task
}

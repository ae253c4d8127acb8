package dev.garnorio.vaw.brain

import dev.garnorio.vaw.config.CoreConfig

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.PathNavigationRegion
import net.minecraft.world.level.pathfinder.NodeEvaluator
import net.minecraft.world.level.pathfinder.Path
import net.minecraft.world.level.pathfinder.PathFinder
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator

/** Path reachability checks and day counting. */
object Reach {
    /**
     * Ticks per day, so a clock time of 50000 gives day 2.
     */
    private const val DAY = 24000L
    private const val REACH = 2
    private const val REGION_MARGIN = 8

    // Search node budget per block of deposit range.
    private const val NODES_PER_BLOCK = 16

    /**
     * Can [villager] path to [target] within the deposit range?
     *
     * `null` when the villager is not on the ground or no path was found.
     */
    fun check(villager: Villager, target: BlockPos): Boolean? {
        if (!villager.onGround()) return null
        val own: NodeEvaluator = villager.getNavigation().getNodeEvaluator()
        // A separate evaluator copies the villager's door and float settings, so the check paths
        // like the villager without using its own navigation's evaluator.
        val evaluator: WalkNodeEvaluator = WalkNodeEvaluator()
        evaluator.setCanPassDoors(own.canPassDoors())
        evaluator.setCanOpenDoors(own.canOpenDoors())
        evaluator.setCanFloat(own.canFloat())

        val range: Int = CoreConfig[CoreConfig.DEPOSIT_RANGE].toInt()
        val from: BlockPos = villager.blockPosition()
        // The region reaches eight blocks past the range on each side; a range of 16 covers -24 to
        // +24 around the villager.
        val radius: Int = range + REGION_MARGIN
        val region: PathNavigationRegion = PathNavigationRegion(
            villager.level(),
            from.offset(-radius, -radius, -radius),
            from.offset(radius, radius, radius),
        )
        // The node budget grows with range: 16 blocks give 256 nodes.
        val path: Path? = PathFinder(evaluator, range * NODES_PER_BLOCK)
            .findPath(region, villager, setOf(target), range.toFloat(), REACH, 1f)
        // A path that stops short gives false, not null.
        return path?.canReach()
    }

    /** The current day number from the level's clock. */
    fun day(level: ServerLevel): Long = level.defaultClockTime / DAY
}

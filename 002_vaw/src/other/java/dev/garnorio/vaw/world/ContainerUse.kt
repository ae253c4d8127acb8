package dev.garnorio.vaw.world

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.ContainerUser
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.state.properties.ChestType
import java.util.UUID

/**
 * Which containers a user is holding open. A container counts as opened by its user while the
 * user keeps using it or stands at it, and is closed again once that stops.
 */
object ContainerUse {

    /** How long a container stays open after the last call to [opened]. */
    private const val OPEN_TICKS = 40L

    /** The longest anyone holds a container open, however it is used. */
    private const val MAX_OPEN_TICKS = 300L

    /** Standing this close to the container, a user keeps it open. */
    const val INTERACTION_RANGE = 4.0

    // One user holding one container open.
    private class Hold(
        val user: LivingEntity,
        val level: ServerLevel,
        val pos: BlockPos,
        /** Both halves of a double chest: looking inside one is looking at all of it. */
        val covers: List<BlockPos>,
        var until: Long,
        /** When the hold ends regardless of use. */
        val deadline: Long
    )

    /**
     * The key is the position the user asked for. Opening each half of a double chest gives two
     * holds, while hasOpen matches either half through covers.
     */
    private val holds = HashMap<Pair<UUID, BlockPos>, Hold>()

    private fun covered(level: ServerLevel, pos: BlockPos): List<BlockPos> {
        val state = level.getBlockState(pos)
        /**
         * Both halves of a double chest are covered, so hasOpen answers the same for either one.
         */
        return if (state.block is ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            listOf(pos, pos.relative(ChestBlock.getConnectedDirection(state)))
        } else listOf(pos)
    }

    /**
     * Returns the container at [pos] for [user] and keeps it open for at least [OPEN_TICKS]
     * more. A hold already in place is only extended.
     */
    fun opened(level: ServerLevel, pos: BlockPos, user: LivingEntity): Container? {
        val container = Containers.at(level, pos) ?: return null
        val key = user.uuid to pos
        val existing = holds[key]
        if (existing != null) {
            // Only until moves here. The deadline set at the first open stays, so even constant
            // use ends the hold MAX_OPEN_TICKS after it began.
            existing.until = level.gameTime + OPEN_TICKS
            return container
        }
        // Only a ContainerUser can be counted as opening the container.
        val asUser = user as? ContainerUser ?: return container
        holds[key] = Hold(
            user, level, pos, covered(level, pos),
            level.gameTime + OPEN_TICKS, level.gameTime + MAX_OPEN_TICKS
        )
        // startOpen is called once per new hold and paired with the single stopOpen in tick() when
        // the hold ends.
        container.startOpen(asUser)
        return container
    }

    /** Whether [user] is currently holding open the container at [pos] (either half of a double chest). */
    fun hasOpen(user: LivingEntity, pos: BlockPos): Boolean =
        holds.values.any { it.user.uuid == user.uuid && pos in it.covers }

    /**
     * Closes the containers whose holds have ended: the user died or left the level, the
     * deadline passed, or it neither used the container recently nor stands at it.
     */
    fun tick() {
        if (holds.isEmpty()) return
        val entries = holds.values.iterator()
        while (entries.hasNext()) {
            val hold = entries.next()
            // Time is read from the hold's own level, since holds from different levels share this
            // map.
            val now = hold.level.gameTime
            // Standing at the container keeps it open even after the last use runs out.
            val standingThere =
                hold.user.distanceToSqr(hold.pos.x + 0.5, hold.pos.y + 0.5, hold.pos.z + 0.5) <= 4.0 * 4.0
            val keep = hold.user.isAlive && hold.user.level() === hold.level &&
                now < hold.deadline && (now < hold.until || standingThere)
            if (keep) continue
            entries.remove()
            val user = hold.user as? ContainerUser ?: continue
            // The container may be gone by now; there is nothing left to close.
            val container = Containers.at(hold.level, hold.pos) ?: continue
            container.stopOpen(user)
        }
    }

    fun clear() {
        holds.clear()
    }
}

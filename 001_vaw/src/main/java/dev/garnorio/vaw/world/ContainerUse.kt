package dev.garnorio.vaw.world

import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.ContainerUser
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.entity.BarrelBlockEntity
import net.minecraft.world.level.block.entity.ChestBlockEntity
import net.minecraft.world.level.block.state.properties.ChestType

/**
 * Keeps track of which living users hold which containers open, and closes
 * them again once the user leaves, dies or runs out of time.
 */
object ContainerUse {

    /** How long a container stays open after the last call to [opened]. */
    private const val OPEN_TICKS = 40L

    /** Distance within which a user keeps a container open past [OPEN_TICKS]. */
    const val INTERACTION_RANGE = 4.0

    /** The most ticks a container may be held at all. */
    private const val MAX_OPEN_TICKS = 300L

    /**
     * A hold's until moves forward on every repeat open, but its deadline stays fixed. Opened at
     * game time 100, it lasts past 140 only while the user stays near, and never past 400.
     */
    private class Hold(
        val user: LivingEntity,
        val level: ServerLevel,
        val pos: BlockPos,
        /** Every position the hold touches: both halves of a double chest. */
        val covers: List<BlockPos>,
        var until: Long,
        /** Hard limit set from [MAX_OPEN_TICKS]; never extended. */
        val deadline: Long,
    )

    /**
     * Keyed by user and position, so a repeat open by the same user only extends the hold.
     * Different users each keep their own hold.
     */
    private val holds = HashMap<Pair<UUID, BlockPos>, Hold>()

    /** A released chest whose closed lid is announced to nearby players once [due] is reached. */
    private class Shut(val level: ServerLevel, val pos: BlockPos, val due: Int)

    private val shutting = ArrayList<Shut>()

    /** Block event type that carries a chest's open count. */
    private const val LID_EVENT = 1

    /** Both halves of a chest when it is a double; otherwise just the position. */
    private fun covered(level: ServerLevel, pos: BlockPos): List<BlockPos> {
        val state = level.getBlockState(pos)
        // Anything that is not a chest, or is a single chest, covers just its own position.
        if (state.block !is ChestBlock || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return listOf(pos)
        return listOf(pos, pos.relative(ChestBlock.getConnectedDirection(state)))
    }

    /** The container at a position, opened for the user when it can hold containers
     *  open; a hold it already has is only extended. */
    fun opened(level: ServerLevel, pos: BlockPos, user: LivingEntity): Container? {
        val container = Containers.at(level, pos) ?: return null
        val key = user.uuid to pos
        holds[key]?.let {
            // Already held: extend the hold instead of calling startOpen again.
            it.until = level.gameTime + OPEN_TICKS
            return container
        }
        // A user that is not a ContainerUser gets the container but no hold, so nothing will
        // release it later.
        val player = user as? ContainerUser ?: return container

        holds[key] = Hold(user, level, pos, covered(level, pos), level.gameTime + OPEN_TICKS, level.gameTime + MAX_OPEN_TICKS)
        container.startOpen(player)
        return container
    }

    /** Opens every container in the list and joins them into one. */
    fun opened(level: ServerLevel, positions: List<BlockPos>, user: LivingEntity): Container? {
        // A null first container makes the whole result null. Later positions that yield nothing
        // are dropped from the join.
        val container = opened(level, positions.firstOrNull() ?: return null, user) ?: return null
        return Containers.joined(listOf(container) + positions.drop(1).mapNotNull { opened(level, it, user) })
    }

    /** Whether the user holds open a container covering this position. */
    fun hasOpen(user: LivingEntity, pos: BlockPos): Boolean = holds.values.any { it.user.uuid == user.uuid && pos in it.covers }

    /** Releases holds whose user died, changed level, walked off or ran out of time.
     *  Call once a tick. */
    fun tick() {
        if (shutting.isNotEmpty()) tellShut()
        if (holds.isEmpty()) return
        val iterator = holds.values.iterator()
        while (iterator.hasNext()) {
            val hold = iterator.next()
            val now = hold.level.gameTime

            // Squared distance to the block centre, so a range of 4 compares against 16.
            val near = hold.user.distanceToSqr(hold.pos.x + 0.5, hold.pos.y + 0.5, hold.pos.z + 0.5) <= INTERACTION_RANGE * INTERACTION_RANGE
            val keep = hold.user.isAlive
                && hold.user.level() === hold.level
                && now < hold.deadline
                && (now < hold.until || near)
            if (!keep) {
                iterator.remove()
                release(hold)
            }
        }
    }

    private fun release(hold: Hold) {
        val level = hold.level
        // The hold is already removed, so a container in an unloaded position gets no close at
        // all.
        if (!level.isLoaded(hold.pos)) return
        var closed = false
        // Both the recorded halves and the current ones: the chest may have changed shape since.
        for (pos in (hold.covers + covered(level, hold.pos)).distinct()) {
            if (!level.isLoaded(pos)) continue
            when (val be = level.getBlockEntity(pos)) {
                is ChestBlockEntity -> {
                    be.recheckOpen()
                    // The lid event is queued for the next server tick rather than sent now, and
                    // only if the recount then finds no openers.
                    shutting += Shut(level, pos, level.server.tickCount + 1)
                    closed = true
                }
                is BarrelBlockEntity -> { be.recheckOpen(); closed = true }
            }
        }
        // Only chests and barrels count as closed here. Any other container is told through
        // stopOpen.
        if (closed) return
        // Nothing recounted its openers: tell the container directly.
        (hold.user as? ContainerUser)?.let { Containers.at(level, hold.pos)?.stopOpen(it) }
    }

    /** Sends the lid event for released chests that nobody else has open. */
    private fun tellShut() {
        val iterator = shutting.iterator()
        while (iterator.hasNext()) {
            val shut = iterator.next()
            // Entries that are not yet due stay queued for a later tick.
            if (shut.level.server.tickCount < shut.due) continue
            iterator.remove()
            val (level, pos) = shut.level to shut.pos
            // A position that is unloaded or no longer a chest is dropped without any packet.
            if (!level.isLoaded(pos) || level.getBlockEntity(pos) !is ChestBlockEntity) continue
            // Someone else still has it open, so the lid stays up for nearby players.
            if (ChestBlockEntity.getOpenCount(level, pos) != 0) continue
            val packet = ClientboundBlockEventPacket(pos, level.getBlockState(pos).block, LID_EVENT, 0)
            for (player in level.chunkSource.chunkMap.getPlayers(ChunkPos.containing(pos), false)) {
                player.connection.send(packet)
            }
        }
    }

    /**
     * Drops every hold and pending lid event without closing or announcing anything.
     */
    fun clear() {
        holds.clear()
        shutting.clear()
    }
}

package dev.garnorio.vaw.afterwork.evening

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.state.properties.BedPart
import java.util.UUID

/**
 * Candles at a villager's bedside.
 *
 * Once a night a villager lights the candles beside his home bed and waits there a while,
 * then puts them out again and goes to sleep.
 */
object Bedside {
    /** When a villager's bedside candles were lit, and on which night. */
    private class Lit(
        /** The night, counted in whole days of overworld clock time. */
        val night: Long,
        /** The game time the candles were lit; [DONE] once they have been put out for this night. */
        val at: Long,
    )

    /**
     * Entries stay until forget or clear; one left from an earlier night counts as none and is
     * overwritten.
     */
    private val lit = HashMap<UUID, Lit>()

    /** How long a villager waits beside his lit candles before he puts them out. */
    private const val LIT_TICKS = 3 * 20L

    /** Nothing more can come of this night. */
    private const val DONE = Long.MIN_VALUE

    /** Forgets every villager's candles. */
    fun clear() = lit.clear()

    /** Forgets one villager's candles. */
    fun forget(villager: UUID) {
        lit -= villager
    }

    /**
     * Whether this villager should wait beside his bed while its candles burn.
     *
     * The first time in a night the candles are lit; once [LIT_TICKS] have passed they are put out.
     *
     * @return `true` if he should stand where he is until it has run out,
     *   `false` if he should just go and sleep.
     */
    fun waits(level: ServerLevel, villager: Villager): Boolean {
        // Babies light no candles.
        if (villager.isBaby) return false

        val (bed, other) = bedOf(level, villager) ?: return false

        // Whole days of clock time, e.g. 50000 gives night 2; floorDiv puts a negative time in the
        // night below, so -1 gives -1, not 0.
        val night = Math.floorDiv(level.overworldClockTime, 24000L)
        val now = level.gameTime
        // An entry from an earlier night is ignored, so the candles are lit again each new night.
        val found = lit[villager.uuid]?.takeIf { it.night == night }
        if (found == null) {
            // No candles beside this bed: go straight to sleep.
            val lights = EveningLights.bedside(level, bed, other)
            // Nothing is stored here, so each later call looks for candles again.
            if (lights.isEmpty()) return false

            for (it in lights) EveningLights.lightUp(level, it, villager)
            lit[villager.uuid] = Lit(night, now)
            return true
        }

        // Once put out, he goes straight to sleep for the rest of this night.
        if (found.at == DONE) return false
        // Lit at 1000, he waits while now is below 1060.
        if (now - found.at < LIT_TICKS) return true

        // Time is up: put the candles out and be done for this night.
        for (it in EveningLights.bedside(level, bed, other)) EveningLights.goOut(level, it, villager)
        lit[villager.uuid] = Lit(night, DONE)
        return false
    }

    /**
     * Resolves a villager's home into its two halves.
     *
     * @return `null` if he lives nowhere in [level] or his bed is no bed,
     *   otherwise the bed block of his home and the other half of that bed.
     */
    fun bedOf(level: ServerLevel, villager: Villager): Pair<BlockPos, BlockPos>? {
        // No HOME memory means no bed.
        val home = villager.brain.getMemory(MemoryModuleType.HOME).orElse(null) ?: return null
        // A home in another dimension is no bed here.
        if (home.dimension() != level.dimension()) return null

        val bed = home.pos()
        val state = level.getBlockState(bed)
        if (state.block !is BedBlock) return null

        val facing = state.getValue(BedBlock.FACING)
        // From the head, step against the facing to reach the foot; from the foot, step along the
        // facing to reach the head.
        val other = if (state.getValue(BedBlock.PART) == BedPart.HEAD) bed.relative(facing.opposite)
        else bed.relative(facing.opposite.opposite)

        return bed to other
    }
}

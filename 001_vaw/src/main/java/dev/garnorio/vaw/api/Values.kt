package dev.garnorio.vaw.api

import com.mojang.serialization.Codec
import net.minecraft.core.BlockPos
import net.minecraft.resources.Identifier
import net.minecraft.world.item.Item

/** How a villager rests: the client poses its model to match. */
enum class RestPose {
    SITTING, LEANING, LYING;

    companion object {
        val CODEC: Codec<RestPose> = Codec.STRING.xmap(RestPose::valueOf, RestPose::name)
    }
}

/** A fisherman's cast line: the [water] it goes into and the tick the fish [bite]s. */
data class FishingLine(val water: BlockPos, val bite: Long) {
    companion object {
        /** Kept as the packed water position and the bite tick. */
        val CODEC: Codec<FishingLine> = Codec.LONG.listOf()
            .xmap({ FishingLine(BlockPos.of(it[0]), it[1]) }, { listOf(it.water.asLong(), it.bite) })
    }
}

/** What keeps a working villager from its work, as a [SignalListener] hears it. */
data class Blocked(val cause: BlockCause, val item: Item? = null, val tag: Identifier? = null)

enum class BlockCause { SHELF, ARMOR_STAND, ARMORY, WATER, STORAGE_FULL, MISSING_ITEM, SEVERAL_ITEMS }

/** What a [BreedingProvider] made of a pair. */
enum class Breeding {
    CONCEIVED,
    REFUSED,

    /** Not this provider's pair: the core's rule decides. */
    NOT_MINE,
}

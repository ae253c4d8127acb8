package dev.garnorio.vaw.world

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.profession.ServiceAreas
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel

/** A worker's service radius, resolved from the configured service-area table. */
object StationArea {
    /** Service area for a [profession] working at the block at [station], looked up by that block's registry id. */
    fun of(level: ServerLevel, station: BlockPos, profession: Profession): Int = ServiceAreas.of(
        CoreConfig.get(CoreConfig.SERVICE_AREAS),
        BuiltInRegistries.BLOCK.getKey(level.getBlockState(station).block).toString(),
        profession,
    )
}

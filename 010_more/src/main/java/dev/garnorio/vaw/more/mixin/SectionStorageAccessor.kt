/*
 * Mixin accessor that exposes a section storage's private level height accessor, which reports the
 * level's vertical bounds.
 */
package dev.garnorio.vaw.more.mixin

import net.minecraft.world.level.LevelHeightAccessor
import net.minecraft.world.level.chunk.storage.SectionStorage
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(SectionStorage::class)
internal interface SectionStorageAccessor {
    @Accessor("levelHeightAccessor")
    fun vawLevelHeightAccessor(): LevelHeightAccessor
}

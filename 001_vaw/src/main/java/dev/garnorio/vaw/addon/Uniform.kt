package dev.garnorio.vaw.addon

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack

/** Lets a family's station equip a villager with gear. */
@AddOnApi
interface Uniform {
    /** Who at [station] should wear [stack]; null when nobody. */
    fun wearer(level: ServerLevel, station: BlockPos, stack: ItemStack): LivingEntity?

    /** Put it on; reports whether it did. */
    fun putOn(wearer: LivingEntity, stack: ItemStack): Boolean
}

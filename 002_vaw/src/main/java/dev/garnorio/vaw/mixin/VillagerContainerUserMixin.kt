package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.ContainerUse
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.ContainerUser
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.entity.ContainerOpenersCounter
import org.spongepowered.asm.mixin.Mixin

/**
 * Makes villagers container users: whether a villager holds a container open at a position
 * is decided by [ContainerUse], with an interaction range of 4 blocks.
 */
@Mixin(Villager::class)
internal abstract class VillagerContainerUserMixin : ContainerUser {
    /**
     * The counter argument is unused, so open state depends only on ContainerUse for this villager
     * and position.
     */
    override fun hasContainerOpen(counter: ContainerOpenersCounter, pos: BlockPos): Boolean =
        ContainerUse.hasOpen(this as LivingEntity, pos)

    /**
     * The range is measured in blocks.
     */
    override fun getContainerInteractionRange(): Double = 4.0
}

package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.ContainerUse
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.ContainerUser
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.level.block.entity.ContainerOpenersCounter
import org.spongepowered.asm.mixin.Mixin

/**
 * Makes the allay a `ContainerUser` whose open-counter callback consults the allay-specific
 * open set in `ContainerUse`.
 */
@Mixin(Allay::class)
abstract class AllayContainerUserMixin : ContainerUser {
    /**
     * Answers from ContainerUse's record for this allay and position rather than from vanilla
     * state.
     */
    override fun hasContainerOpen(
        counter: ContainerOpenersCounter,
        pos: BlockPos,
    ): Boolean = ContainerUse.hasOpen(this as LivingEntity, pos)

    /**
     * Fixed reach of 4.0 that the openers counter applies to this allay.
     */
    override fun getContainerInteractionRange(): Double = 4.0
}

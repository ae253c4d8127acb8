// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser: only what this project uses (see README).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;

/** Something that can hold a container open (a player, or a mob given this role). */
public interface ContainerUser {
    /** Whether this user holds the container at {@code pos} open. */
    boolean hasContainerOpen(ContainerOpenersCounter counter, BlockPos pos);

    /** How far, in blocks, this user may be from a container it holds open. */
    double getContainerInteractionRange();
}

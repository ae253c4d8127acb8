// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ContainerOpenersCounter: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;

/** Who has a container open. A recheck keeps only the users that still say they have it open. */
public class ContainerOpenersCounter {
    private final List<ContainerUser> openers = new ArrayList<>();

    public void incrementOpeners(ContainerUser user) {
        openers.add(user);
    }

    public void decrementOpeners(ContainerUser user) {
        openers.remove(user);
    }

    /** Drops every opener that no longer has the container at {@code pos} open. */
    public void recheckOpeners(BlockPos pos) {
        openers.removeIf(user -> !user.hasContainerOpen(this, pos));
    }

    public int getOpenerCount() {
        return openers.size();
    }
}

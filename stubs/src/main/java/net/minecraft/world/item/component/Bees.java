// Stand-in for Minecraft's net.minecraft.world.item.component.Bees: only what this project uses (see README).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

/** The item component of a beehive item: the bees inside. */
public record Bees(List<BeehiveBlockEntity.Occupant> bees) {
}

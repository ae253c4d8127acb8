// Stand-in for Minecraft's net.minecraft.world.WorldlyContainer: only what this project uses (see README).
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** A container whose slots are reached from particular faces (a furnace, a brewing stand). */
public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction side);

    /** Whether the stack may go into the slot from this face (null: from no particular face). */
    boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side);
}

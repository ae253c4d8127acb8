// Stand-in for Minecraft's net.minecraft.world.CompoundContainer: only what this project uses (see README).
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.item.ItemStack;

/** Two containers as one: the first one's slots, then the second one's. */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int split = first.getContainerSize();
        return slot < split ? first.getItem(slot) : second.getItem(slot - split);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int split = first.getContainerSize();
        if (slot < split) first.setItem(slot, stack);
        else second.setItem(slot - split, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int split = first.getContainerSize();
        return slot < split ? first.removeItem(slot, amount) : second.removeItem(slot - split, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int split = first.getContainerSize();
        return slot < split ? first.removeItemNoUpdate(slot) : second.removeItemNoUpdate(slot - split);
    }

    /**
     * Uses the smaller of the two limits, e.g. 99 and 64 give 64; Minecraft's CompoundContainer
     * returns only the first container's limit.
     */
    @Override
    public int getMaxStackSize() {
        return Math.min(first.getMaxStackSize(), second.getMaxStackSize());
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        int split = first.getContainerSize();
        return slot < split ? first.canPlaceItem(slot, stack) : second.canPlaceItem(slot - split, stack);
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    @Override
    public void startOpen(ContainerUser user) {
        first.startOpen(user);
        second.startOpen(user);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        first.stopOpen(user);
        second.stopOpen(user);
    }
}

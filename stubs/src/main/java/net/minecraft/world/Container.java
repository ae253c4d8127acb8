// Stand-in for Minecraft's net.minecraft.world.Container: only what this project uses (see README).
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Numbered slots of item stacks. An implementation keeps the stacks and supplies the three
 * abstract members; the rest works on them.
 */
public interface Container {
    /** The limit a container puts on any stack, before the item's own limit. */
    int DEFAULT_MAX_STACK_SIZE = 99;

    int getContainerSize();

    /** The stack in the slot (ItemStack.EMPTY when there is none). */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) return false;
        }
        return true;
    }

    /** Takes up to {@code amount} from the slot and returns what was taken. */
    default ItemStack removeItem(int slot, int amount) {
        ItemStack present = getItem(slot);
        if (present.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = present.split(amount);
        if (present.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    /** Empties the slot and returns what it held. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack present = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return present;
    }

    /** Called after the contents changed. */
    default void setChanged() {
    }

    default int getMaxStackSize() {
        return DEFAULT_MAX_STACK_SIZE;
    }

    /** The most of this stack's item one slot may hold. */
    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, ItemStack.EMPTY);
    }

    /** The total count of this item over all slots. */
    default int countItem(Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) count += stack.getCount();
        }
        return count;
    }

    /** Someone started using the container (a chest opens its lid). */
    default void startOpen(ContainerUser user) {
    }

    /** Someone stopped using the container. */
    default void stopOpen(ContainerUser user) {
    }
}

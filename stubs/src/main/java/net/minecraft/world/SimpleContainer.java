// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what this project uses (see README).
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A fixed number of slots kept in a list (a villager's or an allay's inventory). */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    /** The slots themselves; writing to the list writes to the container. */
    public NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    /**
     * Puts a copy of the stack in: first onto stacks of the same item, then into empty slots.
     * Returns what did not fit (ItemStack.EMPTY when all of it did); the argument is unchanged.
     */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack left = stack.copy();
        for (int slot = 0; slot < size && !left.isEmpty(); slot++) {
            ItemStack present = items.get(slot);
            if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, left)) continue;
            int moved = Math.min(left.getCount(), getMaxStackSize(present) - present.getCount());
            if (moved > 0) {
                present.grow(moved);
                left.shrink(moved);
            }
        }
        for (int slot = 0; slot < size && !left.isEmpty(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            items.set(slot, left.split(Math.min(left.getCount(), getMaxStackSize(left))));
        }
        if (left.getCount() != stack.getCount()) setChanged();
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }

    /** Whether the whole stack would fit. */
    public boolean canAddItem(ItemStack stack) {
        if (stack.isEmpty()) return true;
        int room = 0;
        for (int slot = 0; slot < size; slot++) {
            ItemStack present = items.get(slot);
            if (present.isEmpty()) room += getMaxStackSize(stack);
            else if (ItemStack.isSameItemSameComponents(present, stack)) room += Math.max(0, getMaxStackSize(present) - present.getCount());
            if (room >= stack.getCount()) return true;
        }
        return false;
    }

    /** Takes up to {@code amount} of the item, slot by slot from the first, and returns it as one stack. */
    public ItemStack removeItemType(Item item, int amount) {
        ItemStack taken = ItemStack.EMPTY;
        for (int slot = 0; slot < size && taken.getCount() < amount; slot++) {
            ItemStack present = items.get(slot);
            if (present.isEmpty() || present.getItem() != item) continue;
            ItemStack part = present.split(amount - taken.getCount());
            if (present.isEmpty()) items.set(slot, ItemStack.EMPTY);
            if (taken.isEmpty()) taken = part;
            else taken.grow(part.getCount());
        }
        if (!taken.isEmpty()) setChanged();
        return taken;
    }
}

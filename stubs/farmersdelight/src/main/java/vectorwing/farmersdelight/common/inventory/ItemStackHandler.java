// Stand-in for Farmer's Delight's item handler type (block inventories): only what this project uses (see README).
package vectorwing.farmersdelight.common.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A fixed number of slots, each holding one stack. */
public class ItemStackHandler {
    private final List<ItemStack> stacks = new ArrayList<>();

    public ItemStackHandler(int size) {
        for (int i = 0; i < size; i++) stacks.add(ItemStack.EMPTY);
    }

    public int getSlotCount() {
        return stacks.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
    }

    /** Puts as much of the stack into the slot as fits there; returns what is left (unchanged slot when simulating). */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack present = stacks.get(slot);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
        int room = stack.getMaxStackSize() - present.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved <= 0) return stack;
        if (!simulate) stacks.set(slot, stack.copyWithCount(present.getCount() + moved));
        return stack.copyWithCount(stack.getCount() - moved);
    }
}

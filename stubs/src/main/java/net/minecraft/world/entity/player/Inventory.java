// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what this project uses (see README).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 item slots; the selected one (0 to 8) is what the player holds. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    private final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        items.set(selected, stack);
    }

    @Override
    public int getContainerSize() {
        // Counts only the 36 main slots in this stub, unlike Minecraft, whose inventory size also
        // takes in its armour and offhand slots.
        return INVENTORY_SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}

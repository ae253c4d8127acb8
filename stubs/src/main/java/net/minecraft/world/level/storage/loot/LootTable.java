// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what this project uses (see README).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A loot table: the plain one always gives the same stacks (no rolls, no conditions). */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> items;

    public LootTable(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    /** Copies of the table's stacks. */
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : items) drops.add(stack.copy());
        return drops;
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FuelValues: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** How many ticks one of each fuel item burns. */
public class FuelValues {
    private final Map<Item, Integer> burnTimes;

    public FuelValues() {
        this(Map.of());
    }

    public FuelValues(Map<Item, Integer> burnTimes) {
        this.burnTimes = Map.copyOf(burnTimes);
    }

    /** Ticks one of the stack's item burns; 0 for what is not a fuel. */
    public int burnDuration(ItemStack stack) {
        return stack.isEmpty() ? 0 : burnTimes.getOrDefault(stack.getItem(), 0);
    }
}

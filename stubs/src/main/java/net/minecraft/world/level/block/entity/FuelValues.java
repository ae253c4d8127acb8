// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FuelValues: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * How many ticks one of each fuel item burns: by item id, else by the first item tag the item is
 * in (tags as they stand when asked).
 */
public class FuelValues {
    private final Map<Identifier, Integer> byItem;
    private final Map<TagKey<Item>, Integer> byTag;

    private FuelValues(Map<Identifier, Integer> byItem, Map<TagKey<Item>, Integer> byTag) {
        this.byItem = Map.copyOf(byItem);
        this.byTag = new LinkedHashMap<>(byTag);
    }

    /** The game's own burn times of the fuels the jobs burn. */
    public static FuelValues vanillaBurnTimes() {
        Map<Identifier, Integer> items = new LinkedHashMap<>();
        items.put(Identifier.withDefaultNamespace("coal"), 1600);
        items.put(Identifier.withDefaultNamespace("charcoal"), 1600);
        items.put(Identifier.withDefaultNamespace("blaze_rod"), 2400);
        items.put(Identifier.withDefaultNamespace("stick"), 100);
        items.put(Identifier.withDefaultNamespace("bamboo"), 50);
        Map<TagKey<Item>, Integer> tags = new LinkedHashMap<>();
        tags.put(ItemTags.LOGS, 300);
        tags.put(ItemTags.PLANKS, 300);
        return new FuelValues(items, tags);
    }

    /** Ticks one of the stack's item burns; 0 for what is not a fuel. */
    public int burnDuration(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Integer ticks = byItem.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (ticks != null) return ticks;
        for (Map.Entry<TagKey<Item>, Integer> tag : byTag.entrySet()) {
            if (stack.is(tag.getKey())) return tag.getValue();
        }
        return 0;
    }
}

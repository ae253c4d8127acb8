// Stand-in for Minecraft's net.minecraft.tags.ItemTags: only what this project uses (see README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Item tag keys in the minecraft namespace; their members come from data. */
public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> BEE_FOOD = create("bee_food");
    public static final TagKey<Item> BREWING_FUEL = create("brewing_fuel");
    public static final TagKey<Item> CAULDRON_CAN_REMOVE_DYE = create("cauldron_can_remove_dye");
    public static final TagKey<Item> FISHES = create("fishes");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> MEAT = create("meat");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> VILLAGER_PICKS_UP = create("villager_picks_up");
    public static final TagKey<Item> WOOL = create("wool");

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}

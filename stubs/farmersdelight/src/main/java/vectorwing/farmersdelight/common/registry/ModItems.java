// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModItems: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import vectorwing.farmersdelight.FarmersDelight;

/**
 * Farmer's Delight's items, registered in {@link BuiltInRegistries#ITEM} when this class loads:
 * the item of each of its blocks, its knife, cabbage and dishes.
 */
public final class ModItems {
    static {
        for (Supplier<Block> block : List.of(ModBlocks.OAK_CABINET, ModBlocks.STOVE, ModBlocks.COOKING_POT,
                ModBlocks.SKILLET, ModBlocks.CUTTING_BOARD, ModBlocks.STUFFED_PUMPKIN_BLOCK)) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block.get());
            item(id.getPath(), new Item.Properties().useBlockDescriptionPrefix(), properties -> new BlockItem(block.get(), properties));
        }
    }

    public static final Supplier<Item> FLINT_KNIFE = item("flint_knife", new Item.Properties().stacksTo(1), Item::new);
    public static final Supplier<Item> CABBAGE = item("cabbage", new Item.Properties(), Item::new);
    public static final Supplier<Item> CABBAGE_LEAF = item("cabbage_leaf", new Item.Properties(), Item::new);
    public static final Supplier<Item> VEGETABLE_SOUP = item("vegetable_soup", new Item.Properties().stacksTo(16), Item::new);
    /** Planted, it is the rice plant. */
    public static final Supplier<Item> RICE = item("rice", new Item.Properties(), properties -> new BlockItem(ModBlocks.RICE_CROP.get(), properties));
    public static final Supplier<Item> RICE_PANICLE = item("rice_panicle", new Item.Properties(), Item::new);
    public static final Supplier<Item> MILK_BOTTLE = item("milk_bottle", new Item.Properties().stacksTo(16), Item::new);

    private ModItems() {}

    /** Loads the class, so its items are registered. */
    public static void touch() {}

    private static Supplier<Item> item(String path, Item.Properties properties, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(FarmersDelight.MODID, path));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, make.apply(properties.setId(key)));
        return () -> item;
    }
}

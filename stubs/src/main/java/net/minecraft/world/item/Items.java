// Stand-in for Minecraft's net.minecraft.world.item.Items: only what this project uses (see README).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the project names, each made and registered under its minecraft id when this
 * class loads. An item of a block is a {@link BlockItem} when that block is registered.
 */
public final class Items {
    private Items() {}

    static {
        // Blocks register themselves when their class loads; block items look them up by id.
        Block air = Blocks.AIR;
    }

    public static final Item AIR = item("air", new Item.Properties());
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item ARMOR_STAND = item("armor_stand", new Item.Properties().stacksTo(16));
    public static final Item BARRIER = block("barrier", new Item.Properties());
    public static final Item BEEHIVE = block("beehive", new Item.Properties());
    public static final Item BIRCH_LOG = block("birch_log", new Item.Properties());
    public static final Item BIRCH_SAPLING = block("birch_sapling", new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(props("bone_meal")));
    public static final Item BOW = register("bow", new BowItem(props("bow").durability(384)));
    public static final Item BOWL = item("bowl", new Item.Properties());
    public static final Item BREAD = item("bread", food(5, 6.0f));
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item CANDLE = block("candle", new Item.Properties());
    public static final Item CARROT = item("carrot", food(3, 3.6f));
    public static final Item CHERRY_SAPLING = block("cherry_sapling", new Item.Properties());
    public static final Item CHEST = block("chest", new Item.Properties());
    public static final Item COBBLESTONE = block("cobblestone", new Item.Properties());
    public static final Item COD = item("cod", food(2, 0.4f));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(props("crossbow").durability(465)));
    public static final Item DARK_OAK_SAPLING = block("dark_oak_sapling", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item FISHING_ROD = item("fishing_rod", new Item.Properties().durability(64));
    public static final Item GHAST_TEAR = item("ghast_tear", new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice", new Item.Properties());
    public static final Item GOLDEN_CARROT = item("golden_carrot", food(6, 14.4f));
    public static final Item GOLD_NUGGET = item("gold_nugget", new Item.Properties());
    public static final Item HONEYCOMB = item("honeycomb", new Item.Properties());
    public static final Item HONEYCOMB_BLOCK = block("honeycomb_block", new Item.Properties());
    public static final Item HONEY_BLOCK = block("honey_block", new Item.Properties());
    public static final Item HONEY_BOTTLE = item("honey_bottle", drink(GLASS_BOTTLE)
        .component(DataComponents.FOOD, new FoodProperties(6, 1.2f, true))
        .craftRemainder(GLASS_BOTTLE).stacksTo(16));
    public static final Item IRON_AXE = item("iron_axe", new Item.Properties().durability(250)
        .component(DataComponents.TOOL, new Tool(1))
        .component(DataComponents.WEAPON, new Weapon(2)));
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().durability(250)
        .component(DataComponents.WEAPON, new Weapon(1)));
    public static final Item JUNGLE_LOG = block("jungle_log", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item LEATHER_BOOTS = item("leather_boots", armour(65, EquipmentSlot.FEET));
    public static final Item LEATHER_CHESTPLATE = item("leather_chestplate", armour(80, EquipmentSlot.CHEST));
    public static final Item LEATHER_HELMET = item("leather_helmet", armour(55, EquipmentSlot.HEAD));
    public static final Item LEATHER_LEGGINGS = item("leather_leggings", armour(75, EquipmentSlot.LEGS));
    public static final Item MELON_SLICE = item("melon_slice", food(2, 1.2f));
    public static final Item MILK_BUCKET = item("milk_bucket", drink(BUCKET).craftRemainder(BUCKET).stacksTo(1));
    public static final Item NETHER_WART = item("nether_wart", new Item.Properties());
    public static final Item OAK_LOG = block("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = block("oak_planks", new Item.Properties());
    public static final Item OAK_SAPLING = block("oak_sapling", new Item.Properties());
    public static final Item OAK_SHELF = block("oak_shelf", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item POTION = item("potion", drink(GLASS_BOTTLE).stacksTo(1)
        .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    public static final Item ROTTEN_FLESH = item("rotten_flesh", food(4, 0.8f));
    public static final Item SHEARS = item("shears", new Item.Properties().durability(238)
        .component(DataComponents.TOOL, new Tool(1)));
    public static final Item SHIELD = item("shield", new Item.Properties().durability(336)
        .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks())
        .equippable(EquipmentSlot.OFFHAND));
    public static final Item SPRUCE_LOG = block("spruce_log", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item WRITABLE_BOOK = item("writable_book", new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = item("written_book", new Item.Properties().stacksTo(16));

    private static ResourceKey<Item> key(String path) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }

    private static Item.Properties props(String path) {
        return new Item.Properties().setId(key(path));
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, key(path), item);
    }

    private static Item item(String path, Item.Properties properties) {
        return register(path, new Item(properties.setId(key(path))));
    }

    /** A block's item: a BlockItem of the registered block with the same id, else a plain item. */
    private static Item block(String path, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(path);
        properties.setId(key(path)).useBlockDescriptionPrefix();
        Item item = BuiltInRegistries.BLOCK.containsKey(id)
            ? new BlockItem(BuiltInRegistries.BLOCK.getValue(id), properties)
            : new Item(properties);
        return register(path, item);
    }

    private static Item.Properties food(int nutrition, float saturation) {
        return new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false))
            .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_FOOD);
    }

    private static Item.Properties armour(int durability, EquipmentSlot slot) {
        return new Item.Properties().durability(durability).equippable(slot);
    }

    /** Drunk, leaving {@code container} behind. */
    private static Item.Properties drink(Item container) {
        return new Item.Properties()
            .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStack(container)));
    }
}

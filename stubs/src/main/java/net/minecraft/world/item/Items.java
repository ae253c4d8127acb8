// Stand-in for Minecraft's net.minecraft.world.item.Items: only what this project uses (see README).
package net.minecraft.world.item;

import java.util.List;
import java.util.Locale;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the project names, each made and registered under its minecraft id when this
 * class loads, with the components the game gives it. An item of a block is a {@link BlockItem}
 * when that block is registered; a seed or a crop's produce is the item of the crop it sows.
 */
public final class Items {
    private Items() {}

    static {
        // Blocks register themselves when their class loads; block items look them up by id.
        Block air = Blocks.AIR;
    }

    /**
     * In the game this is an AirItem registered for the air block; here it is a plain item.
     */
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item ARMOR_STAND = item("armor_stand", new Item.Properties().stacksTo(16));
    public static final Item BAKED_POTATO = item("baked_potato", food(5, 6.0f));
    public static final Item BAMBOO = block("bamboo", new Item.Properties());
    public static final Item BARREL = block("barrel", new Item.Properties());
    public static final Item BARRIER = block("barrier", new Item.Properties());
    public static final Item BEEF = item("beef", food(3, 1.8f));
    public static final Item BEEHIVE = block("beehive", new Item.Properties());
    public static final Item BEETROOT = item("beetroot", food(1, 1.2f));
    public static final Item BEETROOT_SEEDS = seed("beetroot_seeds", Blocks.BEETROOTS, new Item.Properties());
    public static final Item BELL = block("bell", new Item.Properties());
    public static final Item BIRCH_LOG = block("birch_log", new Item.Properties());
    public static final Item BIRCH_SAPLING = block("birch_sapling", new Item.Properties());
    public static final Item BLAST_FURNACE = block("blast_furnace", new Item.Properties());
    public static final Item BLAZE_POWDER = item("blaze_powder", new Item.Properties());
    public static final Item BLUE_EGG = item("blue_egg", new Item.Properties().stacksTo(16));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(props("bone_meal")));
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item BOW = register("bow", new BowItem(props("bow").durability(384)));
    public static final Item BOWL = item("bowl", new Item.Properties());
    public static final Item BREAD = item("bread", food(5, 6.0f));
    public static final Item BREWING_STAND = block("brewing_stand", new Item.Properties());
    public static final Item BROWN_EGG = item("brown_egg", new Item.Properties().stacksTo(16));
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item CACTUS = block("cactus", new Item.Properties());
    public static final Item CAKE = block("cake", new Item.Properties().stacksTo(1));
    public static final Item CAMPFIRE = block("campfire", new Item.Properties());
    public static final Item CANDLE = block("candle", new Item.Properties());
    public static final Item CARROT = seed("carrot", Blocks.CARROTS, food(3, 3.6f));
    public static final Item CARTOGRAPHY_TABLE = block("cartography_table", new Item.Properties());
    public static final Item CAULDRON = block("cauldron", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item CHERRY_SAPLING = block("cherry_sapling", new Item.Properties());
    public static final Item CHEST = block("chest", new Item.Properties());
    public static final Item CHEST_MINECART = item("chest_minecart", new Item.Properties().stacksTo(1));
    /**
     * The game's raw chicken may give Hunger when eaten; the default food consumable used here
     * gives no effect.
     */
    public static final Item CHICKEN = item("chicken", food(2, 1.2f));
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item COBBLESTONE = block("cobblestone", new Item.Properties());
    public static final Item COD = item("cod", food(2, 0.4f));
    public static final Item COMPOSTER = block("composter", new Item.Properties());
    public static final Item COOKED_BEEF = item("cooked_beef", food(8, 12.8f));
    public static final Item COOKED_CHICKEN = item("cooked_chicken", food(6, 7.2f));
    public static final Item COOKED_COD = item("cooked_cod", food(5, 6.0f));
    public static final Item COOKED_MUTTON = item("cooked_mutton", food(6, 9.6f));
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", food(8, 12.8f));
    public static final Item COPPER_AXE = item("copper_axe", tool(190));
    public static final Item COPPER_CHEST = block("copper_chest", new Item.Properties());
    public static final Item COPPER_HOE = item("copper_hoe", tool(190));
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    /**
     * The game's swords also carry attack damage and attack speed attribute modifiers; this stub
     * gives its swords none, only durability and wear per blow.
     */
    public static final Item COPPER_SWORD = item("copper_sword", new Item.Properties().durability(190)
        .component(DataComponents.WEAPON, new Weapon(1)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(props("crossbow").durability(465)));
    public static final Item DARK_OAK_SAPLING = block("dark_oak_sapling", new Item.Properties());
    public static final Item DIAMOND_SWORD = item("diamond_sword", new Item.Properties().durability(1561)
        .component(DataComponents.WEAPON, new Weapon(1)));
    public static final Item DIRT = block("dirt", new Item.Properties());
    public static final Item DIRT_PATH = block("dirt_path", new Item.Properties());
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1)
        .component(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
    public static final Item ENCHANTING_TABLE = block("enchanting_table", new Item.Properties());
    public static final Item FARMLAND = block("farmland", new Item.Properties());
    public static final Item FEATHER = item("feather", new Item.Properties());
    public static final Item FERN = block("fern", new Item.Properties());
    public static final Item FISHING_ROD = item("fishing_rod", new Item.Properties().durability(64));
    public static final Item FLETCHING_TABLE = block("fletching_table", new Item.Properties());
    public static final Item FLINT = item("flint", new Item.Properties());
    public static final Item FURNACE = block("furnace", new Item.Properties());
    public static final Item GHAST_TEAR = item("ghast_tear", new Item.Properties());
    public static final Item GLASS = block("glass", new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice", new Item.Properties());
    public static final Item GOLDEN_BOOTS = item("golden_boots", armour(91, EquipmentSlot.FEET, 1));
    public static final Item GOLDEN_CARROT = item("golden_carrot", food(6, 14.4f));
    public static final Item GOLDEN_CHESTPLATE = item("golden_chestplate", armour(112, EquipmentSlot.CHEST, 5));
    public static final Item GOLDEN_HELMET = item("golden_helmet", armour(77, EquipmentSlot.HEAD, 2));
    public static final Item GOLDEN_LEGGINGS = item("golden_leggings", armour(105, EquipmentSlot.LEGS, 3));
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = item("gold_nugget", new Item.Properties());
    public static final Item GRASS_BLOCK = block("grass_block", new Item.Properties());
    public static final Item GRINDSTONE = block("grindstone", new Item.Properties());
    public static final Item HONEYCOMB = item("honeycomb", new Item.Properties());
    public static final Item HONEYCOMB_BLOCK = block("honeycomb_block", new Item.Properties());
    public static final Item HONEY_BLOCK = block("honey_block", new Item.Properties());
    /**
     * The game's honey bottle also cures poison when drunk; the default drink consumable here has
     * no such effect.
     */
    public static final Item HONEY_BOTTLE = item("honey_bottle", drink(GLASS_BOTTLE)
        .component(DataComponents.FOOD, new FoodProperties(6, 1.2f, true))
        .craftRemainder(GLASS_BOTTLE).stacksTo(16));
    public static final Item IRON_AXE = item("iron_axe", tool(250));
    public static final Item IRON_BOOTS = item("iron_boots", armour(195, EquipmentSlot.FEET, 2));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", armour(240, EquipmentSlot.CHEST, 6));
    public static final Item IRON_HELMET = item("iron_helmet", armour(165, EquipmentSlot.HEAD, 2));
    public static final Item IRON_HOE = item("iron_hoe", tool(250));
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item IRON_LEGGINGS = item("iron_leggings", armour(225, EquipmentSlot.LEGS, 5));
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().durability(250)
        .component(DataComponents.WEAPON, new Weapon(1)));
    public static final Item JUKEBOX = block("jukebox", new Item.Properties());
    public static final Item JUNGLE_LOG = block("jungle_log", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item LARGE_FERN = block("large_fern", new Item.Properties());
    public static final Item LEAD = item("lead", new Item.Properties());
    public static final Item LEATHER = item("leather", new Item.Properties());
    public static final Item LEATHER_BOOTS = item("leather_boots", armour(65, EquipmentSlot.FEET, 1));
    public static final Item LEATHER_CHESTPLATE = item("leather_chestplate", armour(80, EquipmentSlot.CHEST, 3));
    public static final Item LEATHER_HELMET = item("leather_helmet", armour(55, EquipmentSlot.HEAD, 1));
    public static final Item LEATHER_LEGGINGS = item("leather_leggings", armour(75, EquipmentSlot.LEGS, 2));
    public static final Item LECTERN = block("lectern", new Item.Properties());
    public static final Item LOOM = block("loom", new Item.Properties());
    public static final Item MELON = block("melon", new Item.Properties());
    public static final Item MELON_SEEDS = seed("melon_seeds", Blocks.MELON_STEM, new Item.Properties());
    public static final Item MELON_SLICE = item("melon_slice", food(2, 1.2f));
    /**
     * In the game drinking milk clears every status effect; the default drink consumable here does
     * not.
     */
    public static final Item MILK_BUCKET = item("milk_bucket", drink(BUCKET).craftRemainder(BUCKET).stacksTo(1));
    /** A record: its song plays for 185 seconds. */
    public static final Item MUSIC_DISC_CAT = item("music_disc_cat", new Item.Properties().stacksTo(1)
        .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(3700)));
    public static final Item MUTTON = item("mutton", food(2, 1.2f));
    public static final Item NETHER_WART = item("nether_wart", new Item.Properties());
    public static final Item NOTE_BLOCK = block("note_block", new Item.Properties());
    public static final Item OAK_LEAVES = block("oak_leaves", new Item.Properties());
    public static final Item OAK_LOG = block("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = block("oak_planks", new Item.Properties());
    public static final Item OAK_SAPLING = block("oak_sapling", new Item.Properties());
    public static final Item OAK_SHELF = block("oak_shelf", new Item.Properties());
    /**
     * The game's oak sign is a SignItem that places the standing or wall sign; here it is a plain
     * item.
     */
    public static final Item OAK_SIGN = item("oak_sign", new Item.Properties().stacksTo(16));
    public static final Item OAK_SLAB = block("oak_slab", new Item.Properties());
    public static final Item OAK_STAIRS = block("oak_stairs", new Item.Properties());
    public static final Item OAK_TRAPDOOR = block("oak_trapdoor", new Item.Properties());
    public static final Item PALE_OAK_SAPLING = block("pale_oak_sapling", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    /**
     * In the game the poisonous potato is a food that may poison; here it has no food or
     * consumable component.
     */
    public static final Item POISONOUS_POTATO = item("poisonous_potato", new Item.Properties());
    public static final Item POPPY = block("poppy", new Item.Properties());
    public static final Item PORKCHOP = item("porkchop", food(3, 1.8f));
    public static final Item POTATO = seed("potato", Blocks.POTATOES, food(1, 0.6f));
    public static final Item POTION = item("potion", drink(GLASS_BOTTLE).stacksTo(1)
        .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    public static final Item PUMPKIN = block("pumpkin", new Item.Properties());
    public static final Item PUMPKIN_SEEDS = seed("pumpkin_seeds", Blocks.PUMPKIN_STEM, new Item.Properties());
    public static final Item RAW_COPPER = item("raw_copper", new Item.Properties());
    public static final Item RAW_GOLD = item("raw_gold", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item REDSTONE_LAMP = block("redstone_lamp", new Item.Properties());
    public static final Item RED_DYE = item("red_dye", new Item.Properties().component(DataComponents.DYE, DyeColor.RED));
    /**
     * The game's rotten flesh may give Hunger when eaten; this stub uses the plain food consumable
     * instead.
     */
    public static final Item ROTTEN_FLESH = item("rotten_flesh", food(4, 0.8f));
    public static final Item SAND = block("sand", new Item.Properties());
    public static final Item SHEARS = item("shears", new Item.Properties().durability(238)
        .component(DataComponents.TOOL, new Tool(1)));
    public static final Item SHIELD = item("shield", new Item.Properties().durability(336)
        .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks())
        .equippable(EquipmentSlot.OFFHAND));
    public static final Item SHORT_GRASS = block("short_grass", new Item.Properties());
    public static final Item SMITHING_TABLE = block("smithing_table", new Item.Properties());
    public static final Item SMOKER = block("smoker", new Item.Properties());
    public static final Item SPRUCE_LOG = block("spruce_log", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item STONE = block("stone", new Item.Properties());
    public static final Item STONECUTTER = block("stonecutter", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item SUGAR_CANE = block("sugar_cane", new Item.Properties());
    public static final Item SWEET_BERRIES = seed("sweet_berries", Blocks.SWEET_BERRY_BUSH, food(2, 0.4f));
    public static final Item TALL_GRASS = block("tall_grass", new Item.Properties());
    public static final Item TRAPPED_CHEST = block("trapped_chest", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item WHEAT_SEEDS = seed("wheat_seeds", Blocks.WHEAT, new Item.Properties());
    public static final Item WHITE_BED = block("white_bed", new Item.Properties().stacksTo(1));
    public static final Item WHITE_WOOL = block("white_wool", new Item.Properties());

    static {
        // The wool of every other colour: a sheep of that colour grows it. And the carpet of every colour.
        for (DyeColor colour : DyeColor.values()) {
            if (colour != DyeColor.WHITE) block(colour.name().toLowerCase(Locale.ROOT) + "_wool", new Item.Properties());
            block(colour.name().toLowerCase(Locale.ROOT) + "_carpet", new Item.Properties());
        }
    }

    public static final Item WOODEN_HOE = item("wooden_hoe", tool(59));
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

    /** The item a crop is sown from: it places {@code crop}, and is named as an item. */
    private static Item seed(String path, Block crop, Item.Properties properties) {
        return register(path, new BlockItem(crop, properties.setId(key(path))));
    }

    private static Item.Properties food(int nutrition, float saturation) {
        return new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false))
            .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_FOOD);
    }

    /** A tool: it wears one point a block mined and two a blow struck. */
    private static Item.Properties tool(int durability) {
        return new Item.Properties().durability(durability)
            .component(DataComponents.TOOL, new Tool(1))
            .component(DataComponents.WEAPON, new Weapon(2));
    }

    /** Worn in {@code slot}, giving that many armour points. */
    private static Item.Properties armour(int durability, EquipmentSlot slot, int armor) {
        return new Item.Properties().durability(durability).equippable(slot).component(DataComponents.ATTRIBUTE_MODIFIERS,
            new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(Attributes.ARMOR, armor, slot))));
    }

    /** Drunk, leaving {@code container} behind. */
    private static Item.Properties drink(Item container) {
        return new Item.Properties()
            .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
            .component(DataComponents.USE_REMAINDER, new UseRemainder(new ItemStack(container)));
    }
}

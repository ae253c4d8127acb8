// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what this project uses (see README).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A loot table: pools, each rolled its number of times when its conditions hold; a roll picks one
 * of the pool's entries whose conditions hold, by weight (plus quality times luck). Read from the
 * data pack's JSON form ({@link #read}) with the entries {@code minecraft:item},
 * {@code minecraft:loot_table} (another table by id) and {@code minecraft:empty}, the conditions
 * {@code minecraft:block_state_property}, {@code minecraft:random_chance} and
 * {@code minecraft:survives_explosion} (nothing explodes here, so it always holds), and the functions
 * {@code minecraft:set_count} and {@code minecraft:copy_components} (from the block entity).
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** A new roll of the table: the stacks its pools give, none of them empty. */
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> drops = new ArrayList<>();
        for (Pool pool : pools) pool.roll(params, drops);
        // Stacks are returned at their rolled count and never split at the item's maximum stack
        // size, which Minecraft's getRandomItems does.
        drops.removeIf(ItemStack::isEmpty);
        return drops;
    }

    /** The table a JSON file describes; throws on an unknown entry, condition, function or item. */
    public static LootTable read(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement pool : array(json, "pools")) {
            JsonObject object = pool.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement entry : array(object, "entries")) entries.add(entry(entry.getAsJsonObject()));
            // Functions on a pool, or on the table itself, are never read here, while Minecraft
            // applies them to each stack that pool or table gives.
            pools.add(new Pool(number(object.get("rolls")), entries, conditions(object)));
        }
        return new LootTable(pools);
    }

    private record Pool(Number rolls, List<Entry> entries, List<Condition> conditions) {
        void roll(LootParams params, List<ItemStack> drops) {
            RandomSource random = params.getLevel().getRandom();
            if (!holds(conditions, params)) return;
            // The roll count comes from rolls alone: bonus_rolls, which Minecraft scales by luck
            // and adds, is never read.
            for (int roll = rolls.get(random); roll > 0; roll--) {
                List<Entry> open = new ArrayList<>();
                int total = 0;
                for (Entry entry : entries) {
                    if (!holds(entry.conditions(), params)) continue;
                    open.add(entry);
                    total += entry.weight(params.getLuck());
                }
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (Entry entry : open) {
                    pick -= entry.weight(params.getLuck());
                    if (pick < 0) {
                        entry.expand(params, drops);
                        break;
                    }
                }
            }
        }
    }

    /**
     * One choice of a pool: an item (with its count and the components it copies from the block
     * entity), another table, or nothing.
     */
    private record Entry(Item item, ResourceKey<LootTable> table, int weight, int quality, Number count,
                         List<DataComponentType<?>> copied, List<Condition> conditions) {
        int weight(float luck) {
            return Math.max(0, (int) Math.floor(weight + quality * luck));
        }

        void expand(LootParams params, List<ItemStack> drops) {
            if (item != null) {
                ItemStack stack = new ItemStack(item, count == null ? 1 : count.get(params.getLevel().getRandom()));
                BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
                if (blockEntity != null && !copied.isEmpty()) {
                    DataComponentMap components = blockEntity.collectComponents();
                    for (DataComponentType<?> type : copied) copy(components, type, stack);
                }
                drops.add(stack);
            } else if (table != null) {
                drops.addAll(params.getLevel().getServer().reloadableRegistries().getLootTable(table).getRandomItems(params));
            }
        }
    }

    private static <T> void copy(DataComponentMap from, DataComponentType<T> type, ItemStack to) {
        T value = from.get(type);
        if (value != null) to.set(type, value);
    }

    private static Entry entry(JsonObject json) {
        String type = json.get("type").getAsString();
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        int quality = json.has("quality") ? json.get("quality").getAsInt() : 0;
        Number count = null;
        List<DataComponentType<?>> copied = new ArrayList<>();
        for (JsonElement function : array(json, "functions")) {
            JsonObject object = function.getAsJsonObject();
            String name = object.get("function").getAsString();
            if (name.equals("minecraft:set_count")) {
                // Only the count is read: an add flag, which in Minecraft adds to the stack's
                // count instead of setting it, and any conditions on the function are ignored.
                count = number(object.get("count"));
            } else if (name.equals("minecraft:copy_components") && object.get("source").getAsString().equals("block_entity")) {
                for (JsonElement id : array(object, "include")) {
                    copied.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(Identifier.parse(id.getAsString()))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown component " + id.getAsString())));
                }
            } else {
                throw new IllegalArgumentException("Unknown loot function " + name);
            }
        }
        List<Condition> conditions = conditions(json);
        return switch (type) {
            case "minecraft:item" -> new Entry(item(json.get("name").getAsString()), null, weight, quality, count, copied, conditions);
            case "minecraft:loot_table" -> new Entry(null, ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.parse(json.get("value").getAsString())), weight, quality, null, copied, conditions);
            case "minecraft:empty" -> new Entry(null, null, weight, quality, null, copied, conditions);
            default -> throw new IllegalArgumentException("Unknown loot entry " + type);
        };
    }

    private static Item item(String id) {
        Identifier name = Identifier.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(name)) throw new IllegalArgumentException("Unknown item " + id);
        return BuiltInRegistries.ITEM.getValue(name);
    }

    /** A count: a constant, or {@code {"type": "minecraft:uniform", "min": a, "max": b}} (both inclusive). */
    private interface Number {
        int get(RandomSource random);
    }

    private static Number number(JsonElement json) {
        if (json == null) return random -> 1;
        if (json.isJsonPrimitive()) {
            int value = (int) Math.floor(json.getAsFloat());
            return random -> value;
        }
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "minecraft:uniform";
        if (type.equals("minecraft:constant")) return number(object.get("value"));
        if (!type.equals("minecraft:uniform")) throw new IllegalArgumentException("Unknown number provider " + type);
        int min = (int) Math.floor(object.get("min").getAsFloat());
        int max = (int) Math.floor(object.get("max").getAsFloat());
        return random -> min >= max ? min : min + random.nextInt(max - min + 1);
    }

    private interface Condition {
        boolean test(LootParams params);
    }

    private static boolean holds(List<Condition> conditions, LootParams params) {
        for (Condition condition : conditions) {
            if (!condition.test(params)) return false;
        }
        return true;
    }

    private static List<Condition> conditions(JsonObject json) {
        List<Condition> conditions = new ArrayList<>();
        for (JsonElement element : array(json, "conditions")) {
            JsonObject object = element.getAsJsonObject();
            String name = object.get("condition").getAsString();
            conditions.add(switch (name) {
                case "minecraft:random_chance" -> {
                    float chance = object.get("chance").getAsFloat();
                    yield params -> params.getLevel().getRandom().nextFloat() < chance;
                }
                case "minecraft:block_state_property" -> blockState(object);
                case "minecraft:survives_explosion" -> params -> true;
                default -> throw new IllegalArgumentException("Unknown loot condition " + name);
            });
        }
        return conditions;
    }

    /**
     * The rolled block state is of {@code block} and has each property of {@code properties} at
     * the value given, or, for a {@code {"min": a, "max": b}} object, at a whole number in that range.
     */
    private static Condition blockState(JsonObject json) {
        Identifier block = Identifier.parse(json.get("block").getAsString());
        JsonObject properties = json.has("properties") ? json.getAsJsonObject("properties") : new JsonObject();
        return params -> {
            BlockState state = params.getOptionalParameter(LootContextParams.BLOCK_STATE);
            if (state == null || !block.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
            for (Map.Entry<String, JsonElement> wanted : properties.entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                if (property == null) return false;
                String value = valueName(state, property);
                JsonElement expected = wanted.getValue();
                if (expected.isJsonPrimitive()) {
                    if (!value.equals(expected.getAsString())) return false;
                } else {
                    JsonObject range = expected.getAsJsonObject();
                    int number = Integer.parseInt(value);
                    if (range.has("min") && number < range.get("min").getAsInt()) return false;
                    if (range.has("max") && number > range.get("max").getAsInt()) return false;
                }
            }
            return true;
        };
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }
}

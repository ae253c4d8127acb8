// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what this project uses (see README).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A loot table: pools, each rolled its number of times when its conditions hold; a roll picks one
 * of the pool's entries whose conditions hold, by weight (plus quality times luck). Read from the
 * data pack's JSON form ({@link #read}) with the entries {@code minecraft:item},
 * {@code minecraft:loot_table} (another table by id) and {@code minecraft:empty}, the conditions
 * {@code minecraft:block_state_property} and {@code minecraft:random_chance}, and the function
 * {@code minecraft:set_count}.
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
            pools.add(new Pool(number(object.get("rolls")), entries, conditions(object)));
        }
        return new LootTable(pools);
    }

    private record Pool(Number rolls, List<Entry> entries, List<Condition> conditions) {
        void roll(LootParams params, List<ItemStack> drops) {
            RandomSource random = params.getLevel().getRandom();
            if (!holds(conditions, params)) return;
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

    /** One choice of a pool: an item (with its count), another table, or nothing. */
    private record Entry(Item item, ResourceKey<LootTable> table, int weight, int quality, Number count,
                         List<Condition> conditions) {
        int weight(float luck) {
            return Math.max(0, (int) Math.floor(weight + quality * luck));
        }

        void expand(LootParams params, List<ItemStack> drops) {
            if (item != null) {
                drops.add(new ItemStack(item, count == null ? 1 : count.get(params.getLevel().getRandom())));
            } else if (table != null) {
                drops.addAll(params.getLevel().getServer().reloadableRegistries().getLootTable(table).getRandomItems(params));
            }
        }
    }

    private static Entry entry(JsonObject json) {
        String type = json.get("type").getAsString();
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        int quality = json.has("quality") ? json.get("quality").getAsInt() : 0;
        Number count = null;
        for (JsonElement function : array(json, "functions")) {
            JsonObject object = function.getAsJsonObject();
            String name = object.get("function").getAsString();
            if (!name.equals("minecraft:set_count")) throw new IllegalArgumentException("Unknown loot function " + name);
            count = number(object.get("count"));
        }
        List<Condition> conditions = conditions(json);
        return switch (type) {
            case "minecraft:item" -> new Entry(item(json.get("name").getAsString()), null, weight, quality, count, conditions);
            case "minecraft:loot_table" -> new Entry(null, ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.parse(json.get("value").getAsString())), weight, quality, null, conditions);
            case "minecraft:empty" -> new Entry(null, null, weight, quality, null, conditions);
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

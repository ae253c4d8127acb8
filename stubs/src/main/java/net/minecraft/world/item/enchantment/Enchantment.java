// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: only what this project uses (see README).
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.slf4j.LoggerFactory;

/**
 * An enchantment, by what each of its levels adds: seconds off the wait for a fish to bite, and
 * luck for the fishing catch; the items it can go on, and its highest level. Other effects are not
 * modelled.
 */
public record Enchantment(float fishingTimeReductionPerLevel, int fishingLuckBonusPerLevel, TagKey<Item> supportedItems, int maxLevel) {
    /** Whether this enchantment can go on {@code stack}. */
    public boolean canEnchant(ItemStack stack) {
        return stack.is(supportedItems);
    }

    /**
     * The enchantments of the packs ({@code data/<ns>/enchantment/<path>.json} as {@code ns:path}), as the
     * game's data-driven registry; a file that cannot be read is skipped with a warning.
     */
    public static Registry<Enchantment> load(ResourceManager manager) {
        Registry<Enchantment> registry = new MappedRegistry<>(Registries.ENCHANTMENT);
        manager.listResources("enchantment", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("enchantment/".length(), path.length() - 5));
            try (Reader reader = resource.openAsReader()) {
                registry.register(ResourceKey.create(Registries.ENCHANTMENT, id), read(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception e) {
                LoggerFactory.getLogger("enchantments").warn("Skipping enchantment {}: {}", id, e.toString());
            }
        });
        return registry;
    }

    /**
     * One file: {@code supported_items} (an item tag), {@code max_level}, and the
     * {@code minecraft:fishing_time_reduction} and {@code minecraft:fishing_luck_bonus} effects, each an
     * {@code minecraft:add} of a {@code minecraft:linear} value whose {@code base} every level adds.
     */
    private static Enchantment read(JsonObject json) {
        String items = json.get("supported_items").getAsString();
        if (!items.startsWith("#")) throw new IllegalArgumentException("supported_items is not a tag: " + items);
        JsonObject effects = json.has("effects") ? json.getAsJsonObject("effects") : new JsonObject();
        return new Enchantment(perLevel(effects, "minecraft:fishing_time_reduction"),
            (int) perLevel(effects, "minecraft:fishing_luck_bonus"),
            TagKey.create(Registries.ITEM, Identifier.parse(items.substring(1))), json.get("max_level").getAsInt());
    }

    private static float perLevel(JsonObject effects, String component) {
        float sum = 0;
        JsonArray entries = effects.getAsJsonArray(component);
        if (entries == null) return 0;
        for (var entry : entries) {
            JsonObject effect = entry.getAsJsonObject().getAsJsonObject("effect");
            if (!effect.get("type").getAsString().equals("minecraft:add")) throw new IllegalArgumentException("Unknown effect " + effect);
            sum += effect.getAsJsonObject("value").get("base").getAsFloat();
        }
        return sum;
    }
}

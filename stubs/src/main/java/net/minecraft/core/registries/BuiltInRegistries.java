// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what this project uses (see README).
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's fixed registries. They start empty: the classes that define values (Items, Blocks,
 * SoundEvents, ...) register them when they load, and tags are bound later from data.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /**
     * Holds only these twelve registries, so byKey gives empty for any other of the game's
     * built-in registries (mob effects, attributes and the like), which the game's root registry
     * would find.
     */
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = plain(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = plain(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = plain(Registries.POINT_OF_INTEREST_TYPE);
    public static final Registry<Potion> POTION = plain(Registries.POTION);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = plain(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = plain(Registries.RECIPE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = plain(Registries.SOUND_EVENT);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = defaulted(Registries.VILLAGER_PROFESSION, "none");

    private static <T> Registry<T> plain(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    private static <T> Registry<T> defaulted(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new MappedRegistry<>(key, Identifier.withDefaultNamespace(defaultPath));
        ALL.put(key, registry);
        return registry;
    }

    /** Every built-in registry, as a data reload binds their tags. */
    public static Collection<Registry<?>> registries() {
        return ALL.values();
    }

    /** The built-in registry with that key, if there is one. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<Registry<T>> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) ALL.get(key));
    }
}

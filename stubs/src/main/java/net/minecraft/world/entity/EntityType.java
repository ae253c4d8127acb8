// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what this project uses (see README).
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A kind of entity: how to make one, its size, and its id. The constants register themselves in
 * {@link BuiltInRegistries#ENTITY_TYPE} when this class loads. As a type test it accepts the
 * entities of exactly this type.
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Allay> ALLAY = register("allay", Allay::new, 0.35f, 0.6f);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5f, 1.975f);
    public static final EntityType<Bee> BEE = register("bee", Bee::new, 0.7f, 0.6f);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, 0.4f, 0.7f);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9f, 1.4f);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY =
        register("block_display", Display.BlockDisplay::new, 0.0f, 0.0f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY =
        register("item_display", Display.ItemDisplay::new, 0.0f, 0.0f);
    /** Players are not made from their type (they need a profile); see {@link Player}. */
    public static final EntityType<Pig> PIG = register("pig", Pig::new, 0.9f, 0.9f);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, 0.9f, 1.3f);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<WanderingTrader> WANDERING_TRADER =
        register("wandering_trader", WanderingTrader::new, 0.6f, 1.95f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6f, 1.95f);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", ZombieVillager::new, 0.6f, 1.95f);

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final Identifier id;

    public EntityType(Identifier id, EntityFactory<T> factory, EntityDimensions dimensions) {
        this.id = id;
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width,
                                                             float height) {
        Identifier id = Identifier.withDefaultNamespace(name);
        EntityType<T> type = new EntityType<>(id, factory, EntityDimensions.scalable(width, height));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
    }

    /** A new entity of this type in {@code level}, not yet added to it; null when this type cannot be made so. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public String getDescriptionId() {
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    /** The loot table an entity of this type drops from when it dies. */
    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath())));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public String toString() {
        return "EntityType[" + id + "]";
    }
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.conditions.v1.ResourceConditions: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.conditions.v1;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered condition types, by id. Fabric's own are there from the start:
 * {@code fabric:and} (every condition in {@code "values"} passes) and {@code fabric:all_mods_loaded}
 * (every mod id in {@code "values"} is loaded).
 */
public final class ResourceConditions {
    private static final Map<Identifier, ResourceConditionType<?>> TYPES = new LinkedHashMap<>();

    static {
        register(And.TYPE);
        register(AllModsLoaded.TYPE);
    }

    private ResourceConditions() {
    }

    public static void register(ResourceConditionType<?> type) {
        synchronized (TYPES) {
            ResourceConditionType<?> present = TYPES.get(type.id());
            // The same type registered twice is kept once; another type under a taken id is an error.
            if (present == type) return;
            if (present != null) throw new IllegalArgumentException("Condition type " + type.id() + " is already registered");
            TYPES.put(type.id(), type);
        }
    }

    /** The type registered under this id, or null. */
    public static ResourceConditionType<?> getConditionType(Identifier id) {
        synchronized (TYPES) {
            return TYPES.get(id);
        }
    }

    /** A condition that holds when every one of {@code conditions} holds. */
    static ResourceCondition and(List<ResourceCondition> conditions) {
        return new And(conditions);
    }

    private record And(List<ResourceCondition> values) implements ResourceCondition {
        static final ResourceConditionType<And> TYPE = ResourceConditionType.create(Identifier.parse("fabric:and"),
                RecordCodecBuilder.mapCodec(i -> i.group(ResourceCondition.CONDITION_CODEC.listOf().fieldOf("values").forGetter(And::values)).apply(i, And::new)));

        @Override
        public ResourceConditionType<?> getType() {
            return TYPE;
        }

        @Override
        public boolean test(RegistryOps.RegistryInfoLookup registryInfo) {
            return values.stream().allMatch(condition -> condition.test(registryInfo));
        }
    }

    private record AllModsLoaded(List<String> values) implements ResourceCondition {
        static final ResourceConditionType<AllModsLoaded> TYPE = ResourceConditionType.create(Identifier.parse("fabric:all_mods_loaded"),
                RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.listOf().fieldOf("values").forGetter(AllModsLoaded::values)).apply(i, AllModsLoaded::new)));

        @Override
        public ResourceConditionType<?> getType() {
            return TYPE;
        }

        @Override
        public boolean test(RegistryOps.RegistryInfoLookup registryInfo) {
            return values.stream().allMatch(FabricLoader.getInstance()::isModLoaded);
        }
    }
}

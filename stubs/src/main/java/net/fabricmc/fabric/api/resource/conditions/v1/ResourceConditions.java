// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.conditions.v1.ResourceConditions: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.conditions.v1;

import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;

/** The registered condition types, by id. */
public final class ResourceConditions {
    private static final Map<Identifier, ResourceConditionType<?>> TYPES = new LinkedHashMap<>();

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
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.conditions.v1.ResourceConditionType: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.conditions.v1;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;

/** A kind of resource condition: its id and the codec that reads its fields. */
public final class ResourceConditionType<T extends ResourceCondition> {
    private final Identifier id;
    private final MapCodec<T> codec;

    private ResourceConditionType(Identifier id, MapCodec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public static <T extends ResourceCondition> ResourceConditionType<T> create(Identifier id, MapCodec<T> codec) {
        return new ResourceConditionType<>(id, codec);
    }

    public Identifier id() {
        return id;
    }

    public MapCodec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return "ResourceConditionType[" + id + "]";
    }
}

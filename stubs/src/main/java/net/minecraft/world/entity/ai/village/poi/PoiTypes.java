// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what this project uses (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keys of the game's POI types, and the lookup from a block state to the POI type it is.
 * A type becomes known to {@link #forState} when it is {@link #register registered}.
 */
public final class PoiTypes {
    public static final ResourceKey<PoiType> BEEHIVE = key("beehive");
    public static final ResourceKey<PoiType> FARMER = key("farmer");
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> LIBRARIAN = key("librarian");

    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name));
    }

    /** Adds a POI type to the registry and makes each of its block states map to it. */
    public static PoiType register(Registry<PoiType> registry, ResourceKey<PoiType> key, Set<BlockState> states,
                                   int maxTickets, int validRange) {
        PoiType type = new PoiType(Set.copyOf(states), maxTickets, validRange);
        Holder<PoiType> holder = registry.register(key, type);
        for (BlockState state : states) {
            TYPE_BY_STATE.put(state, holder);
        }
        return type;
    }

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    public static boolean hasPoi(BlockState state) {
        return TYPE_BY_STATE.containsKey(state);
    }
}

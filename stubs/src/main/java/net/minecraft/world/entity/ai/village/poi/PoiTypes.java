// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what this project uses (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Keys of the game's POI types, and the lookup from a block state to the POI type it is.
 * A type becomes known to {@link #forState} when it is {@link #register registered};
 * {@link #bootstrap} registers the game's own.
 */
public final class PoiTypes {
    public static final ResourceKey<PoiType> ARMORER = key("armorer");
    public static final ResourceKey<PoiType> BUTCHER = key("butcher");
    public static final ResourceKey<PoiType> CARTOGRAPHER = key("cartographer");
    public static final ResourceKey<PoiType> CLERIC = key("cleric");
    public static final ResourceKey<PoiType> FARMER = key("farmer");
    public static final ResourceKey<PoiType> FISHERMAN = key("fisherman");
    public static final ResourceKey<PoiType> FLETCHER = key("fletcher");
    public static final ResourceKey<PoiType> LEATHERWORKER = key("leatherworker");
    public static final ResourceKey<PoiType> LIBRARIAN = key("librarian");
    public static final ResourceKey<PoiType> MASON = key("mason");
    public static final ResourceKey<PoiType> SHEPHERD = key("shepherd");
    public static final ResourceKey<PoiType> TOOLSMITH = key("toolsmith");
    public static final ResourceKey<PoiType> WEAPONSMITH = key("weaponsmith");
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> BEEHIVE = key("beehive");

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

    /**
     * Registers the game's POI types: each profession's job site (one villager at a time), the
     * heads of beds as homes, and beehives.
     */
    public static PoiType bootstrap(Registry<PoiType> registry) {
        register(registry, ARMORER, states(Blocks.BLAST_FURNACE), 1, 1);
        register(registry, BUTCHER, states(Blocks.SMOKER), 1, 1);
        register(registry, CARTOGRAPHER, states(Blocks.CARTOGRAPHY_TABLE), 1, 1);
        register(registry, CLERIC, states(Blocks.BREWING_STAND), 1, 1);
        register(registry, FARMER, states(Blocks.COMPOSTER), 1, 1);
        register(registry, FISHERMAN, states(Blocks.BARREL), 1, 1);
        register(registry, FLETCHER, states(Blocks.FLETCHING_TABLE), 1, 1);
        register(registry, LEATHERWORKER, states(Blocks.CAULDRON), 1, 1);
        register(registry, LIBRARIAN, states(Blocks.LECTERN), 1, 1);
        register(registry, MASON, states(Blocks.STONECUTTER), 1, 1);
        register(registry, SHEPHERD, states(Blocks.LOOM), 1, 1);
        register(registry, TOOLSMITH, states(Blocks.SMITHING_TABLE), 1, 1);
        register(registry, WEAPONSMITH, states(Blocks.GRINDSTONE), 1, 1);
        Set<BlockState> heads = new HashSet<>();
        for (BlockState state : Blocks.WHITE_BED.getStateDefinition().getPossibleStates()) {
            if (state.getValue(BedBlock.PART) == BedPart.HEAD) heads.add(state);
        }
        register(registry, HOME, heads, 1, 1);
        return register(registry, BEEHIVE, states(Blocks.BEEHIVE), 0, 1);
    }

    private static Set<BlockState> states(Block block) {
        return new HashSet<>(block.getStateDefinition().getPossibleStates());
    }

    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }

    public static boolean hasPoi(BlockState state) {
        return TYPE_BY_STATE.containsKey(state);
    }
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.object.builder.v1.world.poi.PoiHelper: only what this project uses (see README).
package net.fabricmc.fabric.api.object.builder.v1.world.poi;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.LinkedHashSet;
import java.util.Set;

/** Registers point-of-interest types for mods. */
public final class PoiHelper {
    private PoiHelper() {
    }

    /**
     * Registers a POI type under the id: every state of the given blocks is one,
     * {@code ticketCount} entities may claim one at a time, and {@code searchDistance} blocks
     * counts as at it.
     */
    public static PoiType register(Identifier id, int ticketCount, int searchDistance, Block... blocks) {
        Set<BlockState> states = new LinkedHashSet<>();
        for (Block block : blocks) states.addAll(block.getStateDefinition().getPossibleStates());
        return PoiTypes.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE,
                ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id), states, ticketCount, searchDistance);
    }
}

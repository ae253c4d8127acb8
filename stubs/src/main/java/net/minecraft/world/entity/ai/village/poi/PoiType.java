// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: only what this project uses (see README).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A kind of point of interest: the block states that are one, how many entities may claim one at
 * a time, and how near (in blocks) counts as at it.
 */
public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean is(BlockState state) {
        return matchingStates.contains(state);
    }
}

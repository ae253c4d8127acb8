// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what this project uses (see README).
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks of one 16 x 16 x 16 cube of a chunk, as they were when the chunk was read. */
public class LevelChunkSection {
    private final Map<Integer, BlockState> states;

    /** @param states the blocks that are not air, keyed by {@code y << 8 | z << 4 | x} within the section */
    public LevelChunkSection(Map<Integer, BlockState> states) {
        this.states = Map.copyOf(states);
    }

    /** The block at section-relative x, y, z (each 0 to 15). */
    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states.get(y << 8 | z << 4 | x);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public boolean hasOnlyAir() { return states.isEmpty(); }

    /** Whether some block of the section may pass the test; false means none does. */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (states.size() < 16 * 16 * 16 && test.test(Blocks.AIR.defaultBlockState())) return true;
        for (BlockState state : states.values()) {
            if (test.test(state)) return true;
        }
        return false;
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: only what this project uses (see README).
package net.minecraft.world.level.block.grower;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a sapling grows into: a plain tree of its wood, a trunk of four logs ({@code <name>_log})
 * with leaves ({@code <name>_leaves}) on the four sides of the top log and one above it.
 */
public final class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak");

    private static final int TRUNK = 4;

    private final String name;

    public TreeGrower(String name) {
        this.name = name;
    }

    /** Grows the tree where the sapling at {@code pos} stands; false, leaving all as it was, when there is no room. */
    public boolean growTree(ServerLevel level, BlockPos pos, BlockState sapling, RandomSource random) {
        Block log = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name + "_log"));
        Block leaves = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name + "_leaves"));
        BlockPos top = pos.above(TRUNK - 1);
        List<BlockPos> crown = new ArrayList<>(List.of(top.above()));
        for (Direction side : Direction.Plane.HORIZONTAL) crown.add(top.relative(side));
        for (int y = 1; y < TRUNK; y++) {
            if (!level.getBlockState(pos.above(y)).isAir()) return false;
        }
        for (BlockPos at : crown) {
            if (!level.getBlockState(at).isAir()) return false;
        }
        for (int y = 0; y < TRUNK; y++) level.setBlock(pos.above(y), log.defaultBlockState(), Block.UPDATE_ALL);
        for (BlockPos at : crown) level.setBlock(at, leaves.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }
}

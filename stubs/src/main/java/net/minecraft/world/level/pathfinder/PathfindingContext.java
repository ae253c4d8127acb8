// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathfindingContext: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** One path search: the blocks it reads and the mob it is made for. */
public class PathfindingContext {
    private final CollisionGetter level;
    private final Mob mob;

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    public CollisionGetter level() { return level; }

    public Mob mob() { return mob; }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /**
     * The type of the block itself at the position: air and blocks without collision are OPEN,
     * water is WATER, anything solid is BLOCKED. Whether OPEN can be walked on is the evaluator's
     * question.
     */
    public PathType getPathTypeFromState(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        FluidState fluid = state.getFluidState();
        if (fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER)) return PathType.WATER;
        return state.getCollisionShape(level, pos).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/** Classifies path nodes for a mob, with the mob's door and swimming abilities. */
public abstract class NodeEvaluator {
    /** The mob of the running search; null between searches. */
    protected Mob mob;
    private boolean canPassDoors;
    private boolean canOpenDoors;
    private boolean canFloat;

    /** Starts a search for {@code mob}. */
    public void prepare(PathNavigationRegion region, Mob mob) {
        this.mob = mob;
    }

    /** Ends the search. */
    public void done() {
        this.mob = null;
    }

    /** The type of the node at the position, as this evaluator sees it. */
    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public boolean canPassDoors() { return canPassDoors; }

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public boolean canOpenDoors() { return canOpenDoors; }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    public boolean canFloat() { return canFloat; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
}

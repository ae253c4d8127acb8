// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this project uses (see README).
package net.minecraft.world.level.material;

/** A kind of fluid; {@link Fluids} holds the ones there are. */
public class Fluid {
    private final boolean source;
    private final FluidState defaultState;

    Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    /** Whether this is the still, full form of its fluid (not flowing, not empty). */
    boolean isSource() { return source; }

    public FluidState defaultFluidState() { return defaultState; }
}

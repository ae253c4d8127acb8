// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what this project uses (see README).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** The fluid standing in a block: a kind of fluid, which may be none. */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    /** Whether this is a still, full block of its fluid. */
    public boolean isSource() { return type.isSource(); }

    public boolean is(Fluid fluid) { return type == fluid; }

    /** Whether the fluid is in the tag, as the fluid registry's tags say. */
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag); }

    @Override
    public String toString() { return "FluidState{" + BuiltInRegistries.FLUID.getKey(type) + "}"; }
}

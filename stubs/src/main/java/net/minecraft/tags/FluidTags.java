// Stand-in for Minecraft's net.minecraft.tags.FluidTags: only what this project uses (see README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

/** Fluid tag keys in the minecraft namespace; their members come from data. */
public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("water"));
}

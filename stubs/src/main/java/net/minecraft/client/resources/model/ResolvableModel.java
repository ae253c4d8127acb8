// Stand-in for Minecraft's net.minecraft.client.resources.model.ResolvableModel: only what this project uses (see README).
package net.minecraft.client.resources.model;

/** A model that may need other models loaded before it can be baked. */
public interface ResolvableModel {
    /** Tells {@code resolver} which other models this one needs. */
    void resolveDependencies(Resolver resolver);

    /** Collects the models that unbaked models depend on. */
    interface Resolver {
    }
}

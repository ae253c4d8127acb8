// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: only what this project uses (see README).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A kind of particle, named by id. */
public class ParticleType<T extends ParticleOptions> {
    private final Identifier id;

    public ParticleType(Identifier id) {
        this.id = id;
    }

    public Identifier getId() { return id; }

    @Override
    public String toString() { return id.toString(); }
}

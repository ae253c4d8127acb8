// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only what this project uses (see README).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A particle kind with no options, so it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(Identifier id) {
        super(id);
    }

    @Override
    public SimpleParticleType getType() { return this; }
}

// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what this project uses (see README).
package net.minecraft.core.particles;

/** What a level is asked to show as particles. */
public interface ParticleOptions {
    ParticleType<?> getType();
}

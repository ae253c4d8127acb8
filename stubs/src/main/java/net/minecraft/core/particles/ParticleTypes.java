// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only what this project uses (see README).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** The particle kinds the project shows. */
public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType(Identifier.withDefaultNamespace("angry_villager"));
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(Identifier.withDefaultNamespace("happy_villager"));
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>(Identifier.withDefaultNamespace("item"));
    public static final SimpleParticleType SPLASH = new SimpleParticleType(Identifier.withDefaultNamespace("splash"));
}

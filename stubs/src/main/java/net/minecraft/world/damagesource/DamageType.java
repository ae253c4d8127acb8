// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: only what this project uses (see README).
package net.minecraft.world.damagesource;

/** A kind of damage, named by its message id (e.g. "mob"). Its registry id and tags live on its Holder. */
public record DamageType(String msgId) {
}

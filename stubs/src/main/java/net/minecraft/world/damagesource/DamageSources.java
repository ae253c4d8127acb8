// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only what this project uses (see README).
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Makes damage sources from the damage type registry. */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources() {
        this(DamageTypes.REGISTRY);
    }

    public DamageSources(Registry<DamageType> damageTypes) {
        this.damageTypes = damageTypes;
    }

    /** Touching a cactus. */
    public DamageSource cactus() {
        return new DamageSource(damageTypes.getOrThrow(DamageTypes.CACTUS));
    }

    /** A mob's melee hit. */
    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(damageTypes.getOrThrow(DamageTypes.MOB_ATTACK), attacker);
    }

    /** Standing in a sweet berry bush. */
    public DamageSource sweetBerryBush() {
        return new DamageSource(damageTypes.getOrThrow(DamageTypes.SWEET_BERRY_BUSH));
    }

    /** An arrow's hit: {@code arrow} landed it (null when no arrow entity flew), {@code owner} shot it. */
    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource(damageTypes.getOrThrow(DamageTypes.ARROW), arrow, owner);
    }
}

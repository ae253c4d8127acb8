// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what this project uses (see README).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** The status effects the project names. */
public final class MobEffects {
    private MobEffects() {
    }

    public static final Holder<MobEffect> INSTANT_HEALTH = Holder.direct(new MobEffect("instant_health"));
    public static final Holder<MobEffect> REGENERATION = Holder.direct(new MobEffect("regeneration"));
}

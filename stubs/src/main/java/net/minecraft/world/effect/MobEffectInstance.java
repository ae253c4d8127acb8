// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only what this project uses (see README).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect with a duration in ticks and an amplifier (0 is level I). */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** Whether this is an instance of that effect. */
    public boolean is(Holder<MobEffect> other) {
        return effect.value() == other.value();
    }

    @Override
    public String toString() {
        return effect.value().getName() + " x " + (amplifier + 1) + ", " + duration;
    }
}

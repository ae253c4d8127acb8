// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what this project uses (see README).
package net.minecraft.world.effect;

/** A kind of status effect, known by its name; one instance per kind (see MobEffects). */
public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MobEffect(" + name + ")";
    }
}

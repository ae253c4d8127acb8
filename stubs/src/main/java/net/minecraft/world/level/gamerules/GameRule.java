// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: only what this project uses (see README).
package net.minecraft.world.level.gamerules;

/** One game rule: its name and the value a new world starts with. */
public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() { return id; }

    public T defaultValue() { return defaultValue; }

    @Override
    public String toString() { return id; }
}

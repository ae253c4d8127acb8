// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: only what this project uses (see README).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

/** What a loot roll knows: the level, named parameters and the luck. */
public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The parameter's value, or null when it was not given. */
    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(ContextKey<T> key) {
        return (T) params.get(key);
    }

    public float getLuck() {
        return luck;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        /** Like withParameter; a null value is left out. */
        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
            if (value != null) params.put(key, value);
            else params.remove(key);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** The parameters; throws when one the set requires is missing or one it does not allow is given. */
        public LootParams create(ContextKeySet set) {
            for (ContextKey<?> key : set.required()) {
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing loot parameter " + key);
            }
            for (ContextKey<?> key : params.keySet()) {
                if (!set.isAllowed(key)) throw new IllegalArgumentException("Loot parameter not allowed here: " + key);
            }
            return new LootParams(level, params, luck);
        }
    }
}

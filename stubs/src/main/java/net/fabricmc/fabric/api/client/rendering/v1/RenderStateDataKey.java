// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey: only what this project uses (see README).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

/** A key for data on a render state. Keys compare by identity; the name is for debugging only. */
public final class RenderStateDataKey<T> {
    private final Supplier<String> debugName;

    private RenderStateDataKey(Supplier<String> debugName) {
        this.debugName = debugName;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> debugName) {
        return new RenderStateDataKey<>(debugName);
    }

    @Override
    public String toString() {
        return "RenderStateDataKey[" + debugName.get() + "]";
    }
}

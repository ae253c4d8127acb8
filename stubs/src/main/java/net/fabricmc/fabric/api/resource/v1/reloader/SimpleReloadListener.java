// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** A reload in two steps: {@link #prepare} reads the packs, {@link #apply} takes the result. */
public abstract class SimpleReloadListener<T> implements PreparableReloadListener {
    protected SimpleReloadListener() {
    }

    protected abstract T prepare(PreparableReloadListener.SharedState state);

    protected abstract void apply(T prepared, PreparableReloadListener.SharedState state);

    @Override
    public void reload(PreparableReloadListener.SharedState state) {
        apply(prepare(state), state);
    }
}

// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: only what this project uses (see README).
package net.minecraft.server.packs.resources;

/**
 * Something that reloads from the packs. The stand-in reloads in one synchronous call; the host
 * calls {@link #reload} on each registered listener.
 */
public interface PreparableReloadListener {
    void reload(SharedState state);

    /** What every listener of one reload sees. */
    class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what this project uses (see README).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.GameRenderState;

/** Holds the per-frame render state. */
public class GameRenderer {
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }
}

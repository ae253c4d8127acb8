// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.state;

/** The state of the frame being drawn. */
public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
}

// Stand-in for Minecraft's net.minecraft.client.renderer.state.WindowRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.state;

/** Window facts for this frame: the line width that suits its size. */
public class WindowRenderState {
    public float appropriateLineWidth = 1f;
}

// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.state.level;

/** The camera as seen by this frame's block entity renderers (the mod reads nothing from it). */
public class CameraRenderState {
}

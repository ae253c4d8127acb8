// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what this project uses (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

/** Dispatches entity rendering; keeps the camera of the frame (null before the first frame). */
public class EntityRenderDispatcher {
    public Camera camera;
}

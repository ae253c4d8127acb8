// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.entity.state;

/** Render state of a living entity: body turn, head pitch, size, and walk animation. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float xRot;
    public float scale = 1f;
    public boolean isBaby;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
}

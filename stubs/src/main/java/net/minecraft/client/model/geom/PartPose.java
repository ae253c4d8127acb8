// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose: only what this project uses (see README).
package net.minecraft.client.model.geom;

/** A part's resting offset (model pixels) and rotation (radians). */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0f, 0f, 0f, 0f, 0f, 0f);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0f, 0f, 0f);
    }
}

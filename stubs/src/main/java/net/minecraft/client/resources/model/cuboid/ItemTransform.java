// Stand-in for Minecraft's net.minecraft.client.resources.model.cuboid.ItemTransform: only what this project uses (see README).
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * How an item model is placed for one display context: translation (blocks), rotation (degrees
 * about X, Y, Z) and scale.
 */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM =
            new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1f, 1f, 1f));

    /** Applies this transform to {@code pose}; the left hand mirrors it across X. */
    public void apply(boolean leftHand, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) return;
        float flip = leftHand ? -1f : 1f;
        pose.pose().translate(flip * translation.x(), translation.y(), translation.z());
        Quaternionf turn = new Quaternionf().rotationXYZ(
                (float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(flip * rotation.y()),
                (float) Math.toRadians(flip * rotation.z()));
        pose.pose().rotate(turn);
        pose.normal().rotate(turn);
        pose.pose().scale(scale.x(), scale.y(), scale.z());
    }
}

// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: only what this project uses (see README).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/**
 * Receives vertices one attribute at a time. Each setter returns this, so calls chain. The
 * {@code Pose} forms transform the position or normal by the pose first.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        if (n.lengthSquared() > 0f) n.normalize();
        return setNormal(n.x(), n.y(), n.z());
    }
}

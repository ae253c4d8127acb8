// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: only what this project uses (see README).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

/** A stack of transforms: each entry is a position matrix and its normal matrix. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** Pushes a copy of the top entry. */
    public void pushPose() {
        Pose top = last();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    /** Resets the top entry to the identity. */
    public void setIdentity() {
        Pose top = last();
        top.pose.identity();
        top.normal.identity();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        // Normals scale by the inverse, then are renormalised when used.
        if (x != 0f && y != 0f && z != 0f) top.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** Multiplies the top entry by {@code matrix}; the normal matrix follows its linear part. */
    public void mulPose(Matrix4fc matrix) {
        Pose top = last();
        top.pose.mul(matrix);
        top.normal.mul(new Matrix3f().set(matrix).invert().transpose());
    }

    /** Rotates by {@code rotation} about the point (x, y, z) of the current space. */
    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        Pose top = last();
        top.pose.rotateAround(rotation, x, y, z);
        top.normal.rotate(rotation);
    }

    /** Rotates about {@code axis} by {@code radians}. */
    public void rotate(Axis axis, float radians) {
        mulPose(axis.rotation(radians));
    }

    /** Rotates about {@code axis} by {@code degrees}. */
    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    /** One entry of the stack. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}

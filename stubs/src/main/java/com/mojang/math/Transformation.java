// Stand-in for Minecraft's com.mojang.math.Transformation: only what this project uses (see README).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A transform kept as its parts: translation, a rotation, scale, then a second rotation. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
}

// Stand-in for Minecraft's net.minecraft.client.Camera: only what this project uses (see README).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the camera is and which way it faces. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}

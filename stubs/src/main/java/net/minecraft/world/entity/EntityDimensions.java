// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only what this project uses (see README).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity's size: box width and height, and how high its eyes are above its feet. */
public record EntityDimensions(float width, float height, float eyeHeight) {
    /** A size whose eyes sit at 85 % of its height. */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85f);
    }

    public EntityDimensions scale(float factor) {
        return new EntityDimensions(width * factor, height * factor, eyeHeight * factor);
    }

    /** The box of this size standing with its feet centred on {@code pos}. */
    public AABB makeBoundingBox(Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}

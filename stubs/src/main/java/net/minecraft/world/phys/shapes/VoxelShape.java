// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what this project uses (see README).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape made of boxes, in block-local or world coordinates; empty when it has no boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** The boxes the shape is made of. */
    public List<AABB> toAabbs() { return boxes; }

    /** The highest coordinate along the axis; negative infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, axis.choose(box.maxX, box.maxY, box.maxZ));
        return max;
    }

    /** The same shape shifted by the offsets. */
    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }
}

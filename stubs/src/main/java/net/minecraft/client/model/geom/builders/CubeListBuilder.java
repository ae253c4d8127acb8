// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: only what this project uses (see README).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/** Collects the boxes of one part; the texture offset and mirror flag apply to boxes added after them. */
public class CubeListBuilder {
    /** One box: its corner and size in model pixels, where it sits on the texture, and whether it is mirrored. */
    public record Box(float x, float y, float z, float width, float height, float depth, int texU, int texV, boolean mirror) {
        public ModelPart.Cube toCube() {
            return new ModelPart.Cube(x, y, z, x + width, y + height, z + depth);
        }
    }

    private final List<Box> boxes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        boxes.add(new Box(x, y, z, width, height, depth, texU, texV, mirror));
        return this;
    }

    public List<Box> getBoxes() {
        return List.copyOf(boxes);
    }
}

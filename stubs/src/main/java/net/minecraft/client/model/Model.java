// Stand-in for Minecraft's net.minecraft.client.model.Model: only what this project uses (see README).
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * A model: a tree of parts posed from a render state of type {@code S}, and the render type it is
 * drawn with for a given texture.
 */
public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final ModelPart root() {
        return root;
    }

    public final RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    /** Poses the parts for {@code state}. This base puts every part back to its initial pose. */
    public void setupAnim(S state) {
        resetPose(root);
    }

    private static void resetPose(ModelPart part) {
        part.resetPose();
        part.getNamedChildren().values().forEach(Model::resetPose);
    }
}

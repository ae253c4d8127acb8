// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderLayerParent: only what this project uses (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A renderer that render layers are added to; it shares its model with them. */
public interface RenderLayerParent<S extends EntityRenderState, M extends EntityModel<? super S>> {
    M getModel();
}

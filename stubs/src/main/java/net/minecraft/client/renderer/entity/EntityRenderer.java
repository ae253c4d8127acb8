// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what this project uses (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Draws one kind of entity from its render state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** The box that must be on screen for the entity to be drawn: its own bounding box. */
    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }
}

// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: only what this project uses (see README).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** A collision query made for an entity. */
public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}

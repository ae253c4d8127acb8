// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only what this project uses (see README).
package net.minecraft.world.phys.shapes;

/** Who asks for a collision shape; the empty context is nobody in particular. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
}

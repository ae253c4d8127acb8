// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter: only what this project uses (see README).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** Receives quads. Pushed transforms apply to every quad emitted until they are popped. */
public interface QuadEmitter extends MutableQuadView {
    void pushTransform(QuadTransform transform);

    void popTransform();
}

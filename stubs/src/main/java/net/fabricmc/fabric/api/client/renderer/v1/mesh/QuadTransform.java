// Stand-in for Fabric API's quad transform (the type QuadEmitter.pushTransform takes): only what this project uses (see README).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** Changes a quad before it is emitted; returning false drops the quad. */
@FunctionalInterface
public interface QuadTransform {
    boolean transform(MutableQuadView quad);
}

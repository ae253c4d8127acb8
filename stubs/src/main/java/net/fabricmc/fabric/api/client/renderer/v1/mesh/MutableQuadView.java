// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView: only what this project uses (see README).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** A quad whose four vertex positions can be read and changed. */
public interface MutableQuadView {
    float x(int vertexIndex);

    float y(int vertexIndex);

    float z(int vertexIndex);

    /** Sets the position of one vertex (0 to 3). */
    MutableQuadView pos(int vertexIndex, float x, float y, float z);
}

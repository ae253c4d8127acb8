// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState: only what this project uses (see README).
package net.fabricmc.fabric.api.client.rendering.v1;

/**
 * Extra data a render state carries under typed keys. Fabric adds this to the game's render
 * states; here the render states implement it directly.
 */
public interface FabricRenderState {
    /** The value stored under {@code key}, or null. */
    <T> T getData(RenderStateDataKey<T> key);

    /** Stores {@code value} under {@code key}; null clears it. */
    <T> void setData(RenderStateDataKey<T> key, T value);
}

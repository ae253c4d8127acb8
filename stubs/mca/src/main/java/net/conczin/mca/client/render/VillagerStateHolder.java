// Stand-in for MCA's net.conczin.mca.client.render.VillagerStateHolder: only what this project uses (see README).
package net.conczin.mca.client.render;

/** The pose MCA carries over to layer models, read off a render state. */
public interface VillagerStateHolder {
    Object mca$getHumanoidModelPose();

    static VillagerStateHolder require(net.minecraft.client.renderer.entity.state.VillagerRenderState state) {
        return (VillagerStateHolder) state;
    }
}

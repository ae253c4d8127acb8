// Stand-in for MCA's net.conczin.mca.client.render.VillagerRenderState: only what this project uses (see README).
package net.conczin.mca.client.render;

/** MCA's render state of a villager: the vanilla one plus MCA's pose and body scale. */
public class VillagerRenderState extends net.minecraft.client.renderer.entity.state.VillagerRenderState
        implements VillagerStateHolder, VillagerVisuals {
    public Object humanoidModelPose;
    public float verticalScaleFactor = 1f;
    public float horizontalScaleFactor = 1f;

    @Override
    public Object mca$getHumanoidModelPose() {
        return humanoidModelPose;
    }

    @Override
    public float rawVerticalScaleFactor() {
        return verticalScaleFactor;
    }

    @Override
    public float rawHorizontalScaleFactor() {
        return horizontalScaleFactor;
    }
}

// Stand-in for MCA's net.conczin.mca.client.render.VillagerVisuals: only what this project uses (see README).
package net.conczin.mca.client.render;

/** A villager's body scale, read off a render state. */
public interface VillagerVisuals {
    float rawVerticalScaleFactor();

    float rawHorizontalScaleFactor();

    static VillagerVisuals require(net.minecraft.client.renderer.entity.state.VillagerRenderState state) {
        return (VillagerVisuals) state;
    }
}

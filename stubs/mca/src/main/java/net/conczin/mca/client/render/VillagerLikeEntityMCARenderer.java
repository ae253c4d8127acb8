// Stand-in for MCA's net.conczin.mca.client.render.VillagerLikeEntityMCARenderer: only what this project uses (see README).
package net.conczin.mca.client.render;

/** MCA's renderer of villagers; it fills a {@link VillagerRenderState} each frame. */
public class VillagerLikeEntityMCARenderer {
}

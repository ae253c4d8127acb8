// Stand-in for MCA's net.conczin.mca.entity.VillagerLike: only what this project uses (see README).
package net.conczin.mca.entity;

/** Something dressed as an MCA villager: the clothes it wears, drawn from MCA's clothing pools. */
public interface VillagerLike<E> {
    String getClothes();

    /** Draws new clothes from the pool that fits this villager. */
    void randomizeClothes();
}
